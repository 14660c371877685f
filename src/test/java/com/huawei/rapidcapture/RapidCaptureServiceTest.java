/*
 * Drives RapidCaptureService with "command" extras through a ServiceController and checks what
 * follows: started activities, JPEG files in DCIM/Camera, and the service stopping itself.
 * tearDown resets the static Util flags so they do not leak into the next test in the same JVM.
 * The place-holder activity is also tested on its own, for its lock-screen flag and for finishing
 * on screen off.
 */
package com.huawei.rapidcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.controller.EntryPointSteps;
import com.huawei.camera2.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Rapid capture as the system drives it: commands to RapidCaptureService, a snapshot saved by RapidStorage. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RapidCaptureServiceTest {
    // The phone: its display makes the overlay's preview surface once the window is shown.
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final Application context = RuntimeEnvironment.getApplication();
    private File cameraFolder;
    private ServiceController<RapidCaptureService> service;

    @Before
    public void setUp() {
        cameraFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // create runs once per test, and every command then goes to this same service instance.
        service = Robolectric.buildService(RapidCaptureService.class).create();
    }

    /** The camera app's part: a started camera takes the rapid-start flags back. */
    @After
    public void tearDown() {
        Util.setStartingFromRapid(false);
        Util.setStartFromGlobal(false);
        Util.setCameraShow(false);
    }

    private void command(String command) {
        service.withIntent(new Intent().setClassName(context, RapidCaptureService.class.getName())
                .putExtra("command", command)).startCommand(0, 1);
        EntryPointSteps.idle();
    }

    private boolean snapshotsSaved(int count) {
        String[] names = cameraFolder.list();
        // True only when the folder holds exactly count entries and the last listed name ends in
        // .jpg. File.list gives no fixed order, so with count 2 this checks whichever name happens
        // to come last.
        return names != null && names.length == count && names[count - 1].endsWith(".jpg");
    }

    @Test
    public void globalCommandTakesSnapshotAndOpensCamera() throws Exception {
        command("global");
        // The place holder is the first activity started, before any snapshot is saved.
        Intent placeHolder = shadowOf(context).getNextStartedActivity();
        assertEquals(RapidPlaceHolderActivity.class.getName(), placeHolder.getComponent().getClassName());
        host.waitUntil("the snapshot saved", 15000, () -> snapshotsSaved(1));
        // The camera intent is only looked for after the snapshot has been saved.
        EntryPointSteps.waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
        Intent camera = shadowOf(context).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
        assertEquals("com.huawei.camera", camera.getComponent().getClassName());
        // The camera app's part once it shows; rapid capture then goes back to idle and stops.
        Util.setCameraShow(true);
        EntryPointSteps.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void wakeupThenStartWithScreenOffSavesSnapshotAndStops() throws Exception {
        // With the screen reported off, wakeup followed by start must save exactly one snapshot
        // and then stop the service.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
        command("wakeup");
        command("start");
        host.waitUntil("the snapshot saved", 15000, () -> snapshotsSaved(1));
        EntryPointSteps.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        // Once more, as the system starts the stopped service again: a second snapshot.
        Bundle start = new Bundle();
        start.putString("command", "start");
        // The second start goes through CameraAppRule as a system start of the stopped service,
        // not through the controller whose instance has already stopped itself.
        host.start("service:" + RapidCaptureService.class.getName(), start);
        host.waitUntil("the second snapshot saved", 15000, () -> snapshotsSaved(2));
    }

    @Test
    public void startWithoutCommandIsIgnored() {
        service.withIntent(new Intent().setClassName(context, RapidCaptureService.class.getName())
                .putExtra("source", "flip")).startCommand(0, 1);
        EntryPointSteps.idle();
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void placeHolderShowsOverLockScreenUntilScreenOff() {
        ActivityController<RapidPlaceHolderActivity> placeHolder = Robolectric.buildActivity(
                RapidPlaceHolderActivity.class).setup();
        assertNotNull(RapidPlaceHolderActivity.getActivity());
        // FLAG_SHOW_WHEN_LOCKED lets the place holder show above the lock screen.
        assertTrue((placeHolder.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // A screen-off broadcast alone must finish the place holder.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        EntryPointSteps.idle();
        assertTrue(placeHolder.get().isFinishing());
    }
}
