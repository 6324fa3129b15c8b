/*
 * Serializable holder for two int amounts, currentMoney and withDraw, plus a wechatNumber string
 * and a reason string.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class WithDrawInfoBean implements Serializable {
    /**
     * Both ints start at 0 and both strings at null until their setters run.
     */
    private int currentMoney;
    private int withDraw;
    private String wechatNumber;
    private String reason;

    public int getCurrentMoney() {
        return currentMoney;
    }

    public String getReason() {
        return reason;
    }

    public String getWechatNumber() {
        return wechatNumber;
    }

    public int getWithDraw() {
        return withDraw;
    }

    public void setCurrentMoney(int currentMoney) {
        this.currentMoney = currentMoney;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setWechatNumber(String wechatNumber) {
        this.wechatNumber = wechatNumber;
    }

    public void setWithDraw(int withDraw) {
        this.withDraw = withDraw;
    }


}
