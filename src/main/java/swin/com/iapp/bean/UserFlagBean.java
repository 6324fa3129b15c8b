/*
 * Serializable holder for per-user flags and settings: string flags, contact and share URLs, a
 * free-times count, and booleans for VIP state. Some fields start with fixed defaults, so their
 * getters return a value even before any setter is called.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class UserFlagBean implements Serializable {
    /**
     * The String fields from userFlag through qqGroup have no initialiser, so they stay null until
     * set and any comparison against them must tolerate null.
     */
    private String userFlag;
    private String inviteFlag;
    private String yingshiFlag;
    private String taobaoFlag;
    private String qbFromartUrl;
    private String mainShareUrl;
    private String kefuQQ;
    private String qqGroup;
    /**
     * Starts as "1" rather than null, so it keeps that value unless a setter overwrites it.
     */
    private String floatingToast = "1";
    /**
     * freeTimes starts at 0 and isVip at false when not set.
     */
    private int freeTimes;
    private boolean isVip;
    /**
     * wechatOld and wechatWrite both start as "0" rather than null; like floatingToast, they are
     * flags kept as strings, not booleans.
     */
    private String wechatOld = "0";
    private String wechatWrite = "0";
    /**
     * showVip and upMovie are set to false explicitly, which matches Java's default for boolean
     * fields.
     */
    private boolean showVip = false;
    private boolean upMovie = false;

    public String getFloatingToast() {
        return floatingToast;
    }

    public int getFreeTimes() {
        return freeTimes;
    }

    public String getInviteFlag() {
        return inviteFlag;
    }

    public String getKefuQQ() {
        return kefuQQ;
    }

    public String getMainShareUrl() {
        return mainShareUrl;
    }

    public String getQbFromartUrl() {
        return qbFromartUrl;
    }

    public String getQqGroup() {
        return qqGroup;
    }

    public String getTaobaoFlag() {
        return taobaoFlag;
    }

    public String getUserFlag() {
        return userFlag;
    }

    public String getWechatOld() {
        return wechatOld;
    }

    public String getWechatWrite() {
        return wechatWrite;
    }

    public String getYingshiFlag() {
        return yingshiFlag;
    }

    public boolean isShowVip() {
        return showVip;
    }

    public boolean isUpMovie() {
        return upMovie;
    }

    /**
     * The getter and setter for the isVip field drop its is prefix, giving isVip and setVip.
     */
    public boolean isVip() {
        return isVip;
    }

    public void setFloatingToast(String floatingToast) {
        this.floatingToast = floatingToast;
    }

    public void setFreeTimes(int freeTimes) {
        this.freeTimes = freeTimes;
    }

    public void setInviteFlag(String inviteFlag) {
        this.inviteFlag = inviteFlag;
    }

    public void setKefuQQ(String kefuQQ) {
        this.kefuQQ = kefuQQ;
    }

    public void setMainShareUrl(String mainShareUrl) {
        this.mainShareUrl = mainShareUrl;
    }

    public void setQbFromartUrl(String qbFromartUrl) {
        this.qbFromartUrl = qbFromartUrl;
    }

    public void setQqGroup(String qqGroup) {
        this.qqGroup = qqGroup;
    }

    public void setShowVip(boolean showVip) {
        this.showVip = showVip;
    }

    public void setTaobaoFlag(String taobaoFlag) {
        this.taobaoFlag = taobaoFlag;
    }

    public void setUpMovie(boolean upMovie) {
        this.upMovie = upMovie;
    }

    public void setUserFlag(String userFlag) {
        this.userFlag = userFlag;
    }

    public void setVip(boolean vip) {
        isVip = vip;
    }

    public void setWechatOld(String wechatOld) {
        this.wechatOld = wechatOld;
    }

    public void setWechatWrite(String wechatWrite) {
        this.wechatWrite = wechatWrite;
    }

    public void setYingshiFlag(String yingshiFlag) {
        this.yingshiFlag = yingshiFlag;
    }
}
