/*
 * Drives CardCamera the way a caller does: an intent carrying "output_path", a preview surface
 * handed over by hand, and taps on the activity's own buttons. It then checks the result code, the
 * "mode" extra and that the output file decodes. setUp treats a visible flash button as the sign
 * that the preview runs, and tearDown takes the activity through pause, stop and destroy. In
 * single mode one shot finishes the activity; in multiple mode each shot leads to a review page
 * with a running count.
 */
package com.huawei.cardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.controller.EntryPointSteps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The card reader as a caller starts it: an output path in, the card's JPEG there and a "mode" back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardCameraTest {
    private File output;
    private ActivityController<CardCamera> controller;
    private CardCamera activity;

    @Before
    public void setUp() {
        CameraHardware.install();
        output = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cards/card.jpg");
        // Robolectric's StatFs answers from registered stats, so the output folder is given 100000
        // blocks, with 50000 free and 50000 available.
        ShadowStatFs.registerStats(output.getParentFile(), 100000, 50000, 50000);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), CardCamera.class.getName())
                .putExtra("output_path", output.getPath());
        controller = Robolectric.buildActivity(CardCamera.class, intent).create();
        activity = controller.get();
        // The display's part: the preview TextureView gets its SurfaceTexture.
        TextureView preview = activity.findViewById(R.id.camera_preview);
        // This is called by hand because nothing creates the texture under Robolectric; 1080x1440
        // is the size reported to the listener.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1440);
        controller.start().resume().visible();
        // The preview runs once the flash button shows the camera's flash modes.
        EntryPointSteps.waitFor(() -> activity.findViewById(R.id.card_flash_layout).getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Fails the test if the view has no click listener, then runs pending work so the click's
     * effects are in place for the next assertion.
     */
    private void tap(View view) {
        assertTrue(view.performClick());
        EntryPointSteps.idle();
    }

    /**
     * Waits for either outcome of a shot: the activity finishes in single mode, or the review page
     * appears in multiple mode.
     */
    private void shutter() {
        tap(activity.findViewById(R.id.shutter_button));
        EntryPointSteps.waitFor(() -> activity.isFinishing()
                || activity.findViewById(R.id.review_page_multiple).getVisibility() == View.VISIBLE);
    }

    /**
     * Checks the finished capture as a caller sees it: RESULT_OK, the expected mode, and an output
     * file that BitmapFactory decodes to a bitmap wider than zero.
     */
    private void assertResult(String mode) throws IOException {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(mode, shadowOf(activity).getResultIntent().getStringExtra("mode"));
        byte[] jpeg = Files.readAllBytes(output.toPath());
        assertTrue(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth() > 0);
    }

    @Test
    public void singleCardIsSavedAndReturned() throws IOException {
        tap(activity.findViewById(R.id.card_flash_layout));
        assertEquals("on", activity.getParameters().getFlashMode());
        shutter();
        assertResult("single");
    }

    @Test
    public void multipleCardsAreReviewedRetakenAndDone() throws IOException {
        ViewGroup switcher = activity.findViewById(R.id.card_switcher);
        // The switcher's second child selects multiple mode, which the final "multiple" result
        // confirms.
        tap(switcher.getChildAt(1));
        shutter();
        TextView number = activity.findViewById(R.id.select_num);
        assertEquals("1", number.getText().toString());
        tap(activity.findViewById(R.id.btn_retake));
        shutter();
        // A retake replaces the current card instead of adding one, so the count stays at 1.
        assertEquals("1", number.getText().toString());
        tap(activity.findViewById(R.id.btn_next));
        // The output file already exists after Next, before the second card is taken.
        assertTrue(output.isFile());
        shutter();
        assertEquals("2", number.getText().toString());
        tap(activity.findViewById(R.id.btn_done));
        assertResult("multiple");
    }

    @Test
    public void retakenCardIsNotSavedOnBack() {
        ViewGroup switcher = activity.findViewById(R.id.card_switcher);
        tap(switcher.getChildAt(1));
        shutter();
        tap(activity.findViewById(R.id.btn_next));
        // Deleting the file that Next wrote means the final check concerns only what happens to
        // the retaken second card.
        assertTrue(output.delete());
        shutter();
        tap(activity.findViewById(R.id.btn_retake));
        // Going back after a retake must finish the activity without writing the output.
        activity.onBackPressed();
        EntryPointSteps.idle();
        assertTrue(activity.isFinishing());
        assertFalse(output.exists());
    }
}
