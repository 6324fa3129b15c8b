/*
 * Callback interface that splits one send into success, or failure with the packet handed back.
 */
package com.cm.base.infoc;

/**
 * The outcome of one packet send; a failure hands back the packet so that it can be cached.
 */
public interface SendCallback {
    void onSuccess();

    void onFailure(byte[] data);
}
