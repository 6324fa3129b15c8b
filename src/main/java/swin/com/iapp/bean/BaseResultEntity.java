/*
 * Gives every reply the same shape, with T as the payload's type. ResultCallback parses a reply
 * into this class by its full declared type argument, T included.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

/**
 * The server's reply: a result code ("00000" is success), a message, and the data.
 */
public class BaseResultEntity<T> implements Serializable {
    private String code;
    private String message;
    private T data;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
