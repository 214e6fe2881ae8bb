package com.lanrovio.ycbtsdk.bean;

import java.util.HashMap;

/**
 * Stand-in for the ring SDK: one advertisement seen while scanning, with the readings the ring
 * broadcasts (metric key to value), as the ring data file gives them.
 */
public class ScanDeviceBean {
    private final String deviceName;
    private final String deviceMac;
    private final int deviceRssi;
    private final HashMap<String, Object> broadcast;

    public ScanDeviceBean(String deviceName, String deviceMac, int deviceRssi, HashMap<String, Object> broadcast) {
        this.deviceName = deviceName;
        this.deviceMac = deviceMac;
        this.deviceRssi = deviceRssi;
        this.broadcast = broadcast == null ? new HashMap<>() : broadcast;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public int getDeviceRssi() {
        return deviceRssi;
    }

    public HashMap<String, Object> getBroadcast() {
        return broadcast;
    }
}
