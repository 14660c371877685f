package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Refocus on a phone whose back camera has all-focus and no wide aperture (the two exclude each
 * other): the mode is offered and chosen. Its capture is not taken here: no code in the tree gives
 * the refocus file writer its saving environment, so the shot cannot be saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class RefocusModeTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void offeredOnAnAllFocusCameraAndChosen() throws Exception {
        ExtraModeSteps.phoneReports(CameraHardware.BACK, CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED, (byte) 0);
        host.startMainScreen();
        host.switchMode("GridList_Shotmode_list_Refoucs");
        assertEquals("com.huawei.camera2.mode.RefocusMode", host.currentMode().modeName);
        assertTrue(host.isShown("shutter_button"));
    }
}
