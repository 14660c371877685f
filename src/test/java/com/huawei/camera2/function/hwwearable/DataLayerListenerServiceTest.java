/*
 * Checks the path from a watch message to the camera screen, in two hops. Given a start message,
 * the listener service starts the local service. Once started, the local service launches this
 * package's still image camera, marked as started from the watch. Destroying the listener then
 * stops the local service. Started services and activities are read in order from the
 * application's shadow queues.
 */
package com.huawei.camera2.function.hwwearable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;

import com.google.android.gms.wearable.WearableNetwork;
import com.huawei.camera2.controller.EntryPointSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The watch asks the phone to start the camera; the listener service has the local service open it. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerListenerServiceTest {
    @Test
    public void startMessageFromWatchOpensCamera() {
        Application context = RuntimeEnvironment.getApplication();
        ServiceController<DataLayerListenerService> listener = Robolectric.buildService(DataLayerListenerService.class)
                .create();
        WearableNetwork.addNode("watch", "Watch", null);
        WearableNetwork.sendMessageFromNode("watch", "start", null);
        EntryPointSteps.idle();
        // The node is removed only after the idle, so the start message has already been
        // delivered.
        WearableNetwork.removeNode("watch");
        Intent localStart = shadowOf(context).getNextStartedService();
        assertEquals(EMUIWearLocalService.class.getName(), localStart.getComponent().getClassName());

        // The local service is built with the intent the listener started it with and started with
        // id 1.
        Robolectric.buildService(EMUIWearLocalService.class, localStart).create().startCommand(0, 1);
        Intent camera = shadowOf(context).getNextStartedActivity();
        // The still image camera action, aimed at this app's own package, is the launch the local
        // service must make.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
        assertEquals(context.getPackageName(), camera.getPackage());
        assertEquals("start_from_watch", camera.getStringExtra("start_from"));

        listener.destroy();
        assertEquals(EMUIWearLocalService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
