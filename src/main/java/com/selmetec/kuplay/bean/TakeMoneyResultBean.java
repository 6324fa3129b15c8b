/*
 * Reply holder with one field, read only through its getter.
 */
package com.selmetec.kuplay.bean;

/**
 * The withdrawal order's reply: responseCode "success" when the order was taken.
 */
public class TakeMoneyResultBean {

    private String responseCode;

    public String getResponseCode() {
        return responseCode;
    }
}
