/*
 * Binds the local service the way the camera does, through its LocalBinder. It checks that
 * notifyCameraPause sends the connected watch a message on information_from_phone whose DataMap
 * carries camera_state exit. The watch node collects what it receives in a list. The test waits
 * for the first entry before destroying the service and removing the node.
 */
package com.huawei.camera2.function.hwwearable;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableNetwork;
import com.huawei.camera2.controller.EntryPointSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** The camera binds the local service and tells the connected watch that it closed. */
@RunWith(RobolectricTestRunner.class)
public class EMUIWearLocalServiceTest {
    @Test
    public void boundServiceSendsCameraStateToWatch() {
        List<MessageEvent> watchReceived = new ArrayList<>();
        WearableNetwork.addNode("watch", "Watch", watchReceived::add);
        ServiceController<EMUIWearLocalService> controller = Robolectric.buildService(EMUIWearLocalService.class)
                .create();
        EMUIWearLocalService service = ((EMUIWearLocalService.LocalBinder) controller.get().onBind(new Intent()))
                .getService();
        service.notifyCameraPause();
        // Waits until at least one message arrives; only the first message is checked below.
        EntryPointSteps.waitFor(() -> !watchReceived.isEmpty());
        controller.destroy();
        WearableNetwork.removeNode("watch");

        assertEquals("information_from_phone", watchReceived.get(0).getPath());
        assertEquals("exit", DataMap.fromByteArray(watchReceived.get(0).getData()).getString("camera_state"));
    }
}
