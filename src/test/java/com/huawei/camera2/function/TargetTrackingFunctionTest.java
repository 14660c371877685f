package com.huawei.camera2.function;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Target tracking needs the native tracker libTargetTracking, which no host has: the function
 * registers but reports itself unavailable, so the settings menu offers no object tracking and a
 * tap on the preview focuses as without it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class TargetTrackingFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void trackingIsOffWithoutTheNativeTracker() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        assertTrue(CoreFunctionSteps.hasSetting(host, "auto_add_watermark"));
        assertFalse(CoreFunctionSteps.hasSetting(host, "pref_target_tracking_title_379"));
    }
}
