/*
 * Checks zoom through the crop region the app sets on back camera requests. A pinch drives the
 * crop, and takePicture must carry it into the still request. A screen off and a mode switch then
 * show when the zoom is kept and when it is reset. Each check reads the last requested crop and
 * compares it with FULL, the whole active array.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The zoom function: a pinch zooms the preview and the photo (the crop region of the requests)
 * without focusing; the ratio stays over a screen off and goes back to 1x with another mode, as
 * ZoomRatioPersister decides.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ZoomFunctionTest {
    // The back camera's active array.
    private static final Rect FULL = new Rect(0, 0, 3264, 2448);

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void pinchZoomsThePreviewAndThePhoto() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        // Requests are counted before the pinch, so only the requests it causes are searched for
        // an AF trigger.
        int before = CameraHardware.requests(CameraHardware.BACK).size();
        CoreFunctionSteps.pinch(host, 300, 1300);
        host.idle(500);
        // The pinch is no focus tap: no AF scan starts.
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.BACK);
        assertTrue(requests.subList(before, requests.size()).stream().noneMatch(request ->
                Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START).equals(request.get(CaptureRequest.CONTROL_AF_TRIGGER))));
        Rect zoomed = CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.SCALER_CROP_REGION);
        // The crop keeps the middle of the picture and at least halves its width.
        assertEquals(FULL.centerX(), zoomed.centerX(), 1);
        assertEquals(FULL.centerY(), zoomed.centerY(), 1);
        // With FULL 3264 pixels wide, the crop may be at most 1633 wide: at least 2x zoom, with
        // one pixel for rounding.
        assertTrue(zoomed.toString(), zoomed.width() * 2 <= FULL.width() + 2);
        // Same aspect as FULL, within 6528, which is two rows of height: a 1632 by 1224 crop gives
        // 3264*1224 = 2448*1632 = 3995136, a difference of 0.
        assertEquals(FULL.width() * zoomed.height(), FULL.height() * zoomed.width(), FULL.width() * 2);
        host.takePicture();
        // The still request must use the exact crop the preview had.
        assertEquals(zoomed, CoreFunctionSteps.lastStillRequest(CameraHardware.BACK).get(CaptureRequest.SCALER_CROP_REGION));
    }

    @Test
    public void zoomStaysOverScreenOffAndGoesWithAnotherMode() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        CoreFunctionSteps.pinch(host, 300, 1300);
        Rect zoomed = CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.SCALER_CROP_REGION);
        assertNotEquals(FULL, zoomed);
        host.screenOff();
        host.screenOn();
        host.waitUntil("the camera streaming again", 15000, () -> !CameraHardware.streamingCameras().isEmpty());
        // Gives the restarted stream time to send new requests before the crop is read.
        host.idle(1000);
        assertEquals(zoomed, CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.SCALER_CROP_REGION));

        host.switchMode("Video");
        host.idle(1000);
        // Another mode sends the full array again, which is 1x.
        assertEquals(FULL, CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.SCALER_CROP_REGION));
    }
}
