package com.realsil.sdk.core;

import android.content.Context;
import android.util.Log;

/** Stand-in for the OTA SDK core: there is no firmware update here, it only keeps the settings. */
public final class RtkCore {
    private static RtkConfigure configure;

    private RtkCore() {
    }

    public static void initialize(Context context, RtkConfigure value) {
        configure = value;
        if (value.isPrintLog()) Log.d(value.getLogTag(), "RtkCore initialized debug=" + value.isDebugEnabled());
    }
}
