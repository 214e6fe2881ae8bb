/*
 * Holds one blood-pressure task entry: a task id, a timestamp and three on/off flags, with
 * getters, setters and a toString for logging. toBytes packs these fields into a fixed byte
 * layout, so any change made through a setter shows up in the next toBytes call.
 */
package com.lanrovio.ycbtsdk.bean;

public final class IssuedBloodPressureBean {
    private long taskId;
    private long timestamp;
    private boolean bloodPressureOn;
    private boolean doNotDisturb;
    private boolean valid;

    public IssuedBloodPressureBean(long taskId, long timestamp, boolean bloodPressureOn, boolean doNotDisturb, boolean valid) {
        this.taskId = taskId;
        this.timestamp = timestamp;
        this.bloodPressureOn = bloodPressureOn;
        this.doNotDisturb = doNotDisturb;
        this.valid = valid;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isBloodPressureOn() {
        return bloodPressureOn;
    }

    public boolean isDoNotDisturb() {
        return doNotDisturb;
    }

    public boolean isValid() {
        return valid;
    }

    public void setBloodPressureOn(boolean bloodPressureOn) {
        this.bloodPressureOn = bloodPressureOn;
    }

    public void setDoNotDisturb(boolean doNotDisturb) {
        this.doNotDisturb = doNotDisturb;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Builds 11 bytes: taskId's low four bytes, then timestamp's low four bytes, each least
     * significant byte first, then one byte each for bloodPressureOn, doNotDisturb and valid as 1
     * or 0. Bits above 32 are dropped, so taskId 0x01020304 yields 04 03 02 01.
     */
    public byte[] toBytes(){
        return new byte[]{ (byte) ((taskId >> 0) & 0xFF),(byte) ((taskId >> 8) & 0xFF),
                (byte) ((taskId >> 16) & 0xFF),(byte) ((taskId >> 24) & 0xFF),
                (byte) ((timestamp >> 0) & 0xFF),(byte) ((timestamp >> 8) & 0xFF),
                (byte) ((timestamp >> 16) & 0xFF),(byte) ((timestamp >> 24) & 0xFF),
                (byte)(bloodPressureOn?1:0),(byte)(doNotDisturb?1:0),
                (byte)(valid?1:0)};
    }

    @Override
    public String toString() {
        return "IssuedBloodPressureBean{" +
                "taskId=" + taskId +
                ", timestamp=" + timestamp +
                ", bloodPressureOn=" + bloodPressureOn +
                ", doNotDisturb=" + doNotDisturb +
                ", valid=" + valid +
                '}';
    }
}
