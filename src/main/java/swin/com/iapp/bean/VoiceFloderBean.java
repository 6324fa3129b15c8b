/*
 * Serializable holder for one listed item: a string id and name, several URL strings, a download
 * count, a type, string markers, a hot flag and four shop fields.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class VoiceFloderBean implements Serializable {
    private String id;
    private String name;
    /**
     * isVip is a String here, unlike the boolean isVip in VipBean, so callers compare its text;
     * getIsVip and setIsVip keep the is prefix in their names.
     */
    private String isVip;
    /**
     * downloadTimes is kept as text, so arithmetic or numeric sorting needs a parse first; as
     * strings, "10" sorts before "9".
     */
    private String downloadTimes;
    private String imageUrl;
    private String voiceUrl;
    private String downLoadUrl;
    private String voiceType;
    /**
     * The only field that is not a String; it stays false until setHot is called, and its
     * accessors are isHot and setHot.
     */
    private boolean isHot;
    private String bantchVoiceUrl;
    /**
     * canEnter is a String flag that stays null until set, as does every other String field in
     * this class.
     */
    private String canEnter;
    /**
     * The four shop fields are independent strings, each staying null until its own setter runs.
     */
    private String shopFrom;
    private String shopTitle;
    private String shopUrl;
    private String shopImage;


    public String getBantchVoiceUrl() {
        return bantchVoiceUrl;
    }

    public String getCanEnter() {
        return canEnter;
    }

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    public String getDownloadTimes() {
        return downloadTimes;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getIsVip() {
        return isVip;
    }

    public String getName() {
        return name;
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

    public String getVoiceType() {
        return voiceType;
    }

    public String getVoiceUrl() {
        return voiceUrl;
    }

    public boolean isHot() {
        return isHot;
    }

    public void setBantchVoiceUrl(String bantchVoiceUrl) {
        this.bantchVoiceUrl = bantchVoiceUrl;
    }

    public void setCanEnter(String canEnter) {
        this.canEnter = canEnter;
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

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setIsVip(String vip) {
        isVip = vip;
    }

    public void setName(String name) {
        this.name = name;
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

    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
    }

    public void setVoiceUrl(String voiceUrl) {
        this.voiceUrl = voiceUrl;
    }
}
