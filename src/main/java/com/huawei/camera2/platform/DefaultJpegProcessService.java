/*
 * Runs JPEG bytes through the registered process callbacks and returns a result. With no callbacks
 * the input array comes back unchanged. The callbacks are kept in a plain, public ArrayList with
 * duplicates rejected.
 */
package com.huawei.camera2.platform;

import android.util.Log;

import com.huawei.camera2.api.platform.service.JpegProcessService;

import java.util.ArrayList;
import java.util.List;

public class DefaultJpegProcessService implements JpegProcessService, JpegProcessService.JpegProcessCallback {
    /**
     * A plain ArrayList, unlike the other services, so adding or removing a callback while
     * onJpegProcessed iterates is not tolerated.
     */
    public List<JpegProcessService.JpegProcessCallback> jpegProcessCallbacks = new ArrayList<>();

    @Override
    public void addJpegProcessCallback(JpegProcessCallback callback) {
        if (!jpegProcessCallbacks.contains(callback)) {
            jpegProcessCallbacks.add(callback);
        }
    }

    @Override
    public byte[] onJpegProcessed(final byte[] data) {
        // Once at least one callback runs, this holds the last callback's return, which may itself
        // be null.
        byte[] ret = null;
        // The field is public and could be reassigned, which is why null is checked as well as
        // empty.
        if (jpegProcessCallbacks == null || jpegProcessCallbacks.isEmpty()) {
            Log.d("JpegProcessService", " no jpeg process call back to do.");
            return data;
        }
        // each callback gets the original data; the last result is returned
        for (JpegProcessService.JpegProcessCallback jpegProcessCallback : jpegProcessCallbacks) {
            ret = jpegProcessCallback.onJpegProcessed(data);
        }
        return ret;
    }

    @Override
    public void removeJpegProcessCallback(JpegProcessCallback callback) {
        // Removing a callback that is not present leaves the list unchanged.
        jpegProcessCallbacks.remove(callback);
    }
}
