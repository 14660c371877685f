/*
 * Sets ISO and white balance in the front camera's settings and follows them into the capture
 * requests. Each choice is waited for in the latest preview request. The still request from
 * takePicture must then carry both settings. last reads the front camera's request history, newest
 * first.
 */
package com.huawei.camera2.function.iso;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.SettingsMenu;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The ISO and white balance functions, settings of the front camera (which opens in beauty mode):
 * the chosen ISO and white balance reach the preview and the picture's capture request.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class IsoWhiteBalanceFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void chosenIsoAndWhiteBalanceReachTheCamera() throws Exception {
        host.startMainScreen();
        host.switchCamera();

        SettingsMenu.choose(host, "iso_settings_title", "ISO 400");
        SettingsMenu.close(host);
        // The ISO key is compared as a boxed Byte, so a request without it reads as not yet set.
        host.waitUntil("ISO 400 in the preview", 5000,
                () -> Byte.valueOf((byte) 4).equals(last(false).get(CaptureRequestEx.HUAWEI_ISO)));

        SettingsMenu.choose(host, "white_balance_settings_title", "camera_whitebalance_entry_daylight");
        SettingsMenu.close(host);
        host.waitUntil("daylight white balance in the preview", 5000, () -> Integer.valueOf(
                CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT).equals(last(false).get(CaptureRequest.CONTROL_AWB_MODE)));

        // Both settings are already in the preview before the picture, so the still request is
        // checked once, without waiting.
        host.takePicture();
        CaptureRequest picture = last(true);
        assertEquals(Byte.valueOf((byte) 4), picture.get(CaptureRequestEx.HUAWEI_ISO));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT), picture.get(CaptureRequest.CONTROL_AWB_MODE));
    }

    /** The front camera's last request: the last still capture, or the last of any kind. */
    private static CaptureRequest last(boolean still) {
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.FRONT);
        // With still false, the newest request of any kind is returned at once; with still true,
        // the scan goes on past preview requests to the newest STILL_CAPTURE.
        for (int i = requests.size() - 1; i >= 0; i--) {
            Integer intent = requests.get(i).get(CaptureRequest.CONTROL_CAPTURE_INTENT);
            if (!still || Integer.valueOf(CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE).equals(intent)) {
                return requests.get(i);
            }
        }
        // Reached with no requests, or with no still among them when still is true.
        throw new AssertionError("no request");
    }
}
