package com.huawei.camera2.mode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The back panorama on a phone whose camera has image post-processing (the panorama modes need
 * it): the guide bar follows the sweep while the engine takes its frames, and the stitched JPEG is
 * saved. The front panorama needs the app's own native stitching library, which the host lacks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PanoramaModesTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void backPanoramaGuidesTheSweepAndSavesTheStitchedPicture() throws Exception {
        ExtraModeSteps.phoneReports(CameraHardware.BACK, CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED, (byte) 1);
        host.startMainScreen();
        host.switchMode("capture_mode_panorama");
        assertEquals("com.huawei.camera2.mode.panorama.back.BackPanoramaMode", host.currentMode().modeName);
        host.waitUntil("the guide bar", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("backpanorama_guide_bar"));
        assertEquals(host.text("hint_when_enter_panorama"), ExtraModeSteps.text(host, "panorama_hint"));

        int rowsBefore = host.mediaRows().size();
        host.tap("shutter_button");
        host.waitUntil("the sweep", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("panorama_hint")
                && host.text("Toast_Panorama_VerticalPoint").equals(ExtraModeSteps.text(host, "panorama_hint")));
        Bitmap before = guideBar();
        host.idle(500);
        assertFalse("the guide bar moves along the sweep", before.sameAs(guideBar()));
        host.waitUntil("the saved panorama", ExtraModeSteps.TIMEOUT_MS, () -> host.mediaRows().size() > rowsBefore);

        ContentValues row = host.mediaRows().get(rowsBefore);
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(row.getAsString(MediaStore.MediaColumns.DATA), bounds);
        // The frames the engine took, side by side.
        assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth >= 4 * bounds.outHeight);
        host.waitUntil("the panorama ready again", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("panorama_hint")
                && host.text("hint_when_enter_panorama").equals(ExtraModeSteps.text(host, "panorama_hint")));
    }

    /** What the guide bar shows now. */
    private Bitmap guideBar() {
        ImageView image = (ImageView) host.view("panorama_guide_image_view");
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return shown.copy(Bitmap.Config.ARGB_8888, false);
    }
}
