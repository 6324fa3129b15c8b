/*
 * Shared single instance, created when the class loads and returned by get.
 */
package com.selmetec.kuplay.utils;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * Holds the one ad manager of the ad SDK.
 */
public class TTAdManagerHolder {

    private static final TTAdManager MANAGER = new TTAdManager();

    public static TTAdManager get() {
        return MANAGER;
    }
}
