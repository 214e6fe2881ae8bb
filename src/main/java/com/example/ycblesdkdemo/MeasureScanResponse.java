/*
 * Scan callback for one measurement run. It acts only on devices with a non-empty MAC, and only
 * while the activity's measuringKey still equals this callback's key, so results from a superseded
 * run are dropped.
 */
package com.example.ycblesdkdemo;

import android.text.TextUtils;

import com.lanrovio.ycbtsdk.bean.ScanDeviceBean;
import com.lanrovio.ycbtsdk.response.BleScanResponse;

class MeasureScanResponse implements BleScanResponse {
    final MainActivity activity;
    final String key;

    MeasureScanResponse(final MainActivity activity, final String key) {
        this.activity = activity;
        this.key = key;
    }

    public void onScanResponse(int code, ScanDeviceBean bean) {
        if (bean != null && !TextUtils.isEmpty(activity.scanMac(bean)) && key.equals(activity.measuringKey)) {
            activity.likelyRing(bean);
            activity.mergeBroadcastRecord(bean, true);
        }
    }
}
