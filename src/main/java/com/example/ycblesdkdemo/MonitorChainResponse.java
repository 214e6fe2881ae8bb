/*
 * Takes the reply to the heart-rate monitor setting, as its log line names it, and on code 0 turns
 * on temperature, blood-oxygen and blood-pressure monitoring at the same interval. Each of these
 * is turned on only when YCBTClient.isSupportFunction reports the feature. The three settings are
 * sent one after another without waiting for each other's reply. Each has its own response class,
 * which only logs the returned code under the RingHealth tag.
 */
package com.example.ycblesdkdemo;

import android.util.Log;

import com.lanrovio.ycbtsdk.YCBTClient;
import com.lanrovio.ycbtsdk.response.BleDataResponse;

import java.util.HashMap;

class MonitorChainResponse implements BleDataResponse {
    final MainActivity activity;
    final int interval;

    MonitorChainResponse(final MainActivity activity, final int interval) {
        this.activity = activity;
        this.interval = interval;
    }

    public void onDataResponse(int code, float ratio, HashMap resultMap) {
        Log.d("RingHealth", "settingHeartMonitor code=" + code + " interval=" + interval);
        // A non-zero code ends the chain here, so none of the three follow-up monitors is set when
        // the first setting fails.
        if (code != 0) return;
        if (YCBTClient.isSupportFunction("isHasTemp")) {
            YCBTClient.settingTemperatureMonitor(true, interval, new TemperatureMonitorResponse());
        }
        if (YCBTClient.isSupportFunction("isHasBloodOxygen")) {
            YCBTClient.settingBloodOxygenModeMonitor(true, interval, new BloodOxygenMonitorResponse());
        }
        if (YCBTClient.isSupportFunction("isHasBlood")) {
            // This call takes the int 1 as its first argument, where the other two take true.
            YCBTClient.settingBloodPressureMonitor(1, interval, new BloodPressureMonitorResponse());
        }
    }

    static final class TemperatureMonitorResponse implements BleDataResponse {
        public void onDataResponse(int code, float ratio, HashMap resultMap) {
            Log.d("RingHealth", "settingTemperatureMonitor code=" + code);
        }
    }

    static final class BloodOxygenMonitorResponse implements BleDataResponse {
        public void onDataResponse(int code, float ratio, HashMap resultMap) {
            Log.d("RingHealth", "settingBloodOxygenModeMonitor code=" + code);
        }
    }

    static final class BloodPressureMonitorResponse implements BleDataResponse {
        public void onDataResponse(int code, float ratio, HashMap resultMap) {
            Log.d("RingHealth", "settingBloodPressureMonitor code=" + code);
        }
    }
}
