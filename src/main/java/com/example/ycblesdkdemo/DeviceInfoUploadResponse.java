/*
 * Wraps a device-info callback. Any non-null result map is first merged into the activity and
 * uploaded on its own, then forwarded unchanged.
 */
package com.example.ycblesdkdemo;

import com.lanrovio.ycbtsdk.response.BleDataResponse;

import java.util.HashMap;

class DeviceInfoUploadResponse implements BleDataResponse {
    final MainActivity activity;
    final BleDataResponse callback;

    DeviceInfoUploadResponse(final MainActivity activity, final BleDataResponse callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onDataResponse(int code, float ratio, HashMap resultMap) {
        if (resultMap != null) {
            activity.mergeDeviceInfo(resultMap);
            activity.uploadDeviceOnly(resultMap);
        }
        // The wrapped callback still gets the code and ratio when the map is null, and is skipped
        // only when no callback was given.
        if (callback != null) callback.onDataResponse(code, ratio, resultMap);
    }
}
