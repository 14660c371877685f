/*
 * Stand-in for Google Play services (com.google.android.gms.wearable.Wearable): the entry point of the Wearable API.
 */
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;

public final class Wearable {
    public static final Api<WearableOptions> API = new Api<>("Wearable.API");

    public static final MessageApi MessageApi = WearableNetwork.INSTANCE;

    public static final NodeApi NodeApi = WearableNetwork.INSTANCE;

    private Wearable() {
    }

    public static final class WearableOptions implements Api.ApiOptions.NotRequiredOptions {
        private WearableOptions() {
        }
    }
}
