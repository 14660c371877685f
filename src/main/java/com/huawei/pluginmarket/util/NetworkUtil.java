/*
 * Decides whether the plugin market may go online by asking ConnectivityManager for the active
 * network. No connectivity service or no active network counts as offline, and so does a network
 * that is still connecting, since isConnected stays false until it can carry data.
 */
package com.huawei.pluginmarket.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the plugin market.
 */
public class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when there is an active network and it is connected.
     *
     * @param context context
     * @return whether the network can be used
     */
    public static boolean isNetworkAvaliable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
