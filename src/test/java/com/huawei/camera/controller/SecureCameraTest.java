/*
 * Runs the lock-screen camera through the host rule. The keyguard is made secure and locked, the
 * permissions are granted up front, and the secure entry point is started. The test waits for the
 * user guide or the shutter, passes the guide and waits for streaming. It checks that the window
 * shows over the lock screen and that a photo is saved, then turns the screen off and waits for
 * the activity to be destroyed.
 */
package com.huawei.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.WindowManager;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The secure camera (the lock screen's camera): its intent starts SecureCameraActivity, which shows
 * over the locked keyguard, takes photos, and closes when the screen goes off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class SecureCameraTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void showsOverTheLockScreenAndClosesOnScreenOff() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // Both flags are set together: a secure lock and a keyguard that is showing, the state the
        // secure intent is sent from.
        shadowOf(keyguard).setIsDeviceSecure(true);
        shadowOf(keyguard).setKeyguardLocked(true);
        // The secure camera asks for no permission over the lock screen: the user gave them before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // "secure" sends STILL_IMAGE_CAMERA_SECURE, which the package manager resolves to the
        // activity whose class is checked next.
        host.start("secure");
        Activity camera = host.activity();
        assertEquals(SecureCameraActivity.class, camera.getClass());
        // The guide may or may not show, so the wait accepts either; passUserGuide returns at once
        // when the guide is absent.
        host.waitUntil("the user guide or the shutter", 15000,
                () -> host.isShown("user_guide_layout") || host.isShown("shutter_button"));
        host.passUserGuide();
        host.waitUntil("the camera streaming", 15000,
                () -> host.isShown("shutter_button") && !CameraHardware.streamingCameras().isEmpty());
        // A non-zero AND means the window's layout params carry FLAG_SHOW_WHEN_LOCKED.
        assertTrue((camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue(host.takePicture().length() > 0);

        // screenOff broadcasts ACTION_SCREEN_OFF and idles before it would pause the activity
        // itself, so this check needs the app's own response to the broadcast to have finished it.
        host.screenOff();
        assertTrue(camera.isFinishing());
        // Destruction is left to the host's step, which sees a finishing front activity and
        // pauses, stops and destroys it.
        host.waitUntil("the camera closed", 15000, camera::isDestroyed);
    }
}
