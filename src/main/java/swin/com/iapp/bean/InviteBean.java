/*
 * Serializable holder for invite data: a code, a share URL and five int values, read and written
 * only through getters and setters.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class InviteBean implements Serializable {
    private String inviteCode;
    /**
     * The int fields start at 0 and the String fields at null until their setters are called, so a
     * caller cannot tell an unset count from a real zero.
     */
    private int inviteCount;
    private int inviteAward;
    private int withDraw;
    private int inviteMoney;
    private int inviteLimit;
    private String shareUrl;

    public int getInviteAward() {
        return inviteAward;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    public int getInviteCount() {
        return inviteCount;
    }

    public int getInviteLimit() {
        return inviteLimit;
    }

    public int getInviteMoney() {
        return inviteMoney;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public int getWithDraw() {
        return withDraw;
    }

    public void setInviteAward(int inviteAward) {
        this.inviteAward = inviteAward;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setInviteCount(int inviteCount) {
        this.inviteCount = inviteCount;
    }

    public void setInviteLimit(int inviteLimit) {
        this.inviteLimit = inviteLimit;
    }

    public void setInviteMoney(int inviteMoney) {
        this.inviteMoney = inviteMoney;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public void setWithDraw(int withDraw) {
        this.withDraw = withDraw;
    }
}
