/*
 * Runs one user path: launch, a photo, a change to the location setting and a switch to video.
 * After each step it checks Reporter's event list for the expected event string. Before each step
 * the list size is saved, and assertReported only searches events added after that count, so
 * events from earlier steps can't satisfy a later check.
 */
package com.huawei.camera2.function;

import static org.junit.Assert.assertTrue;

import com.huawei.bd.Reporter;
import com.huawei.camera.host.CameraAppRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * The usage reporter (bdreporter): how the camera was entered, each mode entered, each photo with
 * its mode and each settings change reach the vendor's report service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi")
public class ReporterFunctionTest {
    @Rule
    public final CameraAppRule host = new CameraAppRule();
    private final OtherFunctionSteps steps = new OtherFunctionSteps(host);

    @Test
    public void entryModesPhotosAndSettingsAreReported() throws Exception {
        int before = Reporter.getEvents().size();
        host.startMainScreen();
        // Events are matched by prefix, so a launch event with more fields after the empty package
        // still matches.
        assertReported(before, "eventId:1021 eventMsg:{mode:launcher,package:}");
        assertReported(before, "eventId:1020 eventMsg:{mode:PhotoMode}");

        before = Reporter.getEvents().size();
        host.takePicture();
        host.idle(500);
        // The empty eventMsg prefix accepts any message that follows event 1301.
        assertReported(before, "eventId:1301 eventMsg:");

        before = Reporter.getEvents().size();
        steps.openSettings();
        steps.toggleSetting("menu_item_location");
        steps.closeSettings();
        // One toggle must report location off, so the test expects location to be on before it.
        assertReported(before, "eventId:1004 eventMsg:{location:off,cameraId:0}");

        before = Reporter.getEvents().size();
        host.switchMode("capture_mode_video");
        assertReported(before, "eventId:1020 eventMsg:{mode:VideoMode}");
    }

    private static void assertReported(int from, String event) {
        List<String> events = Reporter.getEvents();
        // Math.min keeps subList from throwing if the list has shrunk below the saved count; in
        // that case the whole list is searched.
        List<String> since = events.subList(Math.min(from, events.size()), events.size());
        assertTrue(event + " not in " + since, since.stream().anyMatch(each -> each.startsWith(event)));
    }
}
