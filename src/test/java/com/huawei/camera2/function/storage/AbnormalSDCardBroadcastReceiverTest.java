/*
 * Registers a callback and attaches the controller, sends the abnormal SD card broadcast through
 * the Robolectric application, runs pending work, and counts notifications. The static callback
 * and the attachment are undone in a finally block, so state doesn't leak into other tests.
 */
package com.huawei.camera2.function.storage;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.huawei.camera2.controller.EntryPointSteps;
import com.huawei.camera2.function.abnormalsdcarddetect.AbnormalSDCardBroadcastController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The system's abnormal SD card broadcast reaches the manifest's receiver and the attached camera function. */
@RunWith(RobolectricTestRunner.class)
public class AbnormalSDCardBroadcastReceiverTest {
    @Test
    public void abnormalStateNotifiesAttachedFunction() {
        List<String> notified = new ArrayList<>();
        // Each notification adds one entry, so the list size is the number of notifications
        // received.
        AbnormalSDCardBroadcastController.setAbnormalSDCardNotifyCallback(() -> notified.add("abnormal"));
        // The controller is attached before the broadcast is sent, so the broadcast has an
        // attached function to notify.
        AbnormalSDCardBroadcastController.attach();
        try {
            // Robolectric registers a manifest receiver with its actions only, so the broadcast goes
            // without the file: uri it may carry.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.MEDIA_ABNORMAL_SD")
                    .putExtra("android.os.storage.extra.VOLUME_NEW_STATE", 23));
            // Runs pending work so the receiver and the callback have run before the count is
            // checked.
            EntryPointSteps.idle();
            // Exactly one: a missed notification fails the test, and so does a duplicate.
            assertEquals(1, notified.size());
        } finally {
            // Runs even if the assertion fails, clearing the static callback so that later tests
            // don't call this test's lambda.
            AbnormalSDCardBroadcastController.detach();
            AbnormalSDCardBroadcastController.setAbnormalSDCardNotifyCallback(null);
        }
    }
}
