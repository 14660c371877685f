/*
 * Checks the watermark mode end to end. A simulated GPS fix is fed to the location manager before
 * the mode starts, so the location watermark can fill in. The test waits for the time watermark
 * and the library button, picks the location watermark from the library page and drags it. It then
 * takes a picture. The watermark's screen rectangle, mapped from preview to photo pixels, must
 * contain the white text found in the photo, which must span more than half of it. Views are found
 * by walking only the shown view tree.
 */
package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.function.watermark.wm.CameraWMLocalLibPager;
import com.huawei.camera2.function.watermark.wm.CameraWMShowWMLocalLibButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.function.Predicate;

/**
 * The watermark mode with its function: the time watermark shows on the preview, the library
 * page picks the location watermark, which the phone's GPS fix fills, the user drags it, and the
 * saved photo carries it drawn where it was left.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class WaterMarkModeTest {
    /**
     * The text the location watermark shows for the simulated fix's coordinates.
     */
    private static final String PLACE = "48.8584, 2.2945";

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void pickedWatermarkMovedOnPreviewIsDrawnThereInSavedPhoto() throws Exception {
        host.startMainScreen();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's location manager shadow delivers this fix to the app's location listeners.
        shadowOf((LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        host.switchMode("water_mark_attention_dialog_title");
        host.waitUntil("the time watermark and the library button", 15000,
                () -> find(v -> String.valueOf(v.getContentDescription()).matches("\\d\\d:\\d\\d")) != null
                        && find(v -> v instanceof CameraWMShowWMLocalLibButton) != null);
        host.tap(find(v -> v instanceof CameraWMShowWMLocalLibButton));
        host.idle(500);
        assertNotNull(find(v -> v instanceof CameraWMLocalLibPager));
        // The library page's "Location" tab is found by its text, then the location watermark by
        // its description.
        host.tap(find(v -> v instanceof TextView && "Location".contentEquals(((TextView) v).getText())));
        host.idle(300);
        host.tap(host.viewByDescription("location"));
        host.waitUntil("the location watermark filled from the GPS fix", 15000,
                () -> find(v -> PLACE.contentEquals(String.valueOf(v.getContentDescription()))) != null);
        host.idle(300);

        View watermark = (View) host.viewByDescription(PLACE).getParent();
        Rect before = screenRect(watermark);
        // Drags from the watermark's center by 150 px right and 500 px up.
        drag(before.centerX(), before.centerY(), 150, -500);
        host.idle(300);
        Rect moved = screenRect(watermark);
        // The watermark must follow the finger exactly, with no snapping or clamping for this
        // move.
        assertEquals(before.left + 150, moved.left);
        assertEquals(before.top - 500, moved.top);

        Bitmap photo = BitmapFactory.decodeFile(host.takePicture().getPath());
        Rect preview = screenRect(host.view("preview"));
        // Preview-to-photo scale from the widths. The height check within 2 px requires both to
        // share one aspect ratio.
        float scale = (float) photo.getWidth() / preview.width();
        assertEquals(preview.height() * scale, photo.getHeight(), 2);
        // Maps the moved screen rectangle into photo pixels. With a preview 1080 px wide at left
        // 0, a 3240 px photo gives scale 3, so a left edge at 100 maps to 300.
        Rect expected = new Rect(Math.round((moved.left - preview.left) * scale),
                Math.round((moved.top - preview.top) * scale), Math.round((moved.right - preview.left) * scale),
                Math.round((moved.bottom - preview.top) * scale));
        Rect text = whitePixels(photo);
        assertTrue("watermark text " + text + " inside " + expected, expected.contains(text));
        // The text must fill more than half the expected width. A stray white speck inside the box
        // is not enough.
        assertTrue("watermark text " + text + " spans " + expected, text.width() > expected.width() / 2);
    }

    /** The bounds of the white pixels (the watermark's text: the scene has none). */
    private static Rect whitePixels(Bitmap photo) {
        Rect bounds = null;
        for (int y = 0; y < photo.getHeight(); y++) {
            for (int x = 0; x < photo.getWidth(); x++) {
                int pixel = photo.getPixel(x, y);
                // All three channels above 230 count as white.
                if (Color.red(pixel) > 230 && Color.green(pixel) > 230 && Color.blue(pixel) > 230) {
                    if (bounds == null) {
                        bounds = new Rect(x, y, x + 1, y + 1);
                    } else {
                        // Grows the bounds to take in this pixel.
                        bounds.union(x, y);
                    }
                }
            }
        }
        // A photo with no white pixel fails here instead of returning null.
        assertNotNull("no watermark in the photo", bounds);
        return bounds;
    }

    private static Rect screenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // The view's on-screen position plus its size, in the same coordinates touch events use.
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    /** A finger put down, moved in steps and lifted, through the window. */
    private void drag(float x, float y, float dx, float dy) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Ten moves 20 ms apart, each at i/10 of the way. A drag of -500 in y passes -50, -100 and
        // so on to -500.
        for (int i = 1; i <= 10; i++) {
            host.idle(20);
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void touch(long downTime, int action, float x, float y) {
        // Every event shares the gesture's down time, so the window treats them as one gesture.
        // The meta state is 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        host.activity().dispatchTouchEvent(event);
        // The event is dispatched synchronously, so it is recycled once dispatch returns.
        event.recycle();
    }

    private View find(Predicate<View> wanted) {
        return find(host.activity().getWindow().getDecorView(), wanted);
    }

    private static View find(View view, Predicate<View> wanted) {
        // A view that is not shown is skipped with all its children, so hidden copies are never
        // matched.
        if (!view.isShown()) {
            return null;
        }
        // Depth-first, parent before children, and the first match wins.
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
