package com.huawei.camera2.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.huawei.camera2.api.platform.service.LowBatteryService;
import com.huawei.camera2.platform.PlatformServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The camera's battery watch: a low battery starts BatteryDetectService, whose answer makes the
 * LowBatteryService report low; a recovered battery reports normal again.
 */
@RunWith(RobolectricTestRunner.class)
public class LowBatteryControllerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private void battery(int level) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        EntryPointSteps.idle();
    }

    @Test
    public void lowBatteryIsDetectedAndRecovered() {
        PlatformServiceManager platformService = new PlatformServiceManager();
        LowBatteryController controller = new LowBatteryController(context, platformService);
        LowBatteryService service = platformService.getService(LowBatteryService.class);
        List<Boolean> heard = new ArrayList<>();
        service.addCallback(heard::add);
        battery(10);
        controller.onResume();
        EntryPointSteps.idle();

        Intent detect = shadowOf(context).getNextStartedService();
        assertEquals(BatteryDetectService.class.getName(), detect.getComponent().getClassName());
        Robolectric.buildIntentService(BatteryDetectService.class, detect).create().handleIntent();
        EntryPointSteps.idle();
        assertEquals(1, service.getLowBatteryStatus());

        battery(50);
        assertEquals(0, service.getLowBatteryStatus());
        assertEquals(Arrays.asList(true, false), heard);
        controller.onPause();
        controller.onDestroy();
    }
}
