/*
 * Implements HeaderInfo with fixed sample values, so the tests and the example always get the same
 * header. Only the version name and SDK type come from InfocManager, and the model comes from
 * Build. getSdkType narrows InfocManager's int to a short. getCommonValues builds a fresh
 * ContentValues that holds only the device id.
 */
package com.cm.base.infoc;

import android.content.ContentValues;
import android.os.Build;

import com.cm.base.infoc.model.HeaderInfo;

/** What a caller of the SDK hands in about its app and device (used by the example and the tests). */
public class ExampleHeaderInfo implements HeaderInfo {

    @Override public String getVersionName() { return InfocManager.getVersionName(); }
    @Override public String getAppId() { return "example-app"; }
    @Override public short getDataScope() { return 0; }
    /**
     * The cast keeps the low 16 bits, so an int above 32767 becomes a negative short.
     */
    @Override public short getSdkType() { return (short) InfocManager.getSdkType(); }
    @Override public String getPlatformId() { return "android"; }
    @Override public int getReportState() { return 0; }
    @Override public String getSessionId() { return "example-session"; }
    @Override public String getDeviceId() { return "device-1"; }
    @Override public String getModel() { return Build.MODEL; }
    @Override public String getLanguage() { return "zh_CN"; }
    @Override public String getSourceId() { return "source-1"; }
    @Override public String getCarrier() { return "none"; }
    @Override public String getNetwork() { return "wifi"; }
    /**
     * A new array is made on every call, so a caller can change it without affecting the next
     * call.
     */
    @Override public byte[] getPayload() { return new byte[]{1, 2, 3}; }
    @Override public short getFlags() { return 0; }
    @Override public String getTag() { return "example"; }
    @Override public int getLevel() { return 1; }
    @Override public String getSuffix() { return ""; }

    /**
     * Empty, so the dictionary loading has no side effect in the tests.
     */
    @Override
    public void onDictionaryLoaded() {
    }

    @Override
    public ContentValues getCommonValues() {
        ContentValues values = new ContentValues();
        // The value goes through getDeviceId, so overriding that method changes this entry as
        // well.
        values.put("device", getDeviceId());
        return values;
    }
}
