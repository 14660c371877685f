package com.huawei.camera2.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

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
 * Another app asks for a video (the video capture intent with the place for it): the camera
 * records into that place and, once the user confirms the review, returns its address to the
 * caller. (The host's recorder, ShadowHardwareMediaRecorder, writes what it records.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class VideoCaptureIntentTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void videoCaptureIntentReturnsTheVideoToTheCaller() throws Exception {
        File output = new File(Environment.getExternalStorageDirectory(), "Download/caller.mp4");
        output.getParentFile().mkdirs();
        Uri place = Uri.fromFile(output);
        Activity camera = host.launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, place));
        host.waitUntil("the user guide or the shutter", 15000,
                () -> host.isShown("user_guide_layout") || host.isShown("shutter_button"));
        host.passUserGuide();
        host.waitUntil("the camera streaming", 15000,
                () -> host.isShown("shutter_button") && !CameraHardware.streamingCameras().isEmpty());
        host.idle(500);
        host.tap("shutter_button");
        host.waitUntil("the recording timer counting", 15000, () -> host.isShown("record_timer_text_view")
                && !"00:00".contentEquals(((android.widget.TextView) host.view("record_timer_text_view")).getText()));
        host.tap("shutter_button");
        host.waitUntil("the review page", 30000, () -> host.isShown("btn_review_confirm"));
        host.tap("btn_review_confirm");
        host.waitUntil("the camera closing", 15000, camera::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        assertEquals(place, shadowOf(camera).getResultIntent().getData());
        // The recording went into the caller's place, not into the gallery.
        assertTrue(output.length() > 0);
    }
}
