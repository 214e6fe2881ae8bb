package com.lanrovio.ycbtsdk.response;

import java.util.HashMap;

/** Stand-in for the ring SDK: the result of one request; code 0 means success. */
public interface BleDataResponse {
    void onDataResponse(int code, float ratio, HashMap resultMap);
}
