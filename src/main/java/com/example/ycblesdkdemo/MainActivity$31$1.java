package com.example.ycblesdkdemo;

import android.util.Log;

import com.lanrovio.ycbtsdk.response.BleDataResponse;

import java.util.HashMap;

/**
 * Logs only the result code of the temperature monitor setting; a failure is not retried.
 */
class MainActivity$31$1 implements BleDataResponse {
    final MainActivity$31 owner;

    MainActivity$31$1(final MainActivity$31 owner) {
        this.owner = owner;
    }

    public void onDataResponse(int code, float ratio, HashMap resultMap) {
        Log.d("RingHealth", "settingTemperatureMonitor code=" + code);
    }
}
