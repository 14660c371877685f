/*
 * Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the served
 * play-services-wearable versions lack NodeApi.NodeListener, so the common and wearable surface the app calls is a stand-in.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + "}";
    }
}
