/*
 * Helper steps for the photo and pro mode tests, built around one CameraAppRule. The helpers read
 * the running mode and search the shown view tree by content description or for a numeric text.
 * They read the back camera's request history newest first to find the last still capture or the
 * last value of a setting. They also check that a picture landed in the app's storage folder and
 * in the newest media-store row.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.hardware.camera2.CaptureRequest;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.storageservice.StorageUtil;

import java.io.File;
import java.util.List;

/** The steps the photo mode tests share: choosing a mode, reading the still capture, checking the save. */
final class PhotoModeSteps {
    /**
     * The rule the owning test declares; each step reads the app, views and camera requests
     * through it.
     */
    private final CameraAppRule host;

    PhotoModeSteps(CameraAppRule host) {
        this.host = host;
    }

    /** The class name of the mode that runs. */
    String currentMode() {
        return host.currentMode().modeName;
    }

    /** Taps the shown view that the content description (or its string resource) names and runs the app a while. */
    void tapDescribed(String description) throws InterruptedException {
        host.tap(host.viewByDescription(description));
        // The 1500 ms run after the tap gives a mode change time to settle before the caller reads
        // the current mode.
        host.idle(1500);
    }

    /** Whether a shown view has the content description (or the one of that string resource). */
    boolean isDescribedShown(String description) {
        String wanted = host.text(description);
        // Resolves the description through the host's string lookup first, then searches the whole
        // window from the decor view down.
        return findDescribed(host.activity().getWindow().getDecorView(), wanted);
    }

    private static boolean findDescribed(View view, String wanted) {
        // A hidden view ends that branch, since none of its children can be shown either.
        if (!view.isShown()) {
            return false;
        }
        // contentEquals compares the characters of the description; views without a description
        // are skipped by the null check.
        if (view.getContentDescription() != null && wanted.contentEquals(view.getContentDescription())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (findDescribed(((ViewGroup) view).getChildAt(i), wanted)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until the mode of that class name runs. */
    void waitForMode(String modeName) throws InterruptedException {
        // currentMode() reads modeName from host.currentMode(), so the null check keeps a mode
        // switch in progress from throwing while the wait polls.
        host.waitUntil(modeName, 15000, () -> host.currentMode() != null && modeName.equals(currentMode()));
    }

    /** The last still capture request the app sent to the back camera. */
    CaptureRequest lastStillCapture() {
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.BACK);
        // Walks the request list from its end, so the newest still capture wins over older ones.
        for (int i = requests.size() - 1; i >= 0; i--) {
            Integer intent = requests.get(i).get(CaptureRequest.CONTROL_CAPTURE_INTENT);
            // Requests without a capture intent give null and are skipped; otherwise the Integer
            // is unboxed and compared with the still-capture constant.
            if (intent != null && intent == CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE) {
                return requests.get(i);
            }
        }
        // Fails the test when the back camera never received a still capture.
        throw new AssertionError("no still capture request");
    }

    /** The value of the setting in the last request to the back camera that has it. */
    <T> T lastRequestValue(CaptureRequest.Key<T> key) {
        List<CaptureRequest> requests = CameraHardware.requests(CameraHardware.BACK);
        for (int i = requests.size() - 1; i >= 0; i--) {
            // Skips requests that lack the key, so a later preview request without the setting
            // does not hide an earlier value.
            T value = requests.get(i).get(key);
            if (value != null) {
                return value;
            }
        }
        throw new AssertionError("no request with " + key.getName());
    }

    /** The picture lies under the app's storage path and the media store's newest row tells it. */
    void assertSaved(File picture) {
        // The picture's folder must be the app's internal camera storage path, not just any
        // folder.
        assertEquals(new File(StorageUtil.getCameraInternalStoragePath(host.activity())), picture.getParentFile());
        List<ContentValues> rows = host.mediaRows();
        // The media rows run oldest first, so the picture just taken should be the last row.
        ContentValues row = rows.get(rows.size() - 1);
        assertEquals(picture.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(picture.length() > 0);
    }

    /** The text of the shown text view with a number under the view of that id name, or null. */
    String numberShownIn(String idName) {
        // Returns null at once when the container itself is not shown.
        if (!host.isShown(idName)) {
            return null;
        }
        return findNumber(host.view(idName));
    }

    private static String findNumber(View view) {
        if (!view.isShown()) {
            return null;
        }
        // matches needs the whole text to be digits, so "5" is found, while "5x" and an empty text
        // are not.
        if (view instanceof TextView && ((TextView) view).getText().toString().matches("\\d+")) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = findNumber(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The mode indicator of that id name shows the mode's title (in capitals). */
    void assertIndicator(String idName, String title) {
        TextView indicator = (TextView) host.view(idName);
        // Compared ignoring case, since the indicator shows the title in capitals.
        assertTrue(host.text(title).equalsIgnoreCase(indicator.getText().toString()));
    }
}
