/*
 * Checks the camera's quick-action service from the launcher's side. The service builds four
 * actions for the camera component, and firing the first one starts the camera with extras that
 * name a camera id and a mode. The second test runs through the host rule: it starts the main
 * screen, moves the main looper's clock forward and fires a quick action. It then waits for the
 * new main screen and checks that no dialog comes up over the new camera once the old camera's
 * count-down would have ended.
 */
package com.huawei.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.huawei.android.quickaction.QuickAction;
import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/**
 * The launcher asks the quick-action service for the camera's quick actions and fires one; the
 * camera it opens replaces the one running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ForceTouchQuickActionServiceTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();

    @Test
    public void quickActionsOpenCameraInTheirModes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ComponentName camera = new ComponentName(context, CameraActivity.class);
        // create() runs onCreate on a service built outside the host rule, so onGetQuickActions is
        // called on it directly.
        ForceTouchQuickActionService service = Robolectric.buildService(ForceTouchQuickActionService.class)
                .create().get();
        List<QuickAction> actions = service.onGetQuickActions(camera);
        assertEquals(4, actions.size());

        // The launcher fires the first action, the selfie one.
        PendingIntent selfie = PendingIntent.getActivity(context, 0, new Intent().setComponent(camera),
                PendingIntent.FLAG_NO_CREATE);
        selfie.send();
        // send() only records the start in the application's shadow; getNextStartedActivity hands
        // back that recorded intent.
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(camera, started.getComponent());
        assertEquals("force_touch_tag", started.getStringExtra("force_touch_tag"));
        assertEquals("1", started.getStringExtra("cameraId"));
        assertEquals("com.huawei.camera2.mode.beauty.BeautyMode", started.getStringExtra("mode"));
    }

    @Test
    public void quickActionReplacesTheRunningCamera() throws Exception {
        // startMainScreen returns once the guide is passed and a camera streams, so the 40 s below
        // run on a settled main screen.
        Activity replaced = host.startMainScreen();
        // 40 s untouched: the camera's power-saving count-down has at most 20 s left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));

        // The launcher fires the video action: its start clears the camera's task.
        host.startQuickAction(2);
        host.waitForMainScreen();
        assertTrue("the camera it replaced is destroyed", replaced.isDestroyed());
        // The old camera's count-down would end here; the new camera's has about 30 s left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // idle(500) runs the app in real time for half a second and then drains the looper, so a
        // dialog posted when the clock jumped is shown before the check.
        host.idle(500);
        assertNull("no black screen over the new camera 30 s after its start", ShadowDialog.getLatestDialog());
    }
}
