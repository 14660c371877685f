package com.huawei.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import com.huawei.android.quickaction.QuickAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The launcher asks the quick-action service for the camera's quick actions and fires one. */
@RunWith(RobolectricTestRunner.class)
public class ForceTouchQuickActionServiceTest {
    @Test
    public void quickActionsOpenCameraInTheirModes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        ComponentName camera = new ComponentName(context, CameraActivity.class);
        ForceTouchQuickActionService service = Robolectric.buildService(ForceTouchQuickActionService.class)
                .create().get();
        List<QuickAction> actions = service.onGetQuickActions(camera);
        assertEquals(4, actions.size());

        // The launcher fires the first action, the selfie one.
        PendingIntent selfie = PendingIntent.getActivity(context, 0, new Intent().setComponent(camera),
                PendingIntent.FLAG_NO_CREATE);
        selfie.send();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(camera, started.getComponent());
        assertEquals("force_touch_tag", started.getStringExtra("force_touch_tag"));
        assertEquals("1", started.getStringExtra("cameraId"));
        assertEquals("com.huawei.camera2.mode.beauty.BeautyMode", started.getStringExtra("mode"));
    }
}
