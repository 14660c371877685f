/*
 * Binds the plugin info service as another app would, wrapping its onBind binder with the AIDL
 * stub's asInterface. It then checks the answers for the makeup mode: the title and description
 * match the app's string resources, the mode is supported and visible, and its version for the
 * given APK name is empty.
 */
package com.huawei.camera.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.bumptech.glide.R;
import com.huawei.camera.host.CameraHardware;
import com.huawei.pluginmarket.IPluginService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The plugin market binds the plugin info service and asks about the modes it offers. */
@RunWith(RobolectricTestRunner.class)
public class PluginInfoManagerServiceTest {
    private static final String MAKEUP = "com.huawei.camera2.mode.makeup.MakeUpMode";

    @Test
    public void boundServiceAnswersPluginInfo() throws Exception {
        // The phone's cameras are plugged in before the service is created, as the host rule's
        // install does.
        CameraHardware.install();
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, PluginInfoManagerService.class);
        // asInterface over a binder from the same process returns the local stub, so the calls
        // below run directly on the service.
        IPluginService plugins = IPluginService.Stub.asInterface(
                Robolectric.buildService(PluginInfoManagerService.class, intent).create().get().onBind(intent));
        assertEquals(context.getString(R.string.capture_mode_makeup), plugins.getPluginTitle(MAKEUP));
        assertEquals(context.getString(R.string.mode_desc_makeup_photo), plugins.getPluginDescription(MAKEUP));
        assertTrue(plugins.isPluginSupported(MAKEUP));
        assertTrue(plugins.isPluginModeVisible(MAKEUP));
        assertEquals("", plugins.getPluginVersion("makeup.apk", MAKEUP));
    }
}
