/*
 * Connectivity checks that decide whether reporting may use the network right now.
 * isNetworkAllowed reads the configured scope from InfocManager and delegates either to the Wi-Fi
 * check or to the any-active-network check. Both checks return false for a null context or a
 * missing ConnectivityManager.
 */
package com.cm.base.infoc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cm.base.infoc.InfocManager;

/**
 * 网络工具类
 */
public final class NetworkUtils {

    /**
     * wifi是否可用
     */
    private static boolean isWifiConnected(final Context context) {
        // Returns false for a null context, a missing ConnectivityManager or no Wi-Fi network
        // info. Otherwise the result is whether a Wi-Fi connection is established.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWiFiNetworkInfo = null;
            if (mConnectivityManager != null) {
                mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isConnected();
            }
        }
        return false;
    }


    /**
     * 是否有网络连接
     */
    public static boolean isActiveNetworkConnected(final Context context) {
        // True only when there is an active network and it reports isConnected.
        boolean mNetworkAvailable = false;

        if (context != null) {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connectivity != null) {
                networkInfo = connectivity.getActiveNetworkInfo();
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                mNetworkAvailable = true;
            }
        }
        return mNetworkAvailable;
    }


    /**
     * 按配置的上报网络范围判断当前网络是否允许
     */
    public static boolean isNetworkAllowed(final Context context) {
        boolean allowed = false;
        // ONLY_WIFI requires a connected Wi-Fi network, All accepts any connected active network,
        // and any other scope value gives false.
        switch (InfocManager.getDataScope()) {
            case ONLY_WIFI:
                if (isWifiConnected(context)) {
                    allowed = true;
                }
                break;
            case All:
                if (isActiveNetworkConnected(context)) {
                    allowed = true;
                }
                break;
            default:
                break;
        }
        return allowed;
    }
}
