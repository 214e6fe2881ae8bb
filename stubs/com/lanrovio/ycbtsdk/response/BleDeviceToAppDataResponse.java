package com.lanrovio.ycbtsdk.response;

import java.util.HashMap;

/** Stand-in for the ring SDK: data the ring pushes without a request. */
public interface BleDeviceToAppDataResponse {
    void onDataResponse(int code, HashMap resultMap);
}
