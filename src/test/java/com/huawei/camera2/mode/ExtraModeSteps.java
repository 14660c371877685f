/*
 * Static helpers over the host's record of camera hardware and over its views, with the TIMEOUT_MS
 * bound shared by this package's mode tests. phoneReports changes a camera characteristic through
 * its shadow. stillCaptures and lastRequest read the requests recorded for one camera, and text
 * reads a view's text.
 */
package com.huawei.camera2.mode;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps shared by the tests of the long-exposure, panorama, document, front-camera and hand-off
 * modes: the phone model a test runs on, and what reached the camera.
 */
final class ExtraModeSteps {
    static final long TIMEOUT_MS = 15000;

    /**
     * No instances; all members are static.
     */
    private ExtraModeSteps() {
    }

    /**
     * Makes the phone report another value for one of its camera's characteristics, as another
     * phone model would; called before the app starts.
     */
    static <T> void phoneReports(String cameraId, CameraCharacteristics.Key<T> key, T value) {
        ShadowCameraCharacteristics characteristics = Shadow.extract(CameraHardware.characteristics(cameraId));
        // The value is set on the shadow of the characteristics the hardware hands out, so later
        // reads of that key return it.
        characteristics.set(key, value);
    }

    /** The still-capture requests the app sent to the camera, oldest first. */
    static List<CaptureRequest> stillCaptures(String cameraId) {
        List<CaptureRequest> stills = new ArrayList<>();
        for (CaptureRequest request : CameraHardware.requests(cameraId)) {
            Integer intent = request.get(CaptureRequest.CONTROL_CAPTURE_INTENT);
            // Requests with no capture intent are skipped; the null check keeps the unboxing from
            // throwing.
            if (intent != null && intent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                stills.add(request);
            }
        }
        return stills;
    }

    /** The last request sent to the camera. */
    static CaptureRequest lastRequest(String cameraId) {
        List<CaptureRequest> requests = CameraHardware.requests(cameraId);
        // Throws when no request has been recorded for that camera yet.
        return requests.get(requests.size() - 1);
    }

    /** The text the shown view with the id of that name shows. */
    static String text(CameraAppRule host, String idName) {
        return ((TextView) host.view(idName)).getText().toString();
    }
}
