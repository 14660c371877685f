/*
 * Drives one scripted run of the camera app and reports on it. run splits host.args into steps and
 * hands each to perform, passing along the extra: steps that directly follow it. The started flag
 * is shared by run, start and the quick-action step, so the launcher entry is started at most once
 * by run itself. phone and its helpers set conditions of the simulated hardware and system. report
 * runs even after a failed step; it compares the storage listing taken before the steps with the
 * one after, to print the files the run saved.
 */
package com.huawei.camera.host;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2ex.CameraCharacteristicsEx;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The host launcher: plays the Android system's part for one run of the app under Robolectric
 * (through CameraAppRule). It plugs in the phone, runs the steps of the system property host.args
 * in order, starting the launcher entry before the first step that needs the app unless a start=
 * step starts another one, then writes a screenshot and prints what the app shows and what it
 * saved. Not named *Test, so it runs only when asked for:
 * mvn -B test -Dtest=HostLauncher -Dhost.args="tap:shutter_button wait:3000"
 * The README's "Start" section lists the steps. A step that fails ends the steps; the report
 * follows. The screenshots go to host.out (target/host by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The TextureView shadow shows the camera frames in the screenshots; robolectric.properties names the other shadows.
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi", shadows = ShadowHardwareTextureView.class)
public class HostLauncher {
    /**
     * Time idled after any start, restart or quick-action, so the app can come up before the next
     * step acts on it.
     */
    private static final long START_WAIT_MS = 3000;
    // Steps that may come before the start: the phone's state and what other apps and the system do.
    private static final List<String> BEFORE_START = Arrays.asList("phone", "grant", "deny", "extra",
            "quick-actions", "call", "open", "insert", "query", "service-restart");
    /**
     * One node id for connecting, removing and messaging, so watch-message reaches the node that
     * watch:on connected.
     */
    private static final String WATCH = "watch";

    @Rule
    public final CameraAppRule host = new CameraAppRule();

    private File screenshotDir;
    /**
     * Counts unnamed shot: steps, giving step1.png, step2.png and so on.
     */
    private int screenshots;
    /**
     * Set by start and by the quick-action step; while it is false, run starts the launcher before
     * the first step that needs the app.
     */
    private boolean started;

    /**
     * The display draws its frames in step with the clock (as TimerCaptureFunctionTest has it), so
     * count-downs and long exposures last their time.
     */
    @Before
    public void displayFollowsTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void run() throws Exception {
        // With no host.args there are no steps; the launcher is then started after the loop and
        // the report still follows.
        String args = System.getProperty("host.args", "").trim();
        // Steps are parted by spaces; a text in single quotes keeps its spaces (taptext:'2 seconds').
        List<String> steps = new ArrayList<>();
        java.util.regex.Matcher token = java.util.regex.Pattern.compile("(?:[^\\s']|'[^']*')+").matcher(args);
        while (token.find()) {
            steps.add(token.group().replace("'", ""));
        }
        screenshotDir = new File(System.getProperty("host.out", "target/host"));
        // Name-to-size listing of the stored files before any step, so report can tell which files
        // the run added or changed.
        Map<String, Long> filesBefore = host.listFiles();
        CameraAppRule.startPluginMarketServer();
        try {
            for (int i = 0; i < steps.size(); i++) {
                String step = steps.get(i);
                // Each extra: step has already been read by extras for the step in front of it, so
                // it is not a step of its own.
                if (step.startsWith("extra:")) {
                    // Taken by the start or broadcast before it.
                    continue;
                }
                // Splits at the first ':' or '=', so "phone:dark" gives phone and "start=camera"
                // gives start.
                String name = step.split("[:=]", 2)[0];
                // start= and quick-action are left out because both start the app themselves and
                // set started.
                if (!started && !BEFORE_START.contains(name) && !name.equals("start") && !name.equals("quick-action")) {
                    start("launcher", null);
                }
                System.out.println("[host] " + step);
                perform(step, extras(steps, i + 1));
            }
            // Covers a script made only of pre-start steps, so the report still has an activity to
            // describe.
            if (!started) {
                start("launcher", null);
            }
            host.idle(20);
        } catch (Throwable e) {
            System.out.println("[host] step failed: " + e);
            e.printStackTrace(System.out);
        }
        report(filesBefore);
    }

    /** One input step from the command line, with the extra: steps that follow it. */
    private void perform(String step, Bundle extras) throws Exception {
        // start= uses '=' instead of ':', so it is taken before the split; it returns early and
        // skips the 300 ms idle at the end.
        if (step.startsWith("start=")) {
            start(step.substring("start=".length()), extras);
            return;
        }
        String[] parts = step.split(":", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        // The argument split at every colon; "drag:slider:2:0:-40" gives slider, 2, 0 and -40.
        String[] fields = argument.split(":");
        switch (parts[0]) {
            case "wait":
                host.idle(Long.parseLong(argument));
                break;
            case "tap":
                host.tap(host.viewInWindows(argument));
                break;
            case "tapdesc":
                host.tap(host.describedInWindows(argument));
                break;
            case "taptext":
                host.tapText(argument);
                break;
            case "tapclass":
                // Without an index the first matching view of that class is tapped.
                host.tap(host.classInWindows(fields[0], fields.length > 1 ? Integer.parseInt(fields[1]) : 1));
                break;
            case "tapat":
                host.tapPreview(Float.parseFloat(fields[0]), Float.parseFloat(fields[1]));
                break;
            case "drag":
                // With four fields the second picks the nth view of that id; the last two fields
                // are always the offsets in dp. "drag:bar:0:-40" gives nth 1, 0 dp across and -40
                // dp down.
                int nth = fields.length > 3 ? Integer.parseInt(fields[1]) : 1;
                host.drag(host.viewInWindows(fields[0], nth), dp(fields[fields.length - 2]), dp(fields[fields.length - 1]));
                break;
            case "longpress":
                // Without a duration the press lasts 1500 ms.
                host.longPress(host.viewInWindows(fields[0]), fields.length > 1 ? Long.parseLong(fields[1]) : 1500);
                break;
            case "pinch":
                // Only "out" pinches outward; any other argument, empty included, pinches inward.
                host.pinchPreview("out".equals(argument));
                break;
            case "guide":
                host.passUserGuide();
                host.waitForMainScreen();
                break;
            case "switch-camera":
                host.switchCamera();
                break;
            case "mode":
                host.chooseMode(argument);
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
                // An empty argument numbers the picture; a given name is used as the file name
                // before .png.
                screenshot(argument.isEmpty() ? "step" + (++screenshots) : argument);
                break;
            case "phone":
                // "phone:dark" gives name dark and value on; "phone:tilt=15" gives name tilt and
                // value 15.
                phone(argument.split("=", 2)[0], argument.contains("=") ? argument.split("=", 2)[1] : "on");
                break;
            case "restart":
                host.restart();
                host.idle(START_WAIT_MS);
                break;
            case "grant":
                host.grantPermissions();
                break;
            case "deny":
                host.refusePermission(argument);
                break;
            case "screen-off":
                host.screenOff();
                break;
            case "screen-on":
                host.screenOn();
                break;
            case "broadcast":
                host.broadcast(argument, extras);
                break;
            case "call":
                System.out.println("[host] answer: " + host.callProvider(fields[0], fields[1],
                        fields.length > 2 ? fields[2] : null, extras));
                break;
            case "open":
                long size = host.openProviderFile(Uri.parse(argument));
                // A negative size is how openProviderFile reports that no file came back.
                System.out.println(size < 0 ? "[host] no file: the provider gave none" : "[host] file: " + size + " bytes");
                break;
            case "insert":
                insert(argument);
                break;
            case "query":
                for (ContentValues row : host.queryProvider(Uri.parse(argument))) {
                    System.out.println("[host] row: " + row);
                }
                break;
            case "quick-actions":
                quickActions();
                break;
            case "quick-action":
                host.startQuickAction(Integer.parseInt(argument));
                // Marks the app as started, so run does not also start the launcher entry.
                started = true;
                host.idle(START_WAIT_MS);
                break;
            case "service-restart":
                host.restartService(argument);
                System.out.println("[host] restarted service " + argument + " with a null intent");
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step + " (the README's Start section lists the steps)");
        }
        // Every step handled here, including the no-op ones, lets 300 ms of app time pass before
        // the next one.
        host.idle(300);
    }

    /** Starts the entry point, with the extras of the extra: steps after it. */
    private void start(String entry, Bundle extras) throws Exception {
        host.start(entry, extras);
        started = true;
        host.idle(START_WAIT_MS);
    }

    /**
     * The extras of the extra:KEY=VALUE steps from that place on: an int, long, double (1.5d) or
     * boolean where the value reads as one, else a string; extra:output=NAME is MediaStore.EXTRA_OUTPUT, a file of
     * that name in the phone's storage. Null when none follows.
     */
    private static Bundle extras(List<String> steps, int from) {
        Bundle extras = null;
        // Stops at the first step that is not an extra:, so only the unbroken run of extras right
        // after a step belongs to it.
        for (int i = from; i < steps.size() && steps.get(i).startsWith("extra:"); i++) {
            String[] pair = steps.get(i).substring("extra:".length()).split("=", 2);
            String value = pair.length > 1 ? pair[1] : "";
            // The Bundle is made on the first extra only, so a step with none gets null.
            extras = extras == null ? new Bundle() : extras;
            if (MediaStore.EXTRA_OUTPUT.equals(pair[0])) {
                File output = new File(Environment.getExternalStorageDirectory(), value);
                // The calling app's folder.
                output.getParentFile().mkdirs();
                extras.putParcelable(pair[0], Uri.fromFile(output));
            } else if (value.equals("true") || value.equals("false")) {
                extras.putBoolean(pair[0], Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                extras.putInt(pair[0], Integer.parseInt(value));
            } else if (value.matches("-?\\d+")) {
                extras.putLong(pair[0], Long.parseLong(value));
            } else if (value.matches("-?\\d+(\\.\\d+)?d")) {
                extras.putDouble(pair[0], Double.parseDouble(value));
            } else {
                extras.putString(pair[0], value);
            }
        }
        return extras;
    }

    /** Pixels of that many dp on the screen. */
    private float dp(String dp) {
        // With the xxhdpi qualifier of the @Config the density is 3, so "10" gives 30 pixels.
        return Float.parseFloat(dp) * host.activity().getResources().getDisplayMetrics().density;
    }

    /** A condition of the phone: what is in front of it, its hardware and what the system around it does. */
    private void phone(String name, String value) {
        // Any value but "off" counts as on, so "tilt=15" is on with 15 as its value.
        boolean on = !value.equals("off");
        switch (name) {
            case "person":
                // none takes the person out of view (null), smiling gives true and any other value
                // false; side also turns the face aside.
                CameraHardware.personInView(value.equals("none") ? null : value.equals("smiling"));
                CameraHardware.turnFaceAside(value.equals("side"));
                break;
            case "smile":
                CameraHardware.personInView(on);
                break;
            case "dark":
                CameraHardware.darkRoom(on);
                break;
            case "backlight":
                CameraHardware.againstTheLight(on);
                break;
            case "lens-covered":
                CameraHardware.coverSecondLens(on);
                break;
            case "overheat":
                CameraHardware.overheat(on);
                break;
            case "scene-moves":
                CameraHardware.sceneMoves(on);
                break;
            case "shaky":
                CameraHardware.shakyHand(on);
                break;
            case "tilt":
                // When on, the value must read as a number; phone:tilt alone carries "on" and
                // fails to parse.
                CameraHardware.tilt(on ? Float.parseFloat(value) : null);
                break;
            case "vdr":
                ShadowHardwareAudioManager.directionalRecording(on);
                break;
            case "network":
                host.network(on);
                break;
            case "region":
                host.region(value);
                break;
            case "call":
                host.call(on);
                break;
            case "post-processing":
                CameraHardware.postProcessing(on);
                break;
            case "big-aperture":
                CameraAppRule.phoneReports(CameraHardware.BACK, CameraCharacteristicsEx.HUAWEI_BIG_APERTURE_SUPPORTED,
                        (byte) (on ? 1 : 0));
                break;
            case "beauty-me":
                ShadowHardwareFrontPanoramaBeauty.beautyMeLibrary(on);
                break;
            case "sdcard":
                sdCard(value);
                break;
            case "storage-free":
                // The value is in megabytes: 100 asks for 104857600 bytes.
                CameraHardware.fillStorage(Environment.getExternalStorageDirectory(), Long.parseLong(value) * 1024 * 1024);
                break;
            case "sound":
                ShadowHardwareAudioRecord.hear(value);
                break;
            case "gps":
                // Two numbers parted by a comma, as in gps=48.1,11.5, passed in that order.
                host.gpsFix(Double.parseDouble(value.split(",")[0]), Double.parseDouble(value.split(",")[1]));
                break;
            case "music":
                // "on" plays at 7, "off" at 0, and any other value must be the number to use.
                host.playMusic(value.equals("on") ? 7 : on ? Integer.parseInt(value) : 0);
                break;
            case "package":
                String[] app = value.split("/", 2);
                // The part after the first '/' is optional and goes in as null when missing.
                host.installPackage(app[0], app.length > 1 ? app[1] : null);
                break;
            case "locked":
                host.lockScreen(on);
                break;
            case "watch":
                if (on) {
                    host.connectWatch(WATCH);
                } else {
                    com.google.android.gms.wearable.WearableNetwork.removeNode(WATCH);
                }
                break;
            case "watch-message":
                com.google.android.gms.wearable.WearableNetwork.sendMessageFromNode(WATCH, value, null);
                break;
            default:
                throw new IllegalArgumentException("unknown phone condition " + name);
        }
    }

    /** An SD card goes in (in), comes out (out) or is reported faulty (faulty). */
    private void sdCard(String state) {
        switch (state) {
            case "out":
                host.removeSdCard();
                break;
            case "faulty":
                host.reportSdCardFaulty();
                break;
            default:
                // Every value other than out and faulty, "in" and the default "on" included,
                // inserts a card and prints where it went.
                System.out.println("[host] SD card at " + CameraHardware.insertSdCard());
        }
    }

    /** insert:URI:KEY=VALUE,...: a row into a content provider of the app. */
    private void insert(String argument) throws Exception {
        int split = argument.indexOf(':', argument.indexOf("://") + 3);
        ContentValues values = new ContentValues();
        for (String pair : argument.substring(split + 1).split(",")) {
            String[] keyValue = pair.split("=", 2);
            // Every value goes in as a string; a pair without '=' is put with an empty value.
            values.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        System.out.println("[host] inserted: " + host.insertIntoProvider(Uri.parse(argument.substring(0, split)), values));
    }

    /**
     * Prints the app's quick actions numbered from 1, with the title of each.
     */
    private void quickActions() {
        int number = 0;
        for (com.huawei.android.quickaction.QuickAction action : host.quickActions()) {
            System.out.println("[host] quick action " + (++number) + ": " + CameraAppRule.quickActionTitle(action));
        }
    }

    private void screenshot(String name) throws Exception {
        // host.screenshot may return null; then nothing is printed.
        File file = host.screenshot(new File(screenshotDir, name + ".png"));
        if (file != null) {
            System.out.println("[host] screenshot " + file.getAbsolutePath());
        }
    }

    /** What the screen shows, what the camera does and what the app stored. */
    private void report(Map<String, Long> filesBefore) throws Exception {
        // Without an activity only the saved files and media rows are reported.
        if (host.hasActivity()) {
            Activity activity = host.activity();
            System.out.println("[host] activity: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finishing, " + CameraAppRule.result(activity) + ")" : ""));
            ModeConfiguration mode = host.currentMode();
            System.out.println("[host] mode: " + (mode == null ? "none" : host.modeTitle(mode) + " (" + mode.modeName + ")"));
            System.out.println("[host] camera streaming: " + CameraHardware.streamingCameras()
                    + (host.streamingCamera() == null ? "" : " (" + host.streamingCamera() + ")"));
            System.out.println("[host] on screen: " + String.join(", ", host.shownViews()));
            for (String dialog : host.shownDialogs()) {
                System.out.println("[host] dialog: " + dialog);
            }
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > 0) {
                System.out.println("[host] toasts: " + org.robolectric.shadows.ShadowToast.shownToastCount()
                        + ", the last: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            // The keep-screen-on flag and brightness are read from the window attributes as they
            // stand at the end of the run.
            WindowManager.LayoutParams window = activity.getWindow().getAttributes();
            System.out.println("[host] window: keep screen on "
                    + ((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
                    + ", brightness " + window.screenBrightness);
            // Always named screen, so each run writes the same file in host.out.
            screenshot("screen");
        }
        for (Map.Entry<String, Long> file : host.listFiles().entrySet()) {
            Long before = filesBefore.get(file.getKey());
            // A file counts as saved when it is new or its size changed; files removed during the
            // run are not reported.
            if (before == null || !before.equals(file.getValue())) {
                System.out.println("[host] saved file: " + file.getKey() + " (" + file.getValue() + " bytes)");
            }
        }
        // Rows of the media store, printed whether or not the run added them.
        for (ContentValues row : host.mediaRows()) {
            System.out.println("[host] media row: " + row);
        }
    }
}
