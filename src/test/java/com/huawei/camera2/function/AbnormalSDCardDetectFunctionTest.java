/*
 * Inserts a simulated SD card and checks that a picture lands in its DCIM/Camera folder. It then
 * broadcasts MEDIA_ABNORMAL_SD and accepts the storage-change dialog with its positive button.
 * Finally it checks that the next picture lands in the camera's internal storage path.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera.host.CameraHardware;
import com.huawei.camera2.storageservice.StorageUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The abnormal SD card watch (abnormalsdcarddetect): while pictures go to the SD card, the
 * system's report of a faulty card asks the user to save to the phone instead; accepted, the next
 * picture goes to the phone's storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class AbnormalSDCardDetectFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    /**
     * Shared dialog and gesture helpers, bound to the same host.
     */
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void faultyCardAsksToSaveToPhone() throws Exception {
        host.startMainScreen();
        File sdCard = CameraHardware.insertSdCard();
        // One second of looper time lets the camera react to the inserted card before the first
        // picture is taken.
        host.idle(1000);
        assertEquals(new File(sdCard, "DCIM/Camera"), host.takePicture().getParentFile());

        // The system reports the card faulty (volume state 23).
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.MEDIA_ABNORMAL_SD")
                .putExtra("android.os.storage.extra.VOLUME_NEW_STATE", 23));
        // dialogAsking returns null until a dialog with that message is shown, so it also serves
        // as the wait condition.
        host.waitUntil("the question", 5000,
                () -> steps.dialogAsking("sdcard_notice_change_storage_position") != null);
        steps.tapDialogButton(steps.dialogAsking("sdcard_notice_change_storage_position"),
                DialogInterface.BUTTON_POSITIVE);

        // Only the parent folders are compared, so the pictures' file names do not matter.
        assertEquals(new File(StorageUtil.getCameraInternalStoragePath(host.activity())),
                host.takePicture().getParentFile());
    }
}
