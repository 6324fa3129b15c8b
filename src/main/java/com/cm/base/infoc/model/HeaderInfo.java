/*
 * Interface the SDK's caller implements; it holds no state of its own, so every header value comes
 * from these getters when the reporting code asks. Numeric header fields are typed short or int,
 * the rest are strings, and the payload is raw bytes.
 */
package com.cm.base.infoc.model;

import android.content.ContentValues;

/**
 * What the caller of the SDK tells about the app and device: the preset common header (used when
 * kfmt.dat has no public line) and the values added to the common fields.
 */
public interface HeaderInfo {

    String getVersionName();

    String getAppId();

    short getDataScope();

    short getSdkType();

    String getPlatformId();

    int getReportState();

    String getSessionId();

    String getDeviceId();

    String getModel();

    String getLanguage();

    String getSourceId();

    String getCarrier();

    String getNetwork();

    byte[] getPayload();

    short getFlags();

    String getTag();

    int getLevel();

    String getSuffix();

    /** Told whenever a kfmt.dat was loaded and the common fields are looked up in it, found or not. */
    void onDictionaryLoaded();

    /** Values added to the common fields. */
    ContentValues getCommonValues();
}
