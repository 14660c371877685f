/*
 * Tests the colour effect menu of photo mode. The menu opens from the button described as
 * accessibility_select_filters; its items are found by the text of their title resource, and each
 * item's icon bitmap is read as its preview. One test compares the centre pixel of two previews,
 * chooses Old photo, checks the effect key on the preview and still requests, then sets the
 * original back. The other checks that video mode still records and saves an MP4 after the menu
 * was used.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CaptureRequestEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The colour effects in photo mode: the effect button opens the effect menu, whose previews show
 * the camera's small preview through each effect (the live filter libraries' stand-in draws them);
 * the effect chosen there goes to the camera's preview and still requests, and the picture is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class EffectFunctionTest {
    /** The effect value of "Old photo" (zy-laodianying), one of those the camera offers. */
    private static final byte OLD_PHOTO = 5;

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void theChosenEffectGoesToThePreviewAndThePicture() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        openEffectMenu();
        Bitmap original = preview("pref_camera_coloreffect_entry_original");
        Bitmap oldPhoto = preview("pref_camera_coloreffect_entry_laody");
        int x = original.getWidth() / 2;
        int y = original.getHeight() / 2;
        // One centre pixel is enough to show that the Old photo preview differs from the original.
        assertNotEquals(original.getPixel(x, y), oldPhoto.getPixel(x, y));

        chooseEffect("pref_camera_coloreffect_entry_laody");
        // Checked first on the newest preview request that sets the key, then on the still request
        // of the picture taken next.
        assertEquals(OLD_PHOTO, (byte) CoreFunctionSteps.lastValue(CameraHardware.BACK,
                CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE));
        CoreFunctionSteps.takePictureWithVolumeKey(host);
        assertEquals(OLD_PHOTO, (byte) CoreFunctionSteps.lastStillRequest(CameraHardware.BACK)
                .get(CaptureRequestEx.HUAWEI_COLOR_EFFECT_MODE));

        // The app keeps the choice for the next start: the later tests of the run find the original.
        openEffectMenu();
        chooseEffect("pref_camera_coloreffect_entry_original");
    }

    @Test
    public void afterTheEffectMenuVideoModeRecordsAVideo() throws Exception {
        CoreFunctionSteps.startInPhotoMode(host);
        openEffectMenu();
        chooseEffect("pref_camera_coloreffect_entry_original");
        // The menu hid the preview; shown again, it gets the camera's frames, which the mode switch waits for.
        host.switchMode("capture_mode_video");
        // Counts rows before recording, so the new video is the row at index before.
        int before = host.mediaRows().size();
        host.tap("shutter_button");
        // A timer past 00:00 shows the recording has run before the second tap stops it.
        host.waitUntil("the recording timer counting", 15000, () -> host.isShown("record_timer_text_view")
                && !"00:00".equals(((android.widget.TextView) host.view("record_timer_text_view")).getText().toString()));
        host.tap("shutter_button");
        host.waitUntil("the saved video", 15000, () -> host.mediaRows().size() > before);
        // Reads the first new row, at index before, not the last one.
        assertEquals("video/mp4", host.mediaRows().get(before).getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    /** Taps the effect button and waits for the menu's previews of the original and of Old photo. */
    private void openEffectMenu() throws InterruptedException {
        host.tap(host.viewByDescription("accessibility_select_filters"));
        // Both previews must hold bitmaps; preview gives null until the icon shows a
        // BitmapDrawable.
        host.waitUntil("the effect previews", 15000, () -> preview("pref_camera_coloreffect_entry_laody") != null
                && preview("pref_camera_coloreffect_entry_original") != null);
    }

    /** Taps the effect menu's item with that title and waits for the menu to close. */
    private void chooseEffect(String title) throws InterruptedException {
        host.tap(item(title));
        // The hidden effect_view_pager marks the menu as closed.
        host.waitUntil("the effect menu closed", 15000, () -> !host.isShown("effect_view_pager"));
        host.idle(500);
    }

    /** The effect menu's item whose title is the text of that string resource, or null. */
    private View item(String title) {
        // Matched by the effect_item_title id and its text; the item is the title's direct parent,
        // which must also hold the icon that preview looks up.
        View titleView = CameraAppRule.findShown(host.activity().getWindow().getDecorView(),
                view -> view.getId() == com.bumptech.glide.R.id.effect_item_title
                        && host.text(title).contentEquals(((android.widget.TextView) view).getText()));
        return titleView == null ? null : (View) titleView.getParent();
    }

    /** The bitmap the effect menu's item with that title shows, or null while it shows none. */
    private Bitmap preview(String title) {
        View item = item(title);
        if (item == null) {
            return null;
        }
        ImageView icon = item.findViewById(com.bumptech.glide.R.id.effect_item_icon);
        // A hidden icon, or a drawable that is not a BitmapDrawable, gives null, which keeps
        // openEffectMenu waiting.
        Drawable drawable = icon.isShown() ? icon.getDrawable() : null;
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }
}
