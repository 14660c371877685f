/*
 * Performs a long press on the shutter by hand, sending raw down and up touch events at its centre
 * so the press lasts as long as the test wants. While the finger is down, the mode must become the
 * burst mode and the count in the indicator bar must reach 5. After the up event the test delivers
 * one more frame on the capture reader's own executor and waits for photo mode to return. It then
 * checks that the new rows equal the final count, carry names from _BURST001 onward in the camera
 * folder, and that the first row is a cover that decodes upright.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ImageReader;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Burst: a long press on the shutter of photo mode runs the burst mode for as long as the finger
 * stays; the count of pictures taken shows over the preview and the series is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class BurstModeTest {
    /**
     * Shared bound for every wait and for the future of the frame in flight.
     */
    private static final long TIMEOUT_MS = 15000;

    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final PhotoModeSteps steps = new PhotoModeSteps(host);

    @Test
    public void longPressSavesTheSeriesItCounts() throws Exception {
        host.startMainScreen();
        host.switchMode("capture_mode_photo");
        int rowsBefore = host.mediaRows().size();

        View shutter = host.view("shutter_button");
        int[] location = new int[2];
        shutter.getLocationInWindow(location);
        // Centre of the shutter in window coordinates, which is what the activity's touch dispatch
        // takes.
        float x = location[0] + shutter.getWidth() / 2f;
        float y = location[1] + shutter.getHeight() / 2f;
        // The down time is kept so the later up event belongs to the same gesture.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        steps.waitForMode("com.huawei.camera2.mode.burst.BurstMode");
        // Held until at least 5 pictures are counted, so the series has several names to check.
        host.waitUntil("a count of 5", TIMEOUT_MS, () -> countShown() >= 5);
        // The camera shoots in its burst snapshot mode.
        assertEquals(1, (byte) steps.lastRequestValue(CaptureRequestEx.HUAWEI_BURST_SNAPSHOT_MODE));
        // The count view is found now, while it shows a number, because after the release it keeps
        // the last count and is read again.
        TextView countView = (TextView) CameraAppRule.findShown(host.view("indicator_bar"),
                view -> view instanceof TextView && ((TextView) view).getText().toString().matches("\\d+"));
        touch(down, MotionEvent.ACTION_UP, x, y);
        // A frame still in flight after the stop, as a phone's camera delivers it to the burst flow
        // on the reader's own thread; what the flow throws there fails the test.
        ImageReader reader = ReflectionHelpers.<CameraService>getField(
                ((CameraActivity) host.activity()).getCurrentCameraModule(), "cameraService").getCaptureImageReader();
        // The reader's private listener and executor are reached by reflection, so the frame is
        // delivered off the test thread on the reader's executor.
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
        FutureTask<Void> frame = new FutureTask<>(() -> listener.onImageAvailable(reader), null);
        ReflectionHelpers.<Executor>getField(reader, "mListenerExecutor").execute(frame);
        // Waiting on the future rethrows whatever the listener threw, which fails the test; it
        // also bounds the wait for that frame by TIMEOUT_MS.
        frame.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        // The count settles on the last picture of the series (its view keeps it), then the photo
        // mode comes back and the series is saved.
        steps.waitForMode("com.huawei.camera2.mode.photo.PhotoMode");
        // Waits until the saved rows reach the count shown, which the view reads anew on each
        // check until the series settles.
        host.waitUntil("the series saved", TIMEOUT_MS,
                () -> host.mediaRows().size() - rowsBefore >= Integer.parseInt(countView.getText().toString()));
        // After a 500 ms pause the count is read again and must equal the new rows exactly, so
        // extra saves fail the test.
        host.idle(500);
        int count = Integer.parseInt(countView.getText().toString());
        List<ContentValues> rows = host.mediaRows();
        assertEquals(count, rows.size() - rowsBefore);
        File folder = new File(StorageUtil.getCameraInternalStoragePath(host.activity()));
        for (int i = rowsBefore; i < rows.size(); i++) {
            String name = rows.get(i).getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            // Names carry a 1-based three-digit index; e.g. the third row after rowsBefore must
            // contain _BURST003.
            assertTrue(name, name.contains("_BURST" + String.format("%03d", i - rowsBefore + 1)));
            File picture = new File(rows.get(i).getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(folder, picture.getParentFile());
            // The row's SIZE must equal the bytes on disk, so each file is complete.
            assertEquals((long) rows.get(i).getAsLong(MediaStore.MediaColumns.SIZE), picture.length());
        }
        // The first picture of the series is its cover.
        ContentValues cover = rows.get(rowsBefore);
        assertTrue(cover.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith("_COVER.jpg"));
        // It shows upright as its row says (size, no turn): sky at the top.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at one eighth per side; e.g. a width of 4000 becomes 500, which is why the row's
        // sizes are divided by 8 below.
        options.inSampleSize = 8;
        Bitmap picture = BitmapFactory.decodeFile(cover.getAsString(MediaStore.MediaColumns.DATA), options);
        assertEquals(cover.getAsInteger(MediaStore.MediaColumns.WIDTH) / 8, picture.getWidth());
        assertEquals(cover.getAsInteger(MediaStore.MediaColumns.HEIGHT) / 8, picture.getHeight());
        // An orientation of 0 means no turn is applied when the picture is shown, so the sky must
        // already be at the top of the decoded pixels.
        assertEquals(0, (int) cover.getAsInteger(MediaStore.MediaColumns.ORIENTATION));
        int top = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 8);
        assertTrue("sky on top", Color.blue(top) > 200 && Color.blue(top) > Color.green(top));
    }

    /** The count the indicator bar shows, or 0 while it shows none. */
    private int countShown() {
        String count = steps.numberShownIn("indicator_bar");
        // A null from numberShownIn, while the bar shows no number, counts as 0.
        return count == null ? 0 : Integer.parseInt(count);
    }

    private void touch(long downTime, int action, float x, float y) {
        // Both events share downTime while the event time is the current uptime; the last argument
        // is a meta state of 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        host.activity().dispatchTouchEvent(event);
        event.recycle();
    }
}
