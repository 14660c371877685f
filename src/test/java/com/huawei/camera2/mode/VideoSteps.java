/*
 * Helpers shared by the video mode tests. Each drives a recording as the user would, by shutter
 * taps, and reads back what the camera and media store received. A recording is started by
 * startRecording, whose wait is needed before anything is read from the camera. Rows are counted
 * before each stop so savedVideo can find the one that stop inserts. All waits share TIMEOUT_MS.
 */
package com.huawei.camera2.mode;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.camera2.CaptureRequest;
import android.provider.MediaStore;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * A video recording as the user makes it (shutter to start, shutter to stop), and what reached the
 * camera and the media store (the rows the app inserted into the video table).
 */
public final class VideoSteps {
    /**
     * Upper wait, in milliseconds, for every polled step in these helpers.
     */
    static final long TIMEOUT_MS = 15000;

    private VideoSteps() {
    }

    /** Presses the shutter and waits until the recording timer counts. */
    public static void startRecording(CameraAppRule host) throws InterruptedException {
        host.tap("shutter_button");
        // Waiting past "00:00" means at least one second has been counted. The recording requests
        // have then reached the camera.
        host.waitUntil("the recording timer counting", TIMEOUT_MS,
                () -> host.isShown("record_timer_text_view") && !"00:00".equals(timer(host)));
    }

    /** The time the recording timer shows. */
    static String timer(CameraAppRule host) {
        return ((TextView) host.view("record_timer_text_view")).getText().toString();
    }

    /** Presses the shutter and returns the video's row once the app has inserted it. */
    public static ContentValues stopRecording(CameraAppRule host) throws InterruptedException {
        // Counted before the tap, so the row savedVideo returns is the one this stop produced.
        int before = videoRows(host).size();
        host.tap("shutter_button");
        return savedVideo(host, before);
    }

    /** Waits for the video row inserted after the first ones and returns it. */
    static ContentValues savedVideo(CameraAppRule host, int rowsBefore) throws InterruptedException {
        host.waitUntil("the saved video", TIMEOUT_MS, () -> videoRows(host).size() > rowsBefore);
        List<ContentValues> rows = videoRows(host);
        // The newest video row is taken; any video row inserted meanwhile by something else would
        // be returned instead.
        return rows.get(rows.size() - 1);
    }

    /** The rows the app inserted into the media store's video table, oldest first. */
    static List<ContentValues> videoRows(CameraAppRule host) {
        List<ContentValues> rows = new ArrayList<>();
        List<ShadowContentResolver.InsertStatement> inserts =
                new ArrayList<>(shadowOf(host.activity().getContentResolver()).getInsertStatements());
        for (ShadowContentResolver.InsertStatement insert : inserts) {
            // Only inserts into the external video table count. Image rows and other URIs are
            // skipped.
            if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())) {
                rows.add(insert.getContentValues());
            }
        }
        return rows;
    }

    /** The requests the camera got that stream into a second surface beside the preview. */
    static List<CaptureRequest> recordingRequests(String cameraId) {
        List<CaptureRequest> recording = new ArrayList<>();
        for (CaptureRequest request : CameraHardware.requests(cameraId)) {
            // One target is the preview alone. More means a second surface, such as the
            // recorder's, is fed.
            if (request.getTargets().size() > 1) {
                recording.add(request);
            }
        }
        return recording;
    }
}
