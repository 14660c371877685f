/*
 * Launches the camera with ACTION_VIDEO_CAPTURE and records with the host's simulated hardware
 * until the timer leaves 00:00. It then stops and confirms the review page. With EXTRA_OUTPUT, the
 * result must carry that same file URI and the file must be non-empty. Without it, the result URI
 * is queried as a media row whose DATA path must point to a non-empty file. Both tests share the
 * UI sequence in recordAndConfirm and differ only in the intent and in the checks on the result.
 */
package com.huawei.camera2.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Another app asks for a video (the video capture intent with the place for it, or without one):
 * the camera records into that place (or saves it with its media row) and, once the user confirms
 * the review (which shows a frame of it), returns its address to the caller. (The host's recorder,
 * ShadowHardwareMediaRecorder, writes what it records.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class VideoCaptureIntentTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void videoCaptureIntentReturnsTheVideoToTheCaller() throws Exception {
        // A file under Download in external storage serves as the caller's place, and mkdirs makes
        // sure its folder exists before recording.
        File output = new File(Environment.getExternalStorageDirectory(), "Download/caller.mp4");
        output.getParentFile().mkdirs();
        Uri place = Uri.fromFile(output);
        Activity camera = recordAndConfirm(
                new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, place));

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The caller must get back exactly the URI it passed.
        assertEquals(place, shadowOf(camera).getResultIntent().getData());
        // The recording went into the caller's place, not into the gallery.
        assertTrue(output.length() > 0);
    }

    @Test
    public void videoCaptureIntentWithoutPlaceReturnsTheSavedVideo() throws Exception {
        Activity camera = recordAndConfirm(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The caller gets the video's media row, whose file holds the recording.
        Uri video = shadowOf(camera).getResultIntent().getData();
        // moveToFirst fails if the returned URI has no row, and try-with-resources closes the
        // cursor.
        try (Cursor row = camera.getContentResolver().query(video, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA))).length() > 0);
        }
    }

    /** Starts the camera for the intent, records a moment and confirms the review page. */
    private Activity recordAndConfirm(Intent intent) throws Exception {
        Activity camera = host.launch(intent);
        // Either view means startup has finished, whether or not the user guide comes first.
        host.waitUntil("the user guide or the shutter", 15000,
                () -> host.isShown("user_guide_layout") || host.isShown("shutter_button"));
        host.passUserGuide();
        host.waitUntil("the camera streaming", 15000,
                () -> host.isShown("shutter_button") && !CameraHardware.streamingCameras().isEmpty());
        // Half a second of looper time lets pending preview work run before the first shutter tap.
        host.idle(500);
        host.tap("shutter_button");
        // The first tap starts recording, and a timer past 00:00 shows that recorded time has
        // passed before the second tap stops it.
        host.waitUntil("the recording timer counting", 15000, () -> host.isShown("record_timer_text_view")
                && !"00:00".contentEquals(((android.widget.TextView) host.view("record_timer_text_view")).getText()));
        host.tap("shutter_button");
        // Stopping leads to the review page, which gets a longer limit of 30 s than the other
        // waits.
        host.waitUntil("the review page", 30000, () -> host.isShown("btn_review_confirm"));
        // It shows a frame of the video.
        assertTrue(((BitmapDrawable) ((ImageView) host.view("img_review")).getDrawable()).getBitmap() != null);
        host.tap("btn_review_confirm");
        // Confirming finishes the activity, and the tests then read its result code and intent
        // through the shadow.
        host.waitUntil("the camera closing", 15000, camera::isFinishing);
        return camera;
    }
}
