/*
 * Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): the client the app
 * connects to Play services with. Here connecting always succeeds: onConnected is called on the main thread.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GoogleApiClient {
    public abstract void connect();

    public abstract void disconnect();

    public abstract boolean isConnected();

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        /**
         * The context is unused, and no Play services connection is ever made.
         */
        public Builder(Context context) {
        }

        /**
         * The API is ignored, whereas Play services rejects calls for an API the client was not
         * built with.
         */
        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            connectionCallbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The connection never fails here.
            return this;
        }

        public GoogleApiClient build() {
            return new Client(new ArrayList<>(connectionCallbacks));
        }
    }

    private static final class Client extends GoogleApiClient {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final List<ConnectionCallbacks> connectionCallbacks;
        private volatile boolean connected;
        private boolean connecting;

        Client(List<ConnectionCallbacks> connectionCallbacks) {
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public synchronized void connect() {
            if (connected || connecting) {
                return;
            }
            connecting = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (Client.this) {
                        if (!connecting) {
                            return;
                        }
                        connecting = false;
                        connected = true;
                    }
                    for (ConnectionCallbacks callbacks : connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            });
        }

        @Override
        public synchronized void disconnect() {
            connecting = false;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }
}
