/*
 * Checks the beauty function on the front camera. The test reaches it by switching from the back
 * camera and confirms that the camera lands in BeautyMode. It reads the front camera's capture
 * requests through last: the latest request of any kind for the preview state, and the latest
 * still for the picture. After the slider is dragged, the raised level is taken from the preview
 * request, and the picture request must carry that same level. The portrait toggle is then checked
 * through the preview requests.
 */
package com.huawei.camera2.function.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The beauty function of the beauty mode, which the front camera opens in: face beauty is on at
 * level 5 with portrait mode from the start, the level slider sets the level the picture is
 * taken with, and the portrait button turns portrait mode off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BeautyFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void levelSliderSetsThePictureBeautyLevel() throws Exception {
        host.startMainScreen();
        host.switchCamera();
        assertEquals("com.huawei.camera2.mode.beauty.BeautyMode", host.currentMode().modeName);
        host.waitUntil("face beauty at level 5 with portrait mode", 5000, () -> {
            CaptureRequest preview = last(false);
            // Comparing through Byte.valueOf(...).equals means an absent key reads as not yet set
            // instead of throwing.
            return Byte.valueOf((byte) 1).equals(preview.get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_MODE))
                    && Integer.valueOf(5).equals(preview.get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL))
                    && Byte.valueOf((byte) 1).equals(preview.get(CaptureRequestEx.HUAWEI_PORTRAIT_MODE));
        });

        host.tap("manual_menu_icon");
        host.idle(800);
        // The vertical bar is dragged by 300 pixels across. Only a rise above 5 is checked, not a
        // set amount.
        host.drag(host.view("vertical_bar"), 300, 0);
        host.idle(800);
        // Unboxing into an int throws if the newest request lacks the level key.
        int level = last(false).get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL);
        assertTrue("the slider raised the level: " + level, level > 5);

        // The volume key takes the picture (see IsoWhiteBalanceFunctionTest).
        int before = host.mediaRows().size();
        host.key("VOLUME_DOWN");
        host.waitUntil("the picture", 15000, () -> host.mediaRows().size() > before);
        // The picture request must repeat the exact level the preview had after the drag.
        assertEquals(Integer.valueOf(level), last(true).get(CaptureRequestEx.HUAWEI_FACE_BEAUTY_LEVEL));

        host.tap("toggle_image");
        host.waitUntil("portrait mode off", 5000,
                () -> Byte.valueOf((byte) 0).equals(last(false).get(CaptureRequestEx.HUAWEI_PORTRAIT_MODE)));
    }

    /** The front camera's last request: the last still capture, or the last of any kind. */
    private static CaptureRequest last(boolean still) {
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.FRONT);
        // Walks back from the newest request. With still false the first request checked is
        // returned; with still true the newest one whose intent is STILL_CAPTURE is returned.
        for (int i = requests.size() - 1; i >= 0; i--) {
            Integer intent = requests.get(i).get(CaptureRequest.CONTROL_CAPTURE_INTENT);
            if (!still || Integer.valueOf(CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE).equals(intent)) {
                return requests.get(i);
            }
        }
        // Reached when there are no requests at all, or no still among them, and the test fails
        // here.
        throw new AssertionError("no request");
    }
}
