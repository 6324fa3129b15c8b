/*
 * Upload network restriction: any network, or Wi-Fi only.
 */
package com.cm.base.infoc.model;

/**
 * Which networks the cache may be uploaded on.
 */
public enum DataScope {
    All, ONLY_WIFI
}
