/*
 * Wraps a camera2 CaptureRequest.Builder so that every target change, key read or write, and build
 * runs under this wrapper's monitor, which keeps threads sharing one builder from interleaving.
 */
package com.huawei.camera2.api.cameraservice;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureRequest.Builder;
import android.hardware.camera2.CaptureRequest.Key;
import android.view.Surface;

public class CaptureRequestBuilder {
    /**
     * Final, and read only inside synchronized blocks in this class.
     */
    private final Builder builder;

    public CaptureRequestBuilder(Builder builder) {
        this.builder = builder;
    }

    public void addTarget(Surface outputTarget) {
        synchronized (this) {
            this.builder.addTarget(outputTarget);
        }
    }

    /**
     * Takes a snapshot of the current settings as an immutable CaptureRequest; later set calls do
     * not change requests already built.
     */
    public CaptureRequest build() {
        CaptureRequest build;
        synchronized (this) {
            build = this.builder.build();
        }
        return build;
    }

    public <T> T get(Key<T> key) {
        T value;
        synchronized (this) {
            value = this.builder.get(key);
        }
        return value;
    }

    public void removeTarget(Surface outputTarget) {
        synchronized (this) {
            this.builder.removeTarget(outputTarget);
        }
    }

    public <T> void set(Key<T> key, T value) {
        synchronized (this) {
            this.builder.set(key, value);
        }
    }
}
