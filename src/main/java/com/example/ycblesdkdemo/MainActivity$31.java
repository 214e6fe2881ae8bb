package com.example.ycblesdkdemo;

import android.util.Log;

import com.lanrovio.ycbtsdk.YCBTClient;
import com.lanrovio.ycbtsdk.response.BleDataResponse;

import java.util.HashMap;

/**
 * Runs after the heart monitor setting and turns on the other monitors with the same interval.
 */
class MainActivity$31 implements BleDataResponse {
    final MainActivity activity;
    final int interval;

    MainActivity$31(final MainActivity activity, final int interval) {
        this.activity = activity;
        this.interval = interval;
    }

    public void onDataResponse(int code, float ratio, HashMap resultMap) {
        Log.d("RingHealth", "settingHeartMonitor code=" + code + " interval=" + interval);
        // A nonzero code stops the chain, so no other monitor is enabled when heart monitor setup
        // fails.
        if (code != 0) return;
        // Each monitor is set only when the device reports support for it, and the three requests
        // go out without waiting for each other.
        if (YCBTClient.isSupportFunction("isHasTemp")) {
            YCBTClient.settingTemperatureMonitor(true, interval, new MainActivity$31$1(this));
        }
        if (YCBTClient.isSupportFunction("isHasBloodOxygen")) {
            YCBTClient.settingBloodOxygenModeMonitor(true, interval, new MainActivity$31$2(this));
        }
        if (YCBTClient.isSupportFunction("isHasBlood")) {
            YCBTClient.settingBloodPressureMonitor(1, interval, new MainActivity$31$3(this));
        }
    }
}
