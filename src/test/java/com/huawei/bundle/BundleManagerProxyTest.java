/*
 * Checks that installing a file that is not a bundle fails cleanly. The test registers a local
 * receiver for the install result and writes plain text into the plugins bundle directory. It then
 * sends the same install broadcast the market sends, waits for the reply, and checks the result
 * flag, the file's removal and the toast.
 */
package com.huawei.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BundleManagerProxyTest {
    @Rule
    public final CameraAppRule app = new CameraAppRule();

    @Test
    public void fileThatIsNoBundleIsRefusedAndDeleted() throws Exception {
        app.startMainScreen();
        Context context = RuntimeEnvironment.getApplication();
        // Filled from the receiver. getBooleanExtra defaults to true, so a reply without the extra
        // would also fail the check below.
        List<Boolean> results = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Registered before the install is sent, so the reply cannot arrive unheard.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                results.add(intent.getBooleanExtra("result", true));
            }
        }, new IntentFilter("com.huawei.action_PLUGIN_INSTALL_RESULT"));
        File file = new File(BundleUtil.getBundlePath(context, "plugins"), "broken.apk");
        Files.write(file.toPath(), "no bundle".getBytes(StandardCharsets.UTF_8));
        // What the plugin market sends once a download has passed its digest check.
        broadcasts.sendBroadcast(new Intent("com.huawei.action_MODE_PLUGIN_INSTALL")
                .putExtra("modePluginFilePath", file.getPath()).putExtra("modeName", "broken"));
        // Polls for up to 10000 ms, that is ten seconds, until the first reply arrives.
        app.waitUntil("the install result", 10000, () -> !results.isEmpty());
        assertFalse(results.get(0));
        // The refused file must also be gone from the plugins directory.
        assertFalse(file.exists());
        assertEquals("Failed to install the mode", ShadowToast.getTextOfLatestToast());
    }
}
