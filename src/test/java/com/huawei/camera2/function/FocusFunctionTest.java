/*
 * Each test drives the app through CameraAppRule, then checks the capture requests the back camera
 * recorded. It first counts the requests so that only the ones sent after its action are searched.
 * The tap test and the drag test share trigger, which scans from that count for the first AF
 * start. The shutter test looks in the same slice for the lock flag and for the still intent, and
 * checks their order. Each test method gets its own instance, and so its own rule.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.view.View;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.focus.ui.FocusIndicator;
import com.huawei.camera2.function.focus.ui.MeteringIndicator;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The focus function: tap to focus and meter, the focus lock of the shutter, the metering point
 * split off by a long press and dragged on its own, and manual focus in pro photo mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class FocusFunctionTest {
    // The back camera's active array (3264x2448) lies at 90 degrees to the portrait preview.
    private static final int SENSOR_WIDTH = 3264;
    /**
     * These sizes turn the expected sensor fractions into pixels in the tap test; a different
     * active array would move the expected centres far beyond the 2-pixel tolerance.
     */
    private static final int SENSOR_HEIGHT = 2448;

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void tapFocusesAndMetersAtTheTouchedPoint() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        // The request count so far; trigger searches only from here, so an AF start sent while the
        // app opened cannot pass for the tap's.
        int before = CameraHardware.requests(CameraHardware.BACK).size();
        float[] point = CoreFunctionSteps.previewPoint(host, 0.25f, 0.4f);
        CoreFunctionSteps.tapAt(host, point[0], point[1]);
        // Waiting for the indicator first makes sure the UI has handled the tap; the trigger wait
        // after it gives the request time to be recorded.
        host.waitUntil("the focus indicator", 5000, () -> {
            FocusIndicator indicator = CoreFunctionSteps.findShown(host, FocusIndicator.class);
            return indicator != null && indicator.needShow();
        });
        host.waitUntil("the AF trigger", 5000, () -> trigger(before) != null);

        // The trigger goes out with the auto focus mode and the touched region.
        CaptureRequest trigger = trigger(before);
        // A trigger sent in any AF mode other than auto fails here, even if its regions are right.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) trigger.get(CaptureRequest.CONTROL_AF_MODE));
        // Only the first region of each array is checked.
        MeteringRectangle af = trigger.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
        MeteringRectangle ae = trigger.get(CaptureRequest.CONTROL_AE_REGIONS)[0];
        // (0.25, 0.4) of the portrait preview is (0.4, 0.75) of the sensor.
        assertEquals(0.4 * SENSOR_WIDTH, af.getX() + af.getWidth() / 2.0, 2);
        // Centres are taken as x plus half the width and compared within 2 pixels: 0.4 × 3264 =
        // 1305.6 columns and 0.75 × 2448 = 1836 rows.
        assertEquals(0.75 * SENSOR_HEIGHT, af.getY() + af.getHeight() / 2.0, 2);
        // The AE centre must equal the AF centre exactly, with integer halving on both sides, so
        // the two regions need not be the same size.
        assertEquals(af.getX() + af.getWidth() / 2, ae.getX() + ae.getWidth() / 2);
        assertEquals(af.getY() + af.getHeight() / 2, ae.getY() + ae.getHeight() / 2);
    }

    @Test
    public void shutterLocksFocusBeforeTheStill() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        // Idles before counting so that the start-up requests fall behind the count.
        host.idle(500);
        int before = CameraHardware.requests(CameraHardware.BACK).size();
        host.takePicture();
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.BACK);
        int lock = -1;
        int still = -1;
        // Walks only the requests recorded since the count and keeps the first index of each kind;
        // -1 means none was seen.
        for (int i = before; i < requests.size(); i++) {
            Byte locked = requests.get(i).get(CaptureRequestEx.HUAWEI_AF_TRIGGER_LOCK);
            if (lock < 0 && locked != null && locked == 1) {
                lock = i;
            }
            Integer intent = requests.get(i).get(CaptureRequest.CONTROL_CAPTURE_INTENT);
            if (still < 0 && intent != null && intent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                still = i;
            }
        }
        // Fails when no lock was sent, and when the lock came at or after the still; a missing
        // still leaves still at -1, which also fails.
        assertTrue("focus locked at " + lock + ", still at " + still, lock >= 0 && lock < still);
    }

    @Test
    public void longPressSplitsTheMeteringPointFromTheFocusAndADragMovesOnlyIt() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        float[] point = CoreFunctionSteps.previewPoint(host, 0.5f, 0.5f);
        // The press is held 800 ms on the preview's centre, then the idle lets the resulting mode
        // change reach a request.
        CoreFunctionSteps.pressAt(host, point[0], point[1], 800);
        host.idle(500);
        // Reads the last recorded value of the vendor metering key; the byte cast unboxes it for
        // the comparison.
        assertEquals(3, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_METERING_MODE));
        MeteringIndicator indicator = CoreFunctionSteps.findShown(host, MeteringIndicator.class);
        assertNotNull(indicator);
        assertEquals(View.VISIBLE, indicator.getVisibility());

        // The metering ring dragged up and left takes the AE region along; the focus stays.
        int before = CameraHardware.requests(CameraHardware.BACK).size();
        // The regions recorded before the drag are the baseline: the focus region must stay equal,
        // and the metering region must differ.
        MeteringRectangle af = CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AF_REGIONS)[0];
        MeteringRectangle ae = CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AE_REGIONS)[0];
        // The drag starts on the preview, so an AF start after it (checked next) would mean the
        // drag was taken as a tap to focus.
        host.drag(host.view("preview"), -240, -360);
        host.idle(500);
        // No AF start since the count.
        assertNull(trigger(before));
        // The split survives the drag.
        assertEquals(3, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequestEx.HUAWEI_METERING_MODE));
        assertEquals(af, CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AF_REGIONS)[0]);
        assertNotEquals(ae, CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AE_REGIONS)[0]);
    }

    @Test
    public void proModeManualFocusSetsTheLensDistance() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        CoreFunctionSteps.openProSettings(host);
        // The tap goes to the parent of the AF title text, the control that holds it.
        host.tap((View) host.viewWithText("pro_double_text_title", "AF").getParent());
        host.idle(1000);
        // The focus modes AF-S, AF-C, MF lie on a scale under the preview: a swipe moves on to MF.
        host.swipe("left");
        // The seek bar shows only once MF is chosen, so its appearance marks that the swipe
        // landed.
        host.waitUntil("manual focus", 5000, () -> host.isShown("pro_menu_seekbar"));
        // A tap on the bar lands on its middle, which sets the distance checked below.
        host.tap("pro_menu_seekbar");
        host.idle(1000);
        // AF mode off is how manual focus shows in the request.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AF_MODE));
        // The middle of the bar is half the nearest focus distance (10 dioptres).
        assertEquals(5f, CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.LENS_FOCUS_DISTANCE), 0.5f);
    }

    /** The first request from that index on that starts an AF scan, or null. */
    private static CaptureRequest trigger(int from) {
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.BACK);
        // Scans forward from the count so that the first start after the action wins; requests
        // without the key give null and are skipped.
        for (int i = from; i < requests.size(); i++) {
            Integer trigger = requests.get(i).get(CaptureRequest.CONTROL_AF_TRIGGER);
            if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                return requests.get(i);
            }
        }
        return null;
    }
}
