/*
 * Checks rapid capture in three ways. It works the Ultra snapshot setting on the settings page,
 * where the choice is the second entry of the rapid_setting_item array. It starts
 * RapidCaptureService with a start command on a locked phone with the screen off, and calls
 * RapidConfigUtil.wrapIntent directly. It also launches the still-camera intent with Util's rapid
 * flag set. Name order puts settingUltraSnapshotDecidesRapidCommands first, tipTells next and
 * ultraSnapshot last.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.huawei.camera.controller.SecureCameraActivity;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.utils.Util;
import com.huawei.rapidcapture.RapidCaptureService;
import com.huawei.rapidcapture.RapidConfigUtil;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rapid capture support (rapidsupport): the Ultra snapshot setting of photo mode decides what the
 * rapid capture service does with the system's volume-key commands; a camera started by rapid
 * capture tells the user once how to turn it off.
 */
@RunWith(RobolectricTestRunner.class)
// The setting's test first: the app's preference helper keeps the store of the first app of the
// run (one process on a phone), where the rapid capture service reads the setting.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class RapidSupportFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    /**
     * Builds an intent in the shape the service receives: empty except for the command string
     * under the "command" key.
     */
    private static Intent command(String command) {
        return new Intent().putExtra("command", command);
    }

    @Test
    public void ultraSnapshotOpenCameraOnlyOnALockedPhoneStartsTheSecureCamera() throws Exception {
        host.startMainScreen();
        steps.openSettings();
        // Entry 1 of rapid_setting_item is the open-camera-only choice, as the comments on the
        // next test's checks show.
        steps.chooseSetting("rapid_setting_menu_tittle", host.activity().getResources()
                .getStringArray(com.bumptech.glide.R.array.rapid_setting_item)[1]);
        steps.closeSettings();
        // The user closes the camera, locks the phone, and with the screen off presses volume down twice.
        host.finish();
        // The lock and the screen-off state together make up the condition the service sees before
        // it starts the secure camera.
        host.lockScreen(true);
        host.screenOff();
        // The service gets its command in the start bundle, under the same "command" key that the
        // intents use.
        Bundle start = new Bundle();
        start.putString("command", "start");
        host.start("service:" + RapidCaptureService.class.getName(), start);
        // Only a SecureCameraActivity ends this wait; an ordinary camera activity would let it
        // time out after 15 seconds.
        host.waitUntil("the secure camera", 15000, () -> host.activity() instanceof SecureCameraActivity);
    }

    @Test
    public void settingUltraSnapshotDecidesRapidCommands() throws Exception {
        host.startMainScreen();
        // Intent does not override equals, so the assertion below passes only if wrapIntent
        // returns this very object under the default setting.
        Intent start = command("start");
        // Open camera and take a photo: the command goes on as it came.
        assertEquals(start, RapidConfigUtil.wrapIntent(start));

        steps.openSettings();
        steps.chooseSetting("rapid_setting_menu_tittle", host.activity().getResources()
                .getStringArray(com.bumptech.glide.R.array.rapid_setting_item)[1]);
        steps.closeSettings();
        // Open camera only: the wake-up is dropped, the start only opens (flips to) the camera.
        assertEquals(null, RapidConfigUtil.wrapIntent(command("wakeup")));
        assertEquals("flip", RapidConfigUtil.wrapIntent(command("start")).getStringExtra("command"));
    }

    @Test
    public void tipTellsHowToTurnItOffWhenStartedByRapidCapture() throws Exception {
        // What the rapid capture launcher starts: the still-camera intent with its start time.
        Util.setStartingFromRapid(true);
        host.launch(new Intent("android.media.action.STILL_IMAGE_CAMERA").putExtra("elapsed", 100.0));
        // A first launch may show the user guide; passUserGuide gets past it so that the tip can
        // appear.
        host.waitUntil("the user guide or the main screen", 15000,
                () -> host.isShown("user_guide_layout") || host.isShown("shutter_button"));
        host.passUserGuide();
        // showsText matches the tip by its string resource name.
        host.waitUntil("the tip how to turn ultra snapshot off", 15000,
                () -> steps.showsText("toast_rapid_prompt_close"));
        // The tip shows over the main screen, not in place of it.
        assertTrue(host.isShown("shutter_button"));
    }
}
