/*
 * Starts the camera's main screen, then sends sticky discharging battery broadcasts at 10 and then
 * 50 percent. It checks that the low battery dialog appears and sets the shown flag in
 * PreferencesUtil, and that the flag is cleared once the level recovers.
 */
package com.huawei.camera2.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.utils.PreferencesUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The camera's battery watch: a low battery starts BatteryDetectService, whose answer makes the
 * camera turn the flash off and tell the user; a recovered battery is normal again, and the
 * dialog may show at the next low battery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class LowBatteryControllerTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The broadcast is sticky, so a receiver registered later still gets the last level. Scale 100
     * makes the level a percentage, so 10 means 10 percent.
     */
    private void battery(int level) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }

    @Test
    public void lowBatteryTurnsTheFlashOffAndRecovers() throws Exception {
        host.startMainScreen();
        battery(10);
        // Waits up to 15 s and matches the dialog by its localized tip text among all shown
        // dialogs.
        host.waitUntil("the low battery dialog", 15000,
                () -> host.shownDialogs().toString().contains(host.text("Dialog_FlashOff_BatteryLowTips")));
        assertTrue(PreferencesUtil.hasLowBatteryDialogShown(context));

        battery(50);
        // 300 ms of looper time lets the 50 percent broadcast be handled before the flag is read.
        host.idle(300);
        assertFalse(PreferencesUtil.hasLowBatteryDialogShown(context));
    }
}
