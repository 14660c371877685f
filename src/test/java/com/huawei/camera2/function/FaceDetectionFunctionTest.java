/*
 * Robolectric tests drive the camera app through the host rule and a simulated back camera: each
 * starts photo mode, puts a person in view, then waits until the face indicator wants to be shown.
 * The first test then checks the last focus regions sent to the camera and the colours the
 * indicator draws. The second test lets the face stay shown past five seconds, turns the screen
 * off and on, and looks for a matching reporter event.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;

import com.huawei.bd.Reporter;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.function.facedetection.Indicator;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The face detection function: with face detection on, a face that the camera reports is drawn
 * as a frame on the preview, and the camera focuses on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class FaceDetectionFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void reportedFaceIsFramedAndFocused() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        // Face detection must already be requested at full level before any face is reported, or
        // no face would arrive to frame.
        assertEquals(CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL,
                (int) CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.STATISTICS_FACE_DETECT_MODE));
        CameraHardware.personInView(false);
        // Polls up to 5000 ms, as the indicator appears only once a face result has reached the
        // UI.
        host.waitUntil("the face frame", 5000, () -> {
            Indicator indicator = CoreFunctionSteps.findShown(host, Indicator.class);
            return indicator != null && indicator.needShow();
        });
        host.idle(300);

        // The camera reports the face in the middle of the picture (a square of an eighth of the
        // sensor's height each side of its centre): the focus region is the face.
        Rect face = new Rect(1632 - 306, 1224 - 306, 1632 + 306, 1224 + 306);
        // The first entry of the latest focus regions request is compared. The rect traces to
        // 1326..1938 across and 918..1530 down, as 306 is 2448/8.
        MeteringRectangle af = CoreFunctionSteps.lastValue(CameraHardware.BACK, CaptureRequest.CONTROL_AF_REGIONS)[0];
        assertEquals(face, af.getRect());

        // The frame is drawn around the middle of the preview.
        Indicator indicator = CoreFunctionSteps.findShown(host, Indicator.class);
        Bitmap drawn = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(drawn));
        int color = host.activity().getColor(com.bumptech.glide.R.color.face_detect_start);
        int framed = 0;
        // Samples every second pixel each way, which quarters the work yet still meets a stroke of
        // two or more pixels.
        for (int y = 0; y < drawn.getHeight(); y += 2) {
            for (int x = 0; x < drawn.getWidth(); x += 2) {
                // Compares RGB only, so a stroke whose alpha differs from the resource colour
                // still counts.
                if ((drawn.getPixel(x, y) & 0xffffff) == (color & 0xffffff)) {
                    framed++;
                    // Every frame pixel must lie in the middle two thirds: for a width of 1080
                    // that is x from 181 to 899.
                    assertTrue("frame pixel at " + x + "," + y, Math.abs(x - drawn.getWidth() / 2) < drawn.getWidth() / 3
                            && Math.abs(y - drawn.getHeight() / 2) < drawn.getHeight() / 3);
                }
            }
        }
        assertTrue("no frame drawn", framed > 0);
    }

    @Test
    public void faceShownFiveSecondsIsReportedWhenTheScreenGoesOff() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        CameraHardware.personInView(false);
        host.waitUntil("the face frame", 5000, () -> {
            Indicator indicator = CoreFunctionSteps.findShown(host, Indicator.class);
            return indicator != null && indicator.needShow();
        });
        // Keeps the face shown for 5.5 s, past the five seconds the test name relies on.
        host.idle(5500);
        // Counts events first, so only those logged by the screen going off and on are searched.
        int before = Reporter.getEvents().size();
        host.screenOff();
        host.screenOn();
        List<String> since = Reporter.getEvents().subList(before, Reporter.getEvents().size());
        assertTrue("face not reported in " + since, since.stream().anyMatch(each -> each.startsWith("eventId:1050")));
    }
}
