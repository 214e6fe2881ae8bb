/*
 * Holds a timestamped pressure reading with a measure type. It keeps the float in step with its
 * split into a whole part and one decimal digit, so toBytes can emit them as plain bytes.
 */
package com.lanrovio.ycbtsdk.bean;

public class IssuedPressureBean {
    private long timestamp;
    private float pressure;
    private int pressureInt;
    private int pressureFloat;
    private int measureType;

    public IssuedPressureBean(long timestamp, float pressure, int measureType){
        this.timestamp=timestamp;
        this.pressure=pressure;
        // Scaling by ten and then casting truncates toward zero: 12.37 gives 123, so pressureInt
        // is 12 and pressureFloat is 3. setPressure repeats the same split.
        int v = (int) (pressure*10);
        pressureInt=v/10;
        pressureFloat=v%10;
        this.measureType=measureType;
    }

    public int getMeasureType() {
        return measureType;
    }

    public float getPressure() {
        return pressure;
    }

    public int getPressureFloat() {
        return pressureFloat;
    }

    public int getPressureInt() {
        return pressureInt;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMeasureType(int measureType) {
        this.measureType = measureType;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
        int v = (int) (pressure*10);
        pressureInt=v/10;
        pressureFloat=v%10;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Emits seven bytes: the timestamp's low four bytes, least significant first, then the low
     * byte of pressureInt, pressureFloat and measureType in that order.
     */
    public byte[] toBytes(){
        return new byte[]{(byte) ((timestamp >> 0) & 0xFF),(byte) ((timestamp >> 8) & 0xFF),
                (byte) ((timestamp >> 16) & 0xFF),(byte) ((timestamp >> 24) & 0xFF),
                (byte) (pressureInt&0xFF),(byte)(pressureFloat&0xFF),(byte)(measureType&0xFF)};
    }

    @Override
    public String toString() {
        return "IssuedPressureBean{" +
                "timestamp=" + timestamp +
                ", pressure=" + pressure +
                ", measureType=" + measureType +
                '}';
    }
}
