/*
 * Serializable holder for one shared entry: a string id, name, download count, URLs and type,
 * three boolean flags (isAdmain, isHot and isNew), a nickname and avatar string, and four shop
 * strings.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class VoiceShareHallBean implements Serializable {
    /**
     * isAdmain, isHot and isNew all start false; their setters are setAdmain, setHot and setNew.
     */
    private boolean isAdmain;
    private String id;
    private String name;
    /**
     * downloadTimes is held as text, so any numeric use needs parsing first.
     */
    private String downloadTimes;
    private String voiceUrl;
    private String downLoadUrl;
    private String voiceType;
    private boolean isHot;
    private boolean isNew;

    /**
     * shareStatus and supportWx start as empty strings, not null, so a call such as equals on them
     * works before any setter runs; passing null to their setters still stores null.
     */
    private String shareStatus = "";
    private String supportWx = "";
    /**
     * nickName and qqAvatar, like the shop fields below, stay null until set.
     */
    private String nickName;
    private String qqAvatar;

    private String shopFrom;
    private String shopTitle;
    private String shopUrl;
    private String shopImage;


    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public String getDownloadTimes() {
        return downloadTimes;
    }

    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }

    public String getNickName() {
        return nickName;
    }

    public String getQqAvatar() {
        return qqAvatar;
    }

    public String getShareStatus() {
        return shareStatus;
    }

    public String getShopFrom() {
        return shopFrom;
    }

    public String getShopImage() {
        return shopImage;
    }

    public String getShopTitle() {
        return shopTitle;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public String getSupportWx() {
        return supportWx;
    }

    public String getVoiceType() {
        return voiceType;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public boolean isAdmain() {
        return isAdmain;
    }

    public boolean isHot() {
        return isHot;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setAdmain(boolean admain) {
        isAdmain = admain;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        this.downLoadUrl = downLoadUrl;
    }

    public void setDownloadTimes(String downloadTimes) {
        this.downloadTimes = downloadTimes;
    }

    public void setHot(boolean hot) {
        isHot = hot;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The parameter is named aNew because new is a Java keyword and cannot name a parameter.
     */
    public void setNew(boolean aNew) {
        isNew = aNew;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setQqAvatar(String qqAvatar) {
        this.qqAvatar = qqAvatar;
    }

    public void setShareStatus(String shareStatus) {
        this.shareStatus = shareStatus;
    }

    public void setShopFrom(String shopFrom) {
        this.shopFrom = shopFrom;
    }

    public void setShopImage(String shopImage) {
        this.shopImage = shopImage;
    }

    public void setShopTitle(String shopTitle) {
        this.shopTitle = shopTitle;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public void setSupportWx(String supportWx) {
        this.supportWx = supportWx;
    }

    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }
}
