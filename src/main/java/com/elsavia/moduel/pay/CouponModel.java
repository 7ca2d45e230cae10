/*
 * Plain data holder with public fields and bean accessors; nothing in it checks or converts
 * values. desc has a setter but no getter, so it is read through the field.
 */
package com.elsavia.moduel.pay;

/**
 * One coupon from ucenter/myb. type is the list it came from (0 usable, 1 used, 2 expired); form
 * is the server's "form" (1 a discount, otherwise an amount).
 */
public class CouponModel {

    public String id;
    public String name;
    public String desc;
    public String value;
    public String expireTime;
    /**
     * form and type are int codes, while value and expireTime stay as strings.
     */
    public int form;
    public int type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public int getForm() {
        return form;
    }

    public void setForm(int form) {
        this.form = form;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
