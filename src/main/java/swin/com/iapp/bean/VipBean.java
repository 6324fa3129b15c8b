/*
 * Serializable holder for a set of directory path strings, a device id, a voice message count and
 * a VIP flag.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class VipBean implements Serializable {
    /**
     * The directory strings and deviceId stay null until their setters are called.
     */
    private String zyDir;
    private String wxOldDir;
    private String wxNewDir;
    private String ddDir;
    private String deviceId;
    private String soulDir;
    /**
     * Starts at 100 rather than 0, so getVoiceMsgCount returns 100 until a setter changes it.
     */
    private int voiceMsgCount = 100;
    /**
     * Defaults to false and is reached through isVip and setVip.
     */
    private boolean isVip;

    public String getDdDir() {
        return ddDir;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSoulDir() {
        return soulDir;
    }

    public int getVoiceMsgCount() {
        return voiceMsgCount;
    }

    public String getWxNewDir() {
        return wxNewDir;
    }

    public String getWxOldDir() {
        return wxOldDir;
    }

    public String getZyDir() {
        return zyDir;
    }

    public boolean isVip() {
        return isVip;
    }

    public void setDdDir(String ddDir) {
        this.ddDir = ddDir;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSoulDir(String soulDir) {
        this.soulDir = soulDir;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public void setVoiceMsgCount(int voiceMsgCount) {
        this.voiceMsgCount = voiceMsgCount;
    }

    public void setWxNewDir(String wxNewDir) {
        this.wxNewDir = wxNewDir;
    }

    public void setWxOldDir(String wxOldDir) {
        this.wxOldDir = wxOldDir;
    }

    public void setZyDir(String zyDir) {
        this.zyDir = zyDir;
    }
}
