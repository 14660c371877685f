/*
 * Builds a LowTempController over a fresh PlatformServiceManager and forces the low-temperature
 * flag on in Util. It checks that onResume sets status 1 and calls the service callback once with
 * true, and that onPause sets the status to -1.
 */
package com.huawei.camera2.controller;

import static org.junit.Assert.assertEquals;

import com.huawei.camera2.api.platform.service.LowTempService;
import com.huawei.camera2.platform.PlatformServiceManager;
import com.huawei.camera2.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The camera's low-temperature state, as LowTempService tells the flash while the camera runs. */
@RunWith(RobolectricTestRunner.class)
public class LowTempControllerTest {
    @Test
    public void lowTemperatureIsReportedWhileResumed() {
        PlatformServiceManager platformService = new PlatformServiceManager();
        LowTempController controller = new LowTempController(platformService);
        LowTempService service = platformService.getService(LowTempService.class);
        List<Boolean> heard = new ArrayList<>();
        service.addCallback(heard::add);
        // This flag is global, so the finally block resets it and destroys the controller even
        // when an assertion fails.
        Util.setLowTemp(true);
        try {
            controller.onResume();
            assertEquals(1, service.getLowTempStatus());
            assertEquals(Collections.singletonList(true), heard);
            controller.onPause();
            assertEquals(-1, service.getLowTempStatus());
        } finally {
            Util.setLowTemp(false);
            controller.onDestroy();
        }
    }
}
