/*
 * Holds one unit made of a length, a type code and a byte array. The constructor and setters store
 * the array reference as given, and nothing checks len against that array's length.
 */
package com.lanrovio.ycbtsdk.bean;

public class AdvUnit {
    private int len;
    private int type;
    private byte[] value;

    public AdvUnit(int len, int type, byte[] value){
        this.len=len;
        this.type=type;
        this.value=value;
    }

    public int getLen() {
        return len;
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
