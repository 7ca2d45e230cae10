/*
 * Plain holder for one parameter passed to the web side: a type code, a name and a value.
 */
package com.elsavia.moduel.web;

/**
 * 传递给web的参数
 */

public class WebParamEntry {

    public int type;

    public String name;

    //参数值
    public String value;

}
