/*
 * Seeds the app's preferences with a stored value for one watched back-camera ability, then starts
 * the app. It reads the service starts that Robolectric recorded to find the report sent to the
 * business monitor service. The helper filters the recorded service intents by component class;
 * the test checks the first one's event id and the text in its event map.
 */
package com.huawei.camera2.function.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.camera.host.CameraAppRule;
import com.huawei.camera2.radarservice.CameraBusinessMonitorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The radar function, the camera's fault reporting: the back camera's abilities that the radar
 * watches are kept from the first start; when a later start finds one changed, the fault is
 * reported to the business monitor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class RadarFunctionTest {
    // The camera's event of a wrong ability.
    private static final int CAMERA_ERROR_EVENT = 907012003;
    /**
     * The preference key under which the app keeps the stored value of this ability; the seeded
     * "0" has to differ from what the fake back camera reports now for a report to follow.
     */
    private static final String BIG_APERTURE = "persist_forever|CameraCharacteristics.Key(com.huawei.camera2ex.huawei_big_aperture_supported)";

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    /**
     * The same preferences file the app reads, opened through the Robolectric application.
     */
    private final SharedPreferences preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences("preferences", Context.MODE_PRIVATE);

    @Test
    public void changedCameraAbilityIsReported() throws Exception {
        // An earlier start found the back camera without a big aperture.
        preferences.edit().putString(BIG_APERTURE, "0").commit();
        // The seed is committed synchronously before the start, so the app's check at start
        // already sees it.
        host.startMainScreen();
        // Polls until at least one service start is addressed to the monitor service.
        host.waitUntil("the report of the changed ability", 5000, () -> !monitorEvents().isEmpty());
        // Only the first report is checked; later reports are ignored.
        Intent report = monitorEvents().get(0);
        assertEquals(CAMERA_ERROR_EVENT, report.getIntExtra("event_id", -1));
        // The map is keyed by Short, so the lookup below must use (short) 1; a plain int 1 would
        // box to Integer and miss the entry.
        @SuppressWarnings("unchecked")
        HashMap<Short, Object> event = (HashMap<Short, Object>) report.getSerializableExtra("event_map");
        // String.valueOf turns a missing entry into the text "null", so the assertion fails
        // instead of throwing.
        assertTrue(String.valueOf(event.get((short) 1)).contains("ability error"));
    }

    /** The events the app handed to its business monitor service. */
    private static List<Intent> monitorEvents() {
        List<Intent> events = new ArrayList<>();
        // Walks every service start recorded in the test, in order, and keeps those whose
        // component class is the monitor service.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Intents with no component are skipped before the class name is read, so they can't
            // cause a null dereference.
            if (intent.getComponent() != null
                    && CameraBusinessMonitorService.class.getName().equals(intent.getComponent().getClassName())) {
                events.add(intent);
            }
        }
        return events;
    }
}
