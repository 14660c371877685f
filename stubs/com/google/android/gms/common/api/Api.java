/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.Api): the descriptor of an API
 * a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public interface ApiOptions {
        interface NotRequiredOptions extends ApiOptions {
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
