package com.huawei.camera.host;

import android.app.Activity;
import android.content.ContentValues;

import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The host launcher: plays the Android system's part for one run of the app under Robolectric
 * (through CameraAppRule). It plugs in the phone, starts the entry point named in the system
 * property host.args (start=ENTRY, the launcher intent by default), runs the app, delivers the
 * user input from host.args, then writes a screenshot and prints what the app shows and what it
 * saved. Not named *Test, so it runs only when asked for:
 * mvn -B test -Dtest=HostLauncher -Dhost.args="tap:shutter_button wait:3000"
 * Steps: tap:ID (a view by its id name), tapdesc:DESCRIPTION (a view by its content description,
 * or the name of the string resource that gives it), guide (taps through the user guide while it
 * shows), switch-camera (the camera switch button), mode:TITLE (a mode from the mode menu, by title
 * or string resource name), key:CODE, back, swipe:left|right|up|down, wait:MS, shot:NAME.
 * The screenshots go to host.out (target/host by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The TextureView shadow shows the camera frames in the screenshots; robolectric.properties names the other shadows.
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi", shadows = ShadowHardwareTextureView.class)
public class HostLauncher {
    private static final long START_WAIT_MS = 3000;

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    private File screenshotDir;
    private int screenshots;

    @Test
    public void run() throws Exception {
        String args = System.getProperty("host.args", "").trim();
        List<String> steps = new ArrayList<>();
        String entry = "launcher";
        for (String arg : args.isEmpty() ? new String[0] : args.split("\\s+")) {
            if (arg.startsWith("start=")) {
                entry = arg.substring("start=".length());
            } else {
                steps.add(arg);
            }
        }
        screenshotDir = new File(System.getProperty("host.out", "target/host"));
        Map<String, Long> filesBefore = host.listFiles();

        host.start(entry);
        host.idle(START_WAIT_MS);
        for (String step : steps) {
            System.out.println("[host] " + step);
            perform(step);
        }
        host.idle(20);
        report(filesBefore);
    }

    /** One input step from the command line. */
    private void perform(String step) throws Exception {
        String[] parts = step.split(":", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "wait":
                host.idle(Long.parseLong(argument));
                break;
            case "tap":
                host.tap(argument);
                break;
            case "tapdesc":
                host.tap(host.viewByDescription(argument));
                break;
            case "guide":
                host.passUserGuide();
                break;
            case "switch-camera":
                host.switchCamera();
                break;
            case "mode":
                host.switchMode(argument);
                break;
            case "key":
                host.key(argument);
                break;
            case "back":
                host.key("BACK");
                break;
            case "swipe":
                host.swipe(argument);
                break;
            case "shot":
                screenshot(argument.isEmpty() ? "step" + (++screenshots) : argument);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step
                        + " (use tap:ID, tapdesc:DESCRIPTION, guide, switch-camera, mode:TITLE, key:CODE, back, swipe:left|right|up|down, wait:MS, shot:NAME)");
        }
        host.idle(300);
    }

    private void screenshot(String name) throws Exception {
        File file = host.screenshot(new File(screenshotDir, name + ".png"));
        if (file != null) {
            System.out.println("[host] screenshot " + file.getAbsolutePath());
        }
    }

    /** What the screen shows, what the camera does and what the app stored. */
    private void report(Map<String, Long> filesBefore) throws Exception {
        if (host.hasActivity()) {
            Activity activity = host.activity();
            System.out.println("[host] activity: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finishing)" : ""));
            ModeConfiguration mode = host.currentMode();
            System.out.println("[host] mode: " + (mode == null ? "none" : host.modeTitle(mode) + " (" + mode.modeName + ")"));
            System.out.println("[host] camera streaming: " + CameraHardware.streamingCameras()
                    + (host.streamingCamera() == null ? "" : " (" + host.streamingCamera() + ")"));
            System.out.println("[host] on screen: " + String.join(", ", host.shownViews()));
            screenshot("screen");
        }
        for (Map.Entry<String, Long> file : host.listFiles().entrySet()) {
            Long before = filesBefore.get(file.getKey());
            if (before == null || !before.equals(file.getValue())) {
                System.out.println("[host] saved file: " + file.getKey() + " (" + file.getValue() + " bytes)");
            }
        }
        for (ContentValues row : host.mediaRows()) {
            System.out.println("[host] media row: " + row);
        }
    }
}
