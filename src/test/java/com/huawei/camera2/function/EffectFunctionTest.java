package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.effect.ColorEffects;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The colour effects need the native live filter libraries (jni_mrc_cg_filters_camera2 with
 * imedia_filters or morpho_effect_library5) for the effect menu's previews, which no host has:
 * photo mode offers no effect button and the camera keeps the original colours; the pro modes
 * show their effect button disabled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class EffectFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void effectsAreOffWithoutTheNativeFilters() throws Exception {
        assertFalse(ColorEffects.isLiveFiltersSupported());
        CoreFunctionSteps.startInPhotoMode(host);
        assertFalse(host.isShown("button_group"));
        assertEquals(0, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE));

        CoreFunctionSteps.openProSettings(host);
        assertEquals(host.text("accessibility_effect_disabled"), host.view("button_group").getContentDescription());
    }
}
