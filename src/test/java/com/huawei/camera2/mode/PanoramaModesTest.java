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
import com.huawei.camera.host.ShadowHardwareFrontPanoramaBeauty;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaParameter;
import com.huawei.camera2.mode.panorama.ui.front.AnimationInfo;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The back and front panoramas on a phone whose cameras have image post-processing (the panorama
 * modes need it): the guide bar follows the sweep while the engine takes its frames, and the
 * stitched JPEG is saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class PanoramaModesTest {
    private static final String FRONT_PANORAMA = "com.huawei.camera2.mode.panorama.front.FrontPanoramaMode";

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
        Bitmap before = guideBar("panorama_guide_image_view");
        host.idle(500);
        assertFalse("the guide bar moves along the sweep", before.sameAs(guideBar("panorama_guide_image_view")));
        host.waitUntil("the saved panorama", ExtraModeSteps.TIMEOUT_MS, () -> host.mediaRows().size() > rowsBefore);

        BitmapFactory.Options bounds = savedJpeg(rowsBefore);
        // The frames the engine took, side by side.
        assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth >= 4 * bounds.outHeight);
        host.waitUntil("the panorama ready again", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("panorama_hint")
                && host.text("hint_when_enter_panorama").equals(ExtraModeSteps.text(host, "panorama_hint")));
    }

    @Test
    public void frontPanoramaGuidesThreeSelfiesAndSavesTheStitchedPicture() throws Exception {
        ExtraModeSteps.phoneReports(CameraHardware.FRONT, CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED, (byte) 1);
        // A person in view, and a phone without the beauty-me library: the panorama's own beauty pass retouches the face.
        CameraHardware.personInView(false);
        ShadowHardwareFrontPanoramaBeauty.beautyMeLibrary(false);
        host.startMainScreen();
        host.switchCamera();
        host.switchMode("GridList_Shotmode_list_Panorama");
        assertEquals(FRONT_PANORAMA, host.currentMode().modeName);
        host.waitUntil("the help", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("front_panorama_tips_button"));
        host.tap("front_panorama_tips_button");
        host.waitUntil("the guide bar", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("front_panorama_hint")
                && host.text("Toast_FrontCameraPanorama_FirstPhotoTakenPrompt")
                        .equals(ExtraModeSteps.text(host, "front_panorama_hint")));

        int rowsBefore = host.mediaRows().size();
        host.tap("shutter_button");
        host.waitUntil("the turn to the left", ExtraModeSteps.TIMEOUT_MS, () -> host.text(
                "Toast_FrontCameraPanorama_SecondPhotoTakenPrompt").equals(ExtraModeSteps.text(host, "front_panorama_hint")));
        Bitmap before = guideBar("imageFrontPanoramaPreview");
        host.idle(100);
        assertFalse("the frame moves along the guide bar", before.sameAs(guideBar("imageFrontPanoramaPreview")));
        host.waitUntil("the saved panorama", ExtraModeSteps.TIMEOUT_MS, () -> host.mediaRows().size() > rowsBefore);

        BitmapFactory.Options bounds = savedJpeg(rowsBefore);
        // The three selfies side by side, each upright (taller than wide).
        assertTrue(bounds.outWidth + "x" + bounds.outHeight,
                bounds.outWidth > bounds.outHeight && bounds.outWidth < 3 * bounds.outHeight);
        // The face in the middle of the centre selfie is brighter than the same place of the left one.
        Bitmap saved = BitmapFactory.decodeFile(host.mediaRows().get(rowsBefore).getAsString(MediaStore.MediaColumns.DATA));
        int w = saved.getWidth();
        int h = saved.getHeight();
        // Upright: the sky above, the ground below.
        assertTrue(luma(saved, w / 6, h / 8, h / 20) > luma(saved, w / 6, h * 7 / 8, h / 20) + 40);
        float face = luma(saved, w / 2, h / 2, h / 10);
        float side = luma(saved, w / 6, h / 2, h / 10);
        assertTrue(face + " vs " + side, face > side + 4);
        host.waitUntil("the panorama ready again", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("front_panorama_hint")
                && host.text("Toast_FrontCameraPanorama_FirstPhotoTakenPrompt")
                        .equals(ExtraModeSteps.text(host, "front_panorama_hint")));
        backToTheBackCamera();
        ShadowHardwareFrontPanoramaBeauty.beautyMeLibrary(true);
    }

    @Test
    public void frontPanoramaArrowShowsInPortraitAfterOneAskedInLandscape() throws Exception {
        ExtraModeSteps.phoneReports(CameraHardware.FRONT, CameraCharacteristicsEx.HUAWEI_POST_PROCESS_SUPPORTED, (byte) 1);
        host.startMainScreen();
        host.switchCamera();
        host.switchMode("GridList_Shotmode_list_Panorama");
        host.waitUntil("the help", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("front_panorama_tips_button"));
        host.tap("front_panorama_tips_button");
        host.waitUntil("the guide bar", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("frontpanorama_guide_bar"));
        IPanoramaModeContext panorama = ReflectionHelpers.getField(host.view("frontpanorama_guide_bar"), "mContext");
        FrontPanoramaParameter parameter = panorama.getFrontPanoramaParameter();
        parameter.setAnimationInfo(new AnimationInfo(true, 2));
        // An arrow asked for and dropped while the phone is turned to landscape.
        CameraHardware.tilt(90f);
        host.waitUntil("landscape", ExtraModeSteps.TIMEOUT_MS, () -> panorama.getOrientation() == 90);
        parameter.setNeedShowAnimation(true);
        host.idle(200);
        parameter.setNeedShowAnimation(false);
        CameraHardware.tilt(0f);
        host.waitUntil("portrait", ExtraModeSteps.TIMEOUT_MS, () -> panorama.getOrientation() == 0);
        // The display draws its frames in step with the clock, so the arrow's animation lasts its time.
        ShadowChoreographer.setPaused(true);
        parameter.setNeedShowAnimation(true);
        host.waitUntil("the arrow", ExtraModeSteps.TIMEOUT_MS, () -> host.isShown("imageLeft"));
        host.waitUntil("the arrow's end", ExtraModeSteps.TIMEOUT_MS, () -> !host.isShown("imageLeft"));
        ShadowChoreographer.setPaused(false);
        backToTheBackCamera();
    }

    /** The app starts again on the camera it last used: the back camera for the next test. */
    private void backToTheBackCamera() throws Exception {
        host.tap("mode_close_button");
        host.waitUntil("the front camera's first mode", ExtraModeSteps.TIMEOUT_MS,
                () -> !FRONT_PANORAMA.equals(host.currentMode().modeName));
        host.switchCamera();
    }

    /** What the guide bar's image view of that id shows now. */
    private Bitmap guideBar(String imageViewId) {
        ImageView image = (ImageView) host.view(imageViewId);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        return shown.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** The mean luma of the square of that half side around (x, y). */
    private static float luma(Bitmap bitmap, int x, int y, int half) {
        long sum = 0;
        for (int j = y - half; j < y + half; j++) {
            for (int i = x - half; i < x + half; i++) {
                int c = bitmap.getPixel(i, j);
                sum += (299 * ((c >> 16) & 0xff) + 587 * ((c >> 8) & 0xff) + 114 * (c & 0xff)) / 1000;
            }
        }
        return sum / (4f * half * half);
    }

    /** The size of the JPEG the app saved in the media row at that place. */
    private BitmapFactory.Options savedJpeg(int rowIndex) {
        ContentValues row = host.mediaRows().get(rowIndex);
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(row.getAsString(MediaStore.MediaColumns.DATA), bounds);
        return bounds;
    }
}
