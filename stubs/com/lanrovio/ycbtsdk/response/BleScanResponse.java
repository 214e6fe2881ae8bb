package com.lanrovio.ycbtsdk.response;

import com.lanrovio.ycbtsdk.bean.ScanDeviceBean;

/** Stand-in for the ring SDK: one ring found while scanning. */
public interface BleScanResponse {
    void onScanResponse(int code, ScanDeviceBean bean);
}
