/*
 * Carries one banner's image address and its tap type. Both are exposed only through getters, so
 * nothing in this class sets the fields.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

/**
 * A banner item: its image, and where a tap leads ("0" membership, "1" help, "2" invite,
 * "3" binding, or an http link).
 */
public class BannerBean implements Serializable {
    private String imageUrl;
    private String type;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getType() {
        return type;
    }
}
