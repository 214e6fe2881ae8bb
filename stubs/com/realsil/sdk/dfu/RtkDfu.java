package com.realsil.sdk.dfu;

import android.content.Context;
import android.util.Log;

/** Stand-in for the OTA SDK's firmware-update module: there is no firmware update here. */
public final class RtkDfu {
    private RtkDfu() {
    }

    public static void initialize(Context context, boolean debug) {
        if (debug) Log.d("OTA", "RtkDfu initialized");
    }
}
