/*
 * The test opens the image adjustment sub-menu from the settings and climbs from the saturation
 * title to its seek bar item. It drags the bar from its middle to its right end. It then checks
 * the saturation step on the last preview request, and on the still request of the photo taken
 * after the settings close.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.ui.menu.item.SeekBarMenuItem;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Image adjustment (imageadjust) in photo mode: its settings sub-menu's saturation bar, dragged to
 * its end (+2 of -2..2), sets the camera's saturation step for the preview and the photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ImageAdjustFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void saturationBarReachesPreviewAndPhoto() throws Exception {
        host.startMainScreen();
        steps.openSettings();
        steps.openSetting("image_adjustment_559");
        View item = steps.shownText("image_adjustment_saturation");
        // The title must sit inside a SeekBarMenuItem: the loop climbs parents until it meets one.
        while (!(item instanceof SeekBarMenuItem)) {
            item = (View) item.getParent();
        }
        View bar = item.findViewById(host.activity().getResources().getIdentifier("menu_seekbar_item_seekbar", "id",
                host.activity().getPackageName()));
        // Half the bar's width from its middle reaches its right end, the top step.
        steps.drag(bar, bar.getWidth() / 2f, 0);
        host.idle(500);
        // The camera's steps 0..4 stand for -2..2.
        assertEquals(Byte.valueOf((byte) 4),
                CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_SATURATION_VALUE));
        steps.closeSettings();
        // The photo's still request must carry the same step as the preview.
        host.takePicture();
        assertEquals(Byte.valueOf((byte) 4),
                CoreFunctionSteps.lastStillRequest(CameraHardware.BACK).get(CaptureRequestEx.HUAWEI_SATURATION_VALUE));
    }
}
