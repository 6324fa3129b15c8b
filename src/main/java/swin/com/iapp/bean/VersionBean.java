/*
 * Carries only the download address of the newer APK, read through getApkUrl.
 */
package swin.com.iapp.bean;

import java.io.Serializable;

/**
 * The version check's data: where the newer APK is downloaded.
 */
public class VersionBean implements Serializable {
    private String apkUrl;

    public String getApkUrl() {
        return apkUrl;
    }
}
