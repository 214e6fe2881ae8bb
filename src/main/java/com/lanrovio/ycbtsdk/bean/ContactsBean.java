/*
 * Carries one contact as a short id with name and number strings, set either through the public
 * fields or through the three-argument constructor. Being Serializable, it can pass through Java
 * object streams.
 */
package com.lanrovio.ycbtsdk.bean;

import java.io.Serializable;

/**
 * @Description : 通讯录联系人
 */
public class ContactsBean implements Serializable {
    public short id;
    public String name;
    public String number;

    public ContactsBean(){}

    @Override
    public String toString() {
        return "ContactsBean{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", number='" + number + '\'' +
                '}';
    }
    public ContactsBean(short id, String name, String number){
        this.id=id;
        this.name=name;
        this.number=number;
    }
}
