/*
 * Serializable holder for a pendant's int resource value, animation resource string and name,
 * built either empty or with all three at once.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

public class PendantBean implements Serializable {

    private int pendantRes;
    private String pendantAnimationRes;
    private String pendantName;

    public PendantBean() {
    }

    /**
     * Sets all three fields in one call; the no-argument constructor leaves pendantRes at 0 and
     * both strings at null until the setters run.
     */
    public PendantBean(int pendantRes, String pendantAnimationRes, String pendantName) {
        this.pendantRes = pendantRes;
        this.pendantAnimationRes = pendantAnimationRes;
        this.pendantName = pendantName;
    }

    public String getPendantAnimationRes() {
        return pendantAnimationRes;
    }

    public String getPendantName() {
        return pendantName;
    }

    public int getPendantRes() {
        return pendantRes;
    }

    public void setPendantAnimationRes(String pendantAnimationRes) {
        this.pendantAnimationRes = pendantAnimationRes;
    }

    public void setPendantName(String pendantName) {
        this.pendantName = pendantName;
    }

    public void setPendantRes(int pendantRes) {
        this.pendantRes = pendantRes;
    }
}
