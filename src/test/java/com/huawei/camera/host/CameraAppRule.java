/*
 * Plays the Android system around the camera app under Robolectric, both as a JUnit rule and as a
 * helper that callers drive. Every wait runs step(), which moves the main looper's clock with real
 * time and then answers permission dialogs, gives TextureViews and SurfaceViews their surfaces,
 * starts the services and activities the app asked for, and feeds the accelerometer. These share
 * the front controller, the list of started controllers, the running services and the surface
 * maps. before() must run first, since it installs the phone and binds the services; after()
 * finishes the activities, clears the static preferences and stops the watchdog.
 */
package com.huawei.camera.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera.controller.ForceTouchQuickActionService;
import com.huawei.camera.controller.PluginInfoManagerService;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.function.hwwearable.EMUIWearLocalService;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.storageservice.RealStorageService;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.pluginmarket.server.PluginMarketServer;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part around the app under Robolectric, for the host launcher and for tests
 * (as a JUnit rule: it plugs the phone in before a test and closes the app after it). It plugs in
 * the phone (CameraHardware: cameras, storage, media store) and answers bindService for the app's
 * bound services with their real binders; starts an entry point as the system does for its intent;
 * runs the main looper with its clock in step with the real time, as the app's threads run; grants the
 * permissions the app asks for as a user would; gives each laid-out TextureView a SurfaceTexture
 * and reports its frames, and each SurfaceView in a shown window its surface, as the display does;
 * starts the activities and services the app starts in its own package; delivers taps, keys and
 * swipes through the window; and reads what the screen shows and what the app saved.
 */
public class CameraAppRule extends ExternalResource {
    /**
     * One host step: the most the clock may move per step while a finger is down, twice the real
     * sleep between steps, and the spacing between drag and swipe moves.
     */
    private static final long STEP_MS = 20;
    /**
     * The default wait used by the helpers for a screen to come up; tests give their own to
     * waitUntil.
     */
    private static final long TIMEOUT_MS = 15000;
    // A test that runs longer hangs (surefire ends a test class's fork after 300 s).
    private static final long HANG_MS = 290000;
    // The app's services that it binds to.
    private static final Class<?>[] BOUND_SERVICES = {RealStorageService.class, PluginInfoManagerService.class,
            EMUIWearLocalService.class};
    /**
     * Shared by every rule in the JVM and started at most once; no code here stops it.
     */
    private static PluginMarketServer pluginMarketServer;

    /**
     * The Robolectric application: every system service and package lookup goes through it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An identity map, so each TextureView keeps exactly the texture it was given, which
     * listenForFrames compares by reference.
     */
    private final Map<TextureView, SurfaceTexture> textures = new IdentityHashMap<>();
    // The SurfaceViews whose surface the display has made.
    private final Set<SurfaceView> surfaces = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
    // The app's services that run, by class name, and the last start id given.
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Goes up by one on every startCommand across all services, so each start gets a new, higher
     * id.
     */
    private int startId;
    /**
     * How many of the recorded service starts have been handled. The recorded list only grows, so
     * this index marks where the new starts begin.
     */
    private int servicesFollowed;
    /**
     * The thread that halts the JVM after HANG_MS; it is started in before() and interrupted in
     * after().
     */
    private Thread watchdog;
    /**
     * The front activity. launch replaces it, and followActivities moves it back to the one below
     * when it finishes. It is null until the first launch.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Every activity launched, oldest first. finish walks it backwards, and windows() uses it to
     * tell background windows from the front one.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /**
     * The last permission request answered. Robolectric keeps returning the last request, so this
     * stops the same request from being answered again on every step.
     */
    private ShadowActivity.PermissionsRequest answered;
    // The permissions the user refuses when the app asks.
    private final Set<String> refused = new HashSet<>();
    // How often the app asked for an activity of another app.
    private int otherAppRequests;
    // When the accelerometer last reported (uptime ms).
    private long lastReading;
    // The real time (ms) and the main looper's clock (uptime ms) at the last step; -1 before the first.
    private long lastReal;
    private long lastClock = -1;
    // Whether a finger or key is down: its gesture keeps its own time however slow the host is.
    private boolean pressed;

    /**
     * Runs before each test on the test thread: the phone and the bound services are set up first,
     * then the watchdog watches this thread.
     */
    @Override
    protected void before() {
        install();
        watchForHang(Thread.currentThread());
    }

    @Override
    protected void after() {
        // The finally block interrupts the watchdog even when closing the app throws, so its sleep
        // ends and it never halts a JVM that has moved on to the next test.
        try {
            finish();
            endProcess();
        } finally {
            watchdog.interrupt();
        }
    }

    /**
     * The app's process ends with its run: the preferences the app keeps in statics go with it, so
     * the next test's fresh install opens its own (the JVM keeps the app's classes from test to test).
     */
    private static void endProcess() {
        // Every static SharedPreferences field of PreferencesUtil is cleared, whatever its name,
        // so the app opens its preferences anew against the next test's files.
        for (java.lang.reflect.Field field : PreferencesUtil.class.getDeclaredFields()) {
            if (field.getType() == SharedPreferences.class) {
                ReflectionHelpers.setStaticField(field, null);
            }
        }
        // This static list also outlives a test; clearing it keeps its entries from carrying into
        // the next one.
        ReflectionHelpers.<List<?>>getStaticField(PreferencesUtil.class, "api2SharedPrefencesNeedRestore").clear();
    }

    /**
     * Ends the JVM with the test thread's stack if the test still runs after HANG_MS: a wait that
     * never ends would hold its fork for ever (surefire's fork timeout does not end it).
     */
    private void watchForHang(Thread test) {
        // Sleeps HANG_MS. An interrupt from after() ends the thread quietly through the early
        // return, without printing or halting.
        watchdog = new Thread(() -> {
            try {
                Thread.sleep(HANG_MS);
            } catch (InterruptedException e) {
                return;
            }
            StringBuilder stack = new StringBuilder("[host] the test still runs after " + HANG_MS + " ms; it waits at:");
            // A stack read from another thread is a snapshot of where the test thread is at this
            // moment.
            for (StackTraceElement element : test.getStackTrace()) {
                stack.append("\n\tat ").append(element);
            }
            System.err.println(stack);
            System.err.flush();
            try {
                // The report reaches the build's log before the JVM ends.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // The JVM ends all the same.
            }
            // halt rather than exit skips the shutdown hooks, so no hook that waits on the stuck
            // thread can keep the JVM alive.
            Runtime.getRuntime().halt(1);
        }, "host watchdog");
        // A daemon thread, so it never keeps a JVM that ends normally from exiting.
        watchdog.setDaemon(true);
        watchdog.start();
    }

    /** Plugs the phone in and links the app's bound services. */
    public void install() {
        // The hardware goes in before any service is created, because each service's onCreate runs
        // in the loop below.
        CameraHardware.install();
        // As Android does for the app's process: its temporary files go to its cache folder.
        System.setProperty("java.io.tmpdir", context.getCacheDir().getAbsolutePath());
        // Each bound service is created once per rule, and its binder is registered with the
        // application's shadow, so the app's bindService for that intent gets this binder. The
        // controller is also kept in services, so a later start of the same class reuses this
        // instance instead of making a second one.
        for (Class<?> service : BOUND_SERVICES) {
            Intent intent = new Intent(context, service);
            @SuppressWarnings("unchecked")
            ServiceController<? extends Service> created =
                    Robolectric.buildService((Class<? extends Service>) service, intent).create();
            services.put(service.getName(), created);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), created.get().onBind(intent));
        }
    }

    /**
     * Starts the plugin market's stand-in server once a run on the catalogue the build writes
     * (beside the resource APK) and hands its port to the market.
     */
    public static synchronized void startPluginMarketServer() throws IOException {
        // Later calls return at once, and synchronized keeps two callers from starting two
        // servers.
        if (pluginMarketServer != null) {
            return;
        }
        Properties config = new Properties();
        try (InputStream in = CameraAppRule.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            // The properties file is the test config that the Android build puts on the classpath.
            // If the resource is missing, the stream is null and load throws.
            config.load(in);
        }
        File buildDir = new File(config.getProperty("android_resource_apk")).getParentFile();
        // Port 0 lets the server take a free port; the port it got is passed on through the system
        // property below.
        pluginMarketServer = PluginMarketServer.start(new File(buildDir, "pluginmarket-catalogue"), 0);
        System.setProperty("pluginmarket.localPort", String.valueOf(pluginMarketServer.getPort()));
        System.out.println("[host] plugin market server on port " + pluginMarketServer.getPort());
    }

    /** Ends the started activities, the front one first, as the system does when the app is closed. */
    public void finish() {
        // Walks backwards so the front activity ends first. Each activity is finished; only the
        // front one can still be resumed, so only it is paused and stopped before destroy.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> each = started.get(i);
            if (!each.get().isDestroyed()) {
                if (!each.get().isFinishing()) {
                    each.get().finish();
                }
                if (each == controller) {
                    stop(each);
                }
                each.destroy();
                // Idling after each destroy lets the messages posted by its teardown run before
                // the next activity goes.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Cleared so that a later launch starts a new stack. controller still points at the last
        // front activity, which is now destroyed.
        started.clear();
    }

    /**
     * Starts an entry point as the system does for its intent: launcher, secure, still,
     * image-capture, video-capture, plugin-market, card-reader, activity:CLASS, action:ACTION (an
     * activity), service:CLASS[:ACTION] or receiver:CLASS:ACTION.
     */
    public void start(String entry) throws Exception {
        start(entry, null);
    }

    /** Starts an entry point as start(entry) does, with these extras in its intent (or none). */
    public void start(String entry, Bundle extras) throws Exception {
        Intent intent;
        // Named entries build the intent the system would send. Anything else goes to namedIntent,
        // which may start a service or receiver itself and return null.
        switch (entry) {
            case "launcher":
                // The launch intent already names its component, so launch skips resolving it.
                intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                break;
            case "secure":
                intent = new Intent("android.media.action.STILL_IMAGE_CAMERA_SECURE");
                break;
            case "still":
                intent = new Intent("android.media.action.STILL_IMAGE_CAMERA");
                break;
            case "image-capture":
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                break;
            case "video-capture":
                intent = new Intent("android.media.action.VIDEO_CAPTURE");
                break;
            case "plugin-market":
                // The server has to be up before the market starts, because its port is passed
                // through the system property.
                startPluginMarketServer();
                intent = new Intent("com.huawei.android.intent.action.LAUNCH_PLUGIN_MARKET");
                break;
            case "card-reader":
                intent = new Intent().setClassName(context, "com.huawei.cardreader.CardCamera");
                break;
            default:
                intent = namedIntent(entry, extras);
                if (intent == null) {
                    return;
                }
        }
        // Activity and action entries get their extras here; namedIntent has already added them to
        // services and receivers, which return before this point.
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Capture entries go through a caller activity for a result. For example, "image-capture"
        // ends with -capture and is started by launchForResult, while "launcher" is launched
        // directly.
        if (entry.equals("still") || entry.endsWith("-capture")) {
            launchForResult(intent);
        } else {
            launch(intent);
        }
    }

    /**
     * Starts the activity that handles the intent for a result from another app's activity, in
     * that app's task, as another app starts a capture intent.
     */
    private Activity launchForResult(Intent intent) throws Exception {
        // A plain Activity plays the other app; launching it stops whatever was in front.
        Activity caller = launch(new Intent(context, Activity.class));
        caller.startActivityForResult(intent, 1);
        // The system starts it here.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity activity = launch(intent);
        // The activity is marked as not the task root and given a calling activity, so the camera
        // sees itself started by another app for a result.
        shadowOf(activity).setIsTaskRoot(false);
        shadowOf(activity).setCallingActivity(caller.getComponentName());
        return activity;
    }

    /** Services and receivers are started here; null is returned for them. */
    private Intent namedIntent(String entry, Bundle extras) throws Exception {
        // The entry is split into at most three parts so that an action containing colons stays
        // whole. For example, "receiver:a.B:x:y" gives the class a.B and the action x:y.
        String[] parts = entry.split(":", 3);
        switch (parts[0]) {
            case "activity":
                return new Intent().setClassName(context, parts[1]);
            case "action":
                return new Intent(parts[1]);
            case "service": {
                // Without a third part the action is null, so the intent names only the class.
                Intent intent = new Intent(parts.length > 2 ? parts[2] : null).setClassName(context, parts[1]);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                startService(intent);
                return null;
            }
            case "receiver": {
                // A receiver entry needs three parts, class and action; parts[2] is read directly.
                Intent intent = new Intent(parts[2]).setClassName(context, parts[1]);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                // The receiver is built with its no-argument constructor and called directly on
                // this thread, not through the broadcast system, so no manifest filter is matched.
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(parts[1]).getDeclaredConstructor().newInstance();
                receiver.onReceive(context, intent);
                System.out.println("[host] delivered " + parts[2] + " to " + parts[1]);
                return null;
            }
            default:
                throw new IllegalArgumentException("unknown entry point " + entry);
        }
    }

    /**
     * Starts the activity that handles the intent, in front of the one running; a start that
     * clears the task (FLAG_ACTIVITY_CLEAR_TASK) first ends the activities in it, as the system does.
     */
    public Activity launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved to its default-category handler and made explicit;
            // for an activity-alias, the alias's target is used.
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                throw new IllegalStateException("no activity handles " + intent);
            }
            ActivityInfo activityInfo = info.activityInfo;
            component = new ComponentName(activityInfo.packageName,
                    activityInfo.targetActivity != null ? activityInfo.targetActivity : activityInfo.name);
            intent.setComponent(component);
        }
        // An activity-alias starts its target activity, as the phone's package manager resolves it.
        ResolveInfo resolved = context.getPackageManager().resolveActivity(intent, 0);
        String className = resolved != null && resolved.activityInfo.targetActivity != null
                ? resolved.activityInfo.targetActivity : component.getClassName();
        // A clearing start ends the whole started stack first, as the quick action's start does.
        // Otherwise only the front activity is stopped, and it stays in started so it can come
        // back later.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finish();
        } else if (controller != null && !activity().isDestroyed()) {
            stop(controller);
        }
        System.out.println("[host] starting " + className + " for " + intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        // setup() drives the activity from create through resume and visible, so the activity
        // returned is resumed and shown.
        controller = Robolectric.buildActivity(type, intent).setup();
        // Appended last, so the end of started is always the front activity.
        started.add(controller);
        return controller.get();
    }

    /**
     * Starts the camera from the launcher, passes the user guide as a user does when the app
     * shows it, and waits for the main screen with the camera streaming.
     */
    public Activity startMainScreen() throws Exception {
        start("launcher");
        waitUntil("the user guide or the main screen", TIMEOUT_MS,
                () -> isShown("user_guide_layout") || isShown("shutter_button"));
        passUserGuide();
        waitForMainScreen();
        return activity();
    }

    /**
     * Waits for the main screen with the camera streaming and its first preview shown (the
     * main view page's first mode switch since it resumed has ended) and laid out, as a user sees it settle.
     */
    public void waitForMainScreen() throws InterruptedException {
        // The order of the && terms matters: main_view_page is only looked up once the shutter
        // shows and a camera streams, because view() throws when it finds no such view.
        waitUntil("the main screen with the camera streaming", TIMEOUT_MS,
                () -> isShown("shutter_button") && !CameraHardware.streamingCameras().isEmpty()
                && !ReflectionHelpers.<Boolean>getField(view("main_view_page"), "isFirstStartCamera")
                && !activity().getWindow().getDecorView().isLayoutRequested());
    }

    /**
     * Taps through the user guide while it shows: its start button, then next until it ends. Each
     * tap waits for the button to take taps, and then for the guide to go on (its buttons rest
     * while it turns the page) or to close.
     */
    public void passUserGuide() throws InterruptedException {
        passUserGuideTo(null);
    }

    /** Taps through the user guide as passUserGuide does, and stops at the page that shows the view of that id. */
    public void passUserGuideTo(String pageIdName) throws InterruptedException {
        // Loops while the guide shows. When a page id is given it also stops as soon as that page
        // shows; with a null id it runs until the guide closes.
        while (isShown("user_guide_layout") && (pageIdName == null || !isShown(pageIdName))) {
            waitUntil("a button of the user guide that takes a tap", TIMEOUT_MS,
                    () -> !isShown("user_guide_layout") || userGuideButton() != null);
            View button = userGuideButton();
            // A null button here means the guide closed during the wait.
            if (button == null) {
                return;
            }
            tap(button);
            // The button captured before the tap is watched: once it hides or stops taking taps,
            // the page has turned.
            waitUntil("the user guide going on", TIMEOUT_MS,
                    () -> !isShown("user_guide_layout") || !button.isShown() || !button.isClickable());
        }
    }

    /** The user guide's start or next button while it shows, laid out, and takes taps, or null. */
    private View userGuideButton() {
        // The center (start) button is tried before the right (next) one; the first that is shown,
        // clickable and laid out with no layout pending is returned.
        for (String id : new String[] {"user_guide_center_button", "user_guide_right_button"}) {
            if (isShown(id) && view(id).isClickable() && view(id).isLaidOut() && !view(id).isLayoutRequested()) {
                return view(id);
            }
        }
        return null;
    }

    /** Declines the beauty-me intro, which beauty mode shows until the user has answered it once. */
    public void passBeautyMeIntro() throws InterruptedException {
        // The button must be laid out with no layout pending, so the tap lands on its final place.
        waitUntil("the beauty-me intro", TIMEOUT_MS, () -> isShown("beauty_me_shut_beauty")
                && view("beauty_me_shut_beauty").isLaidOut() && !view("beauty_me_shut_beauty").isLayoutRequested());
        tap("beauty_me_shut_beauty");
        waitUntil("the beauty-me intro closed", TIMEOUT_MS, () -> !isShown("beauty_me_shut_beauty"));
    }

    /**
     * Whether the user has answered the beauty-me intro (or registered a face): the app keeps that
     * state among its preferences, as persist_forever|beauty_me_register_state, 0 until answered.
     */
    public boolean beautyMeIntroAnswered() {
        // Every preferences file of the app is checked, and any file with the key set to a value
        // other than "0" answers true. A missing folder counts as no files.
        File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File file : files == null ? new File[0] : files) {
            // The .xml suffix is dropped to get the name that getSharedPreferences takes; for
            // example, a_prefs.xml opens a_prefs.
            String name = file.getName().replaceFirst("\\.xml$", "");
            String state = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                    .getString("persist_forever|beauty_me_register_state", "0");
            if (!"0".equals(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes the front activity and starts it again from its intent, as the system does when
     * the user closes the app and opens it again.
     */
    public Activity restart() throws Exception {
        // The intent is copied before the activity goes, so the new start has its own copy.
        Intent intent = new Intent(activity().getIntent());
        ActivityController<? extends Activity> closing = controller;
        if (!closing.get().isFinishing()) {
            closing.get().finish();
        }
        if (!closing.get().isDestroyed()) {
            stop(closing);
            closing.destroy();
        }
        // The closed controller is taken out of started; the new launch appends its own controller
        // at the end.
        started.remove(closing);
        // 300 ms of real-time running lets the teardown's messages and threads settle before the
        // new start.
        idle(300);
        return launch(intent);
    }

    /** Pauses and stops the activity, each only if it has not been through it (the screen-off stops it). */
    private static void stop(ActivityController<? extends Activity> each) {
        // The lifecycle monitor gives the stage the activity last reached. Only a resumed activity
        // is paused, and stop is skipped for one already stopped, so a screen-off that stopped it
        // is not repeated.
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(each.get());
        if (stage == Stage.RESUMED) {
            each.pause();
        }
        if (stage != Stage.STOPPED) {
            each.stop();
        }
    }

    /** The user allowed all the permissions the app asks for at an earlier start. */
    public void grantPermissions() throws PackageManager.NameNotFoundException {
        String[] permissions = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        System.out.println("[host] permissions granted: " + String.join(", ", permissions));
    }

    /** The user refuses the permission (android.permission.NAME or NAME) whenever the app asks for it. */
    public void refusePermission(String permission) {
        // A bare name gets the android.permission prefix, so CAMERA becomes
        // android.permission.CAMERA; a name with a dot is kept as it stands.
        String name = permission.contains(".") ? permission : "android.permission." + permission;
        refused.add(name);
        // The permission is also denied in the shadow, so checkSelfPermission answers denied as
        // well as the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(name);
    }

    /**
     * Requires a launched activity; hasActivity tells whether there is one.
     */
    public Activity activity() {
        return controller.get();
    }

    public boolean hasActivity() {
        return controller != null;
    }

    /** Runs the app for the given time: the main looper, its clock in step with the real time, and the other threads. */
    public void idle(long millis) throws InterruptedException {
        // A do-while, so even idle(0) takes one step; afterwards the looper's pending messages are
        // drained.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void step() throws InterruptedException {
        // The main looper's clock moves by the real time since the last step, as on a phone; where
        // it was moved meanwhile (a test's idleFor), that counts to it and it is never moved back.
        // While a finger or key is down it moves at most a step at a time, so that a host slower
        // than a phone turns no tap into a long press and no swipe into a slow drag.
        long real = System.nanoTime() / 1000000;
        // The owed time is the expected clock (last clock plus the real time gone by) minus the
        // clock now. For example, a last step at clock 1000 and real time 5000, followed by real
        // time 5030 with the clock at 1010 because a task moved it, gives 1000+5030-5000-1010 = 20
        // ms still owed. The first step owes nothing.
        long behind = lastClock < 0 ? 0 : lastClock + real - lastReal - SystemClock.uptimeMillis();
        behind = pressed ? Math.min(behind, STEP_MS) : behind;
        // A negative result, meaning a test's idleFor ran ahead, is clamped to 0, so the clock
        // never moves back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(behind, 0)));
        lastReal = real;
        // Recorded after idleFor, so the next step counts from the clock as it now stands.
        lastClock = SystemClock.uptimeMillis();
        // Each feeder below acts only on what changed since the last step (a new request, a new
        // view, a new start, the reading interval), so running them on every step never does the
        // same thing twice.
        answerPermissionRequest();
        feedTextureViews();
        makeSurfaces();
        followServices();
        followActivities();
        feedAccelerometer();
        // Sleeps 10 ms of real time so the app's own threads run between steps.
        Thread.sleep(STEP_MS / 2);
    }

    /** The accelerometer's reading of the phone's tilt, five times a second (SENSOR_DELAY_NORMAL), while one is set. */
    private void feedAccelerometer() {
        // At most one reading per 200 ms of looper clock, which is five a second.
        if (SystemClock.uptimeMillis() - lastReading < 200) {
            return;
        }
        float[] reading = CameraHardware.accelerometer();
        // While no tilt is set, no events are sent.
        if (reading == null) {
            return;
        }
        lastReading = SystemClock.uptimeMillis();
        android.hardware.SensorManager sensors =
                (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        android.hardware.Sensor accelerometer = sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
        // Stamped with elapsed-realtime nanoseconds, the time base sensor events use.
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(reading).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is checked before each step, so a condition that already holds returns
        // without running the app at all.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The failure lists the shown views by id name, showing where the app stopped.
                fail("timed out waiting for " + what + "; on screen: " + String.join(", ", shownViews()));
            }
            step();
        }
    }

    /**
     * The permission dialog: it comes up over the shown activity (which pauses and loses focus), the
     * user allows what it asks, and the activity gets the result and resumes.
     */
    private void answerPermissionRequest() {
        // Only a front activity that is live and attached can be shown the dialog.
        if (controller == null || activity().isFinishing() || !activity().getWindow().getDecorView().isAttachedToWindow()) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        // An identity check: the same request object comes back on every step until a new request
        // replaces it.
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        // The dialog takes the focus and pauses the activity. Idling lets the pause's messages run
        // before the answer arrives.
        controller.windowFocusChanged(false).pause();
        shadowOf(Looper.getMainLooper()).idle();
        // The results default to 0, which is PERMISSION_GRANTED, so only refused entries are set.
        // For example, CAMERA and RECORD_AUDIO with RECORD_AUDIO refused gives {0, -1}.
        int[] results = new int[request.requestedPermissions.length];
        List<String> allowed = new ArrayList<>();
        for (int i = 0; i < results.length; i++) {
            if (refused.contains(request.requestedPermissions[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
                System.out.println("[host] user refuses " + request.requestedPermissions[i]);
            } else {
                allowed.add(request.requestedPermissions[i]);
            }
        }
        // The allowed permissions are granted in the shadow before the callback, so
        // checkSelfPermission inside the callback already answers granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(allowed.toArray(new String[0]));
        if (!allowed.isEmpty()) {
            System.out.println("[host] user allows " + String.join(", ", allowed));
        }
        // As the system's result does, the answer ends the request: the activity may ask again.
        ReflectionHelpers.setField(Activity.class, activity(), "mHasCurrentPermissionsRequest", false);
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The activity resumes and regains focus only after it has the result, as it does when the
        // dialog closes.
        controller.resume().windowFocusChanged(true);
    }

    /**
     * The display's part for TextureViews: a laid-out TextureView gets its SurfaceTexture, each
     * frame the producer queues is reported as an update, and a view that leaves the window
     * loses its texture.
     */
    private void feedTextureViews() {
        if (controller == null) {
            return;
        }
        List<TextureView> views = new ArrayList<>();
        collectTextureViews(activity().getWindow().getDecorView(), views);
        for (TextureView view : views) {
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            SurfaceTexture fed = textures.get(view);
            // A texture whose frame handler is null had its listener removed while the view was
            // hidden; the field is read by reflection.
            if (fed != null && view.isShown() && ReflectionHelpers.getField(fed, "mOnFrameAvailableHandler") == null) {
                // The view took its frame listener off while hidden; shown again, the display reports its frames.
                listenForFrames(view, fed);
            }
            // Only a view with a listener, a non-zero size and a window gets a texture, and it
            // gets one only once, because containsKey skips views that already have one.
            if (textures.containsKey(view) || listener == null || view.getWidth() == 0 || view.getHeight() == 0
                    || !view.isAttachedToWindow()) {
                continue;
            }
            // The buffer is sized to the view; for example, a 1080x1440 view gets a 1080x1440
            // buffer.
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
            view.setSurfaceTexture(texture);
            listenForFrames(view, texture);
            textures.put(view, texture);
            // The listener is told last, after the texture is set and its frames are listened for,
            // so a frame the app queues at once is already reported.
            listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
        // The keys are copied because entries are removed inside the loop.
        for (TextureView view : new ArrayList<>(textures.keySet())) {
            if (!view.isAttachedToWindow()) {
                SurfaceTexture texture = textures.remove(view);
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                // As TextureView does, the texture is released only when there is no listener or
                // the listener returns true; a false return leaves the texture to the app.
                if (listener == null || listener.onSurfaceTextureDestroyed(texture)) {
                    texture.release();
                }
            }
        }
    }

    /** Each frame the producer queues into the texture is reported to the view's listener as an update. */
    private void listenForFrames(TextureView view, SurfaceTexture texture) {
        texture.setOnFrameAvailableListener(t -> {
            // A texture that has been replaced or removed no longer matches textures.get(view), so
            // its late frames are not reported.
            if (view.getSurfaceTextureListener() != null && textures.get(view) == t) {
                view.getSurfaceTextureListener().onSurfaceTextureUpdated(t);
            }
        });
    }

    private static void collectTextureViews(View view, List<TextureView> into) {
        if (view instanceof TextureView) {
            into.add((TextureView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTextureViews(group.getChildAt(i), into);
            }
        }
    }

    /**
     * The display's part for SurfaceViews in any window the user sees (the activity's, or one the
     * app adds with WindowManager.addView): a laid-out SurfaceView gets its surface, told through
     * its holder's callbacks, and a view that leaves its window loses it.
     */
    private void makeSurfaces() {
        List<View> views = new ArrayList<>();
        // Every visible window is scanned, not only the activity's, so a SurfaceView in a dialog
        // or an added window also gets a surface.
        for (View root : windows()) {
            collectShown(root, SurfaceView.class, views);
        }
        for (View view : views) {
            // surfaces.add returns false for a view that already has a surface, so each view gets
            // created once; zero-size views wait until they are laid out.
            if (view.getWidth() == 0 || view.getHeight() == 0 || !surfaces.add((SurfaceView) view)) {
                continue;
            }
            ShadowSurfaceView.FakeSurfaceHolder holder = holder(view);
            // The callbacks are copied, so a callback can add or remove callbacks while it is
            // being called.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            // surfaceChanged follows with the requested format and the view's size, as it does
            // after a real creation.
            holder.emitSurfaceChanged(holder.getRequestedFormat(), view.getWidth(), view.getHeight());
        }
        // A view that has left its window is removed and its callbacks get surfaceDestroyed; if
        // the view is shown again later, it gets a new surface.
        for (SurfaceView view : new ArrayList<>(surfaces)) {
            if (!view.isAttachedToWindow()) {
                surfaces.remove(view);
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder(view).getCallbacks())) {
                    callback.surfaceDestroyed(holder(view));
                }
            }
        }
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(View view) {
        return ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
    }

    /** Starts the services the app starts in its own package, as the system does. */
    private void followServices() {
        // The starts the app asked for stay recorded (tests read them); those from servicesFollowed on are new.
        // The app also starts services from its own threads (CameraActivity.preStartGallery): the
        // starts are read under the lock of the list that keeps them, as each start is added under it.
        List<Intent> asked;
        synchronized (ReflectionHelpers.getField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "startedServices")) {
            asked = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        }
        for (; servicesFollowed < asked.size(); servicesFollowed++) {
            Intent next = asked.get(servicesFollowed);
            // An implicit start is resolved to a service in any package; only a service in the
            // app's own package is then started.
            ResolveInfo info = next.getComponent() != null ? null : context.getPackageManager().resolveService(next, 0);
            if (info != null) {
                next.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            }
            if (next.getComponent() == null || !context.getPackageName().equals(next.getComponent().getPackageName())) {
                System.out.println("[host] the app asked for another app's service: " + next);
                continue;
            }
            try {
                // A class that cannot be loaded is logged and skipped, and the index still moves
                // past it, so one bad start does not block the others.
                startService(next);
            } catch (ClassNotFoundException e) {
                System.out.println("[host] could not start " + next + ": " + e);
            }
        }
    }

    /**
     * Starts the app's service for the intent as the system does: the service is created unless
     * it runs (one that stopped itself is destroyed first), and its onStartCommand gets the intent.
     */
    private void startService(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        // One instance per class name, so a running service gets another onStartCommand instead of
        // being created again.
        ServiceController<? extends Service> running = services.get(name);
        // A service that stopped itself is destroyed and built anew, whether a start or install()
        // created it.
        if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
            if (running != null) {
                running.destroy();
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            running = Robolectric.buildService(type, intent).create();
            services.put(name, running);
        }
        // ++startId means the first start overall gets 1, the next gets 2, and so on.
        running.withIntent(intent).startCommand(0, ++startId);
        System.out.println("[host] started service " + name);
    }

    /** Starts the activities the app starts in its own package, and ends finished ones. */
    private void followActivities() {
        if (controller == null) {
            return;
        }
        // One started activity is taken per step; any further starts wait for later steps.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Permission requests are handled by answerPermissionRequest, so their intents are dropped
        // here.
        if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            ResolveInfo info = context.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
            // An explicit intent is the app's own when its component is in the app's package; an
            // implicit one is the app's own when its resolved handler is.
            boolean own = next.getComponent() != null
                    ? context.getPackageName().equals(next.getComponent().getPackageName())
                    : info != null && context.getPackageName().equals(info.activityInfo.packageName);
            if (own) {
                try {
                    launch(next);
                } catch (Exception e) {
                    System.out.println("[host] could not start " + next + ": " + e);
                }
            } else {
                // Counted so that chooseMode can tell when a tile asked for another app.
                otherAppRequests++;
                System.out.println("[host] the app asked for another app: " + next
                        + (next.getExtras() == null ? "" : " " + next.getExtras()));
            }
        }
        // A finishing front activity that is not yet destroyed is torn down in full and dropped
        // from the stack.
        if (activity().isFinishing() && !activity().isDestroyed()) {
            System.out.println("[host] " + activity().getClass().getSimpleName() + " finished, " + result(activity()));
            controller.pause().stop().destroy();
            // The activity below it comes back to the front.
            started.remove(controller);
            // The activity below comes back only if it is still alive; restart, resume and focus
            // bring it to the front.
            if (!started.isEmpty() && !started.get(started.size() - 1).get().isDestroyed()) {
                controller = started.get(started.size() - 1);
                System.out.println("[host] back to " + activity().getClass().getSimpleName());
                controller.restart().resume().windowFocusChanged(true);
            }
        }
    }

    /** The shown view with the id of that name. */
    public View view(String idName) {
        // getIdentifier returns 0 for a name with no id in the app's resources, which throws
        // IllegalArgumentException; a known id that is not on screen throws IllegalStateException
        // below.
        int id = activity().getResources().getIdentifier(idName, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id named " + idName);
        }
        // Only the activity's own window is searched; views in dialogs or popups need the
        // InWindows lookups.
        View found = findShown(activity().getWindow().getDecorView(), view -> view.getId() == id);
        if (found == null) {
            throw new IllegalStateException("no view " + idName + " on the screen");
        }
        return found;
    }

    public boolean isShown(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", context.getPackageName());
        // Unlike view(), an unknown name and a missing view both give false.
        return id != 0 && findShown(activity().getWindow().getDecorView(), view -> view.getId() == id) != null;
    }

    /** The text of the app's string resource of that name, or the given text itself. */
    public String text(String nameOrText) {
        int id = activity().getResources().getIdentifier(nameOrText, "string", context.getPackageName());
        // A name that is not a string resource is taken as literal text; for example, "Photo"
        // stays "Photo" unless a string resource named Photo exists.
        return id != 0 ? activity().getString(id) : nameOrText;
    }

    /** The shown view whose content description is the text (or the string resource of that name). */
    public View viewByDescription(String description) {
        String wanted = text(description);
        View found = findShown(activity().getWindow().getDecorView(),
                view -> view.getContentDescription() != null && wanted.contentEquals(view.getContentDescription()));
        if (found == null) {
            throw new IllegalStateException("no view described as " + wanted + " on the screen");
        }
        return found;
    }

    /** The shown view with the id of that name that shows the text (or the string resource of that name). */
    public View viewWithText(String idName, String text) {
        int id = activity().getResources().getIdentifier(idName, "id", context.getPackageName());
        String wanted = text(text);
        View found = findShown(activity().getWindow().getDecorView(), view -> view.getId() == id
                && view instanceof TextView && wanted.contentEquals(((TextView) view).getText()));
        if (found == null) {
            throw new IllegalStateException("no view " + idName + " showing " + wanted + " on the screen");
        }
        return found;
    }

    /** The first shown view under view (itself included) that is wanted, or null. */
    public static View findShown(View view, java.util.function.Predicate<View> wanted) {
        // A hidden view hides its whole subtree, so the search stops there; the walk is
        // depth-first in child order.
        if (!view.isShown()) {
            return null;
        }
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The root views of the windows the user sees, the top one first: the dialogs and popup
     * windows of the app and the front activity's window.
     */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        View front = controller == null ? null : activity().getWindow().getDecorView();
        List<View> behind = new ArrayList<>();
        for (ActivityController<? extends Activity> each : started) {
            // The windows of activities behind the front one are collected here so they can be
            // left out below.
            if (each != controller && each.get().getWindow() != null) {
                behind.add(each.get().getWindow().peekDecorView());
            }
        }
        try {
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            // The global window manager keeps every root that was added. It is read in reverse, so
            // the root added last, the top window, comes first.
            List<View> views = new ArrayList<>(ReflectionHelpers.<List<View>>getField(global, "mViews"));
            for (int i = views.size() - 1; i >= 0; i--) {
                View root = views.get(i);
                // Hidden roots, background activities' windows and duplicates are left out.
                if (root.isShown() && !behind.contains(root) && !roots.contains(root)) {
                    roots.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The front decor is added when the window manager list does not hold it, so the front
        // window is always among the roots.
        if (front != null && !roots.contains(front)) {
            roots.add(front);
        }
        if (front != null) {
            // As on a phone, the front activity's window lies below its own dialogs, also those it
            // showed before its window was added (from onCreate).
            Object token = ReflectionHelpers.getField(activity().getWindow(), "mAppToken");
            int at = roots.indexOf(front);
            roots.remove(at);
            for (int i = 0; i < roots.size(); i++) {
                if (roots.get(i).getLayoutParams() instanceof WindowManager.LayoutParams
                        && ((WindowManager.LayoutParams) roots.get(i).getLayoutParams()).token == token) {
                    // The front window moves to just after the last window with its token, so it
                    // lies below all of them. For example, with roots [toast, front, dialog] and
                    // the dialog owned by the activity, removing front gives at=1; the dialog is
                    // now at 1, so at becomes 2 and the result is [toast, dialog, front].
                    at = Math.max(at, i + 1);
                }
            }
            roots.add(at, front);
        }
        return roots;
    }

    /**
     * The first shown view of any window the user sees, the top window first, that is wanted, or
     * null; a window that fills the screen hides the windows below it.
     */
    public View findInWindows(java.util.function.Predicate<View> wanted) {
        // The activity's decor gives the screen size that each window is compared against.
        View screen = activity().getWindow().getDecorView();
        for (View root : windows()) {
            View found = findShown(root, wanted);
            if (found != null) {
                return found;
            }
            // A window at least as large as the activity's ends the search, because the windows
            // below it are hidden.
            if (root.getWidth() >= screen.getWidth() && root.getHeight() >= screen.getHeight()) {
                return null;
            }
        }
        return null;
    }

    private View shownInWindows(String what, java.util.function.Predicate<View> wanted) {
        View found = findInWindows(wanted);
        if (found == null) {
            throw new IllegalStateException("no view " + what + " on the screen; on screen: "
                    + String.join(", ", shownViews()));
        }
        return found;
    }

    /** The shown view with the id of that name in any window the user sees. */
    public View viewInWindows(String idName) {
        return viewInWindows(idName, 1);
    }

    /** The n-th (from 1) shown view with the id of that name in any window the user sees. */
    public View viewInWindows(String idName, int n) {
        int id = activity().getResources().getIdentifier(idName, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id named " + idName);
        }
        // A one-element array counts matches inside the lambda, which cannot change a local. For
        // example, n=2 returns the second match in search order.
        int[] seen = {0};
        return shownInWindows(idName + (n > 1 ? " #" + n : ""), view -> view.getId() == id && ++seen[0] == n);
    }

    /** The shown view in any window whose content description is the text (or the string resource of that name). */
    public View describedInWindows(String description) {
        String wanted = text(description);
        return shownInWindows("described as " + wanted,
                view -> view.getContentDescription() != null && wanted.contentEquals(view.getContentDescription()));
    }

    /** The shown view in any window of that class (by simple name, its own or a superclass's). */
    public View classInWindows(String simpleName) {
        return classInWindows(simpleName, 1);
    }

    /** The n-th (from 1) shown view in any window of that class (by simple name, its own or a superclass's). */
    public View classInWindows(String simpleName, int n) {
        int[] seen = {0};
        return shownInWindows("of class " + simpleName + (n > 1 ? " #" + n : ""), view -> {
            // Walks up the superclasses, so classInWindows("TextView") also finds a Button.
            for (Class<?> type = view.getClass(); type != null; type = type.getSuperclass()) {
                if (type.getSimpleName().equals(simpleName)) {
                    // The count goes up at the first matching class only, so each view counts
                    // once.
                    return ++seen[0] == n;
                }
            }
            return false;
        });
    }

    /**
     * The shown view in any window whose text, or whose child's text, is the text (or the string
     * resource of that name). A list that holds it further on is scrolled as the user does until
     * its row shows in full.
     */
    public View textInWindows(String text) throws InterruptedException {
        String wanted = text(text);
        java.util.function.Predicate<View> shows = view -> view instanceof TextView
                && wanted.contentEquals(((TextView) view).getText());
        View found = findInWindows(shows);
        // A match that is already fully in view is returned at once; one cut off by its list's
        // edge is looked for again by scrolling.
        if (found != null && inFullInItsList(found)) {
            return found;
        }
        List<View> lists = new ArrayList<>();
        for (View root : windows()) {
            collectShown(root, android.widget.AbsListView.class, lists);
        }
        for (View each : lists) {
            android.widget.AbsListView list = (android.widget.AbsListView) each;
            // Each position is selected in turn, with 60 ms for the list to lay out its rows; the
            // first row found in full is returned.
            for (int i = 0; i < list.getCount(); i++) {
                list.setSelection(i);
                idle(60);
                View row = findShown(list, shows);
                if (row != null && inFullInItsList(row)) {
                    return row;
                }
            }
        }
        // When no list shows it in full, the partly shown match is still returned.
        if (found != null) {
            return found;
        }
        throw new IllegalStateException("nothing shows " + wanted + "; on screen: " + String.join(", ", shownViews()));
    }

    /** A tap on the view showing the text; in a list row with a switch, a tap on the switch, as a user turns it. */
    public void tapText(String text) throws InterruptedException {
        View found = textInWindows(text);
        View row = found;
        // Climbs to the list row, the ancestor whose parent is the list, or to the root when there
        // is no list.
        while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        List<View> switches = new ArrayList<>();
        if (row.getParent() instanceof android.widget.AbsListView) {
            collectShown(row, android.widget.CompoundButton.class, switches);
        }
        // Exactly one switch in the row gets the tap; with none or several, the text view gets it.
        tap(switches.size() == 1 ? switches.get(0) : found);
    }

    /** Whether the view lies whole inside the list that holds it (true outside a list). */
    private static boolean inFullInItsList(View view) {
        View list = view;
        while (list.getParent() instanceof View && !(list instanceof android.widget.AbsListView)) {
            list = (View) list.getParent();
        }
        if (!(list instanceof android.widget.AbsListView)) {
            return true;
        }
        int[] at = new int[2];
        int[] listAt = new int[2];
        view.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Only the vertical extent is checked. For example, in a list at y=100 with height 500, a
        // row at y=560 with height 60 ends at 620, past 600, so it is not whole.
        return at[1] >= listAt[1] && at[1] + view.getHeight() <= listAt[1] + list.getHeight();
    }

    private static void collectShown(View view, Class<?> type, List<View> into) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            into.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectShown(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    /** A tap on the shown view with the id of that name. */
    public void tap(String idName) throws InterruptedException {
        tap(view(idName));
    }

    /** A finger down and up on the middle of the view, through its window. */
    public void tap(View view) throws InterruptedException {
        // 80 ms down is well under the long-press timeout.
        longPress(view, 80);
    }

    /** A finger held on the middle of the view for the given time, then lifted, through its window. */
    public void longPress(View view, long millis) throws InterruptedException {
        // A view that has just come up takes the finger once it has its place on the screen.
        // (a view put back on the screen keeps its place without a new layout pass)
        waitUntil("the view to tap laid out", TIMEOUT_MS, () -> view.isLaidOut()
                || view.isAttachedToWindow() && view.getWidth() > 0 && view.getHeight() > 0);
        // The coordinates are in the view's own window and the events go to its root view, so
        // dialogs and popups get their own taps.
        float[] at = middle(view);
        // Both events share one down time, so the app sees one gesture.
        long down = SystemClock.uptimeMillis();
        touch(view.getRootView(), down, MotionEvent.ACTION_DOWN, at[0], at[1]);
        // Real time passes while the finger is down; pressed is set, so step moves the clock by at
        // most STEP_MS per step.
        idle(millis);
        touch(view.getRootView(), down, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A finger put on the middle of the view and drawn by dx, dy pixels, through its window. */
    public void drag(View view, float dx, float dy) throws InterruptedException {
        float[] at = middle(view);
        float x = at[0];
        float y = at[1];
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        // Eight moves 20 ms apart; for example, dx=400 moves by 50, 100, up to 400 px, and the up
        // lands at the full offset.
        for (int i = 1; i <= 8; i++) {
            idle(STEP_MS);
            touch(root, down, MotionEvent.ACTION_MOVE, x + dx * i / 8, y + dy * i / 8);
        }
        touch(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** The middle of the view in its window. */
    private static float[] middle(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    /** A tap on the preview at the given fractions of its width and height (a focus point). */
    public void tapPreview(float fractionX, float fractionY) throws InterruptedException {
        View preview = view("preview");
        int[] location = new int[2];
        preview.getLocationInWindow(location);
        float x = location[0] + preview.getWidth() * fractionX;
        float y = location[1] + preview.getHeight() * fractionY;
        long down = SystemClock.uptimeMillis();
        // The touch goes to the activity's window, which holds the preview.
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(80);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Two fingers on the middle of the preview, one above the other, drawn apart (out) or
     * together (in) quickly as a user pinches: from 300 to 1300 pixels apart or back.
     */
    public void pinchPreview(boolean out) throws InterruptedException {
        // Out spreads the fingers from 300 to 1300 px apart; in brings them from 1300 back to 300.
        pinch(view("preview"), out ? 300 : 1300, out ? 1300 : 300);
    }

    /**
     * Two fingers on the middle of the view, one above the other, drawn from `from` to `to`
     * pixels apart quickly as a user pinches, then lifted.
     */
    public void pinch(View view, float from, float to) throws InterruptedException {
        float[] center = middle(view);
        long down = SystemClock.uptimeMillis();
        // The pointer index, shifted into the action, names the second finger as the one going
        // down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down alone, half the span above the middle; for example, -150 px
        // for from=300.
        pointers(down, MotionEvent.ACTION_DOWN, center, new float[] {-from / 2});
        pointers(down, MotionEvent.ACTION_POINTER_DOWN | second, center, new float[] {-from / 2, from / 2});
        for (int i = 1; i <= 10; i++) {
            // Ten even steps; for example, 300 to 1300 gives spans 400, 500, up to 1300.
            float span = from + (to - from) * i / 10;
            pointers(down, MotionEvent.ACTION_MOVE, center, new float[] {-span / 2, span / 2});
        }
        // The second finger lifts first, then the first, the reverse of the order they went down.
        pointers(down, MotionEvent.ACTION_POINTER_UP | second, center, new float[] {-to / 2, to / 2});
        pointers(down, MotionEvent.ACTION_UP, center, new float[] {-to / 2});
        // After the fingers lift, 300 ms of running lets the zoom settle.
        idle(300);
    }

    /** A touch event of fingers at the centre's x and the centre's y moved by the offsets. */
    private void pointers(long downTime, int action, float[] center, float[] offsets) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[offsets.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[offsets.length];
        for (int i = 0; i < offsets.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = center[0];
            coords[i].y = center[1] + offsets[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // All the events carry the same down time and nothing runs between them, so the pinch is
        // quick.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, offsets.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Sent through the activity, so a pinch only reaches the activity's own window.
        activity().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * The screen goes off (the power key): the front activity pauses and stops, the phone is no
     * longer interactive and the system tells the apps.
     */
    public void screenOff() throws InterruptedException {
        shadowOf((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(300);
        // If the app has not finished or destroyed the activity in response to the broadcast, the
        // host pauses and stops it.
        if (!activity().isFinishing() && !activity().isDestroyed()) {
            controller.pause().stop();
            idle(300);
        }
    }

    /** The screen comes on again: the phone is interactive and the front activity comes back. */
    public void screenOn() throws InterruptedException {
        shadowOf((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A destroyed activity is left as it is; otherwise it restarts, resumes and regains focus.
        if (!activity().isDestroyed()) {
            controller.restart().resume().windowFocusChanged(true);
        }
        idle(300);
    }

    /** A finger drawn across the middle of the window: left, right, up or down. */
    public void swipe(String direction) throws InterruptedException {
        View root = activity().getWindow().getDecorView();
        float cx = root.getWidth() / 2f;
        float cy = root.getHeight() / 2f;
        // A unit direction: left gives dx=-1 and up gives dy=-1; any other word leaves both at 0
        // and throws.
        float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) {
            throw new IllegalArgumentException("swipe:left|right|up|down");
        }
        // The reach is 35% of the shorter side. For example, a 1080x1920 window gives 378 px each
        // side of the centre, so a right swipe runs from x=162 to x=918.
        float reach = Math.min(root.getWidth(), root.getHeight()) * 0.35f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, cx - dx * reach, cy - dy * reach);
        for (int i = 1; i <= 8; i++) {
            idle(STEP_MS);
            // t goes from -0.75 to 1 in steps of 0.25: i=1 gives -0.75 and i=8 gives 1.
            float t = -1 + 2 * i / 8f;
            touch(down, MotionEvent.ACTION_MOVE, cx + dx * reach * t, cy + dy * reach * t);
        }
        touch(down, MotionEvent.ACTION_UP, cx + dx * reach, cy + dy * reach);
    }

    private void touch(long downTime, int action, float x, float y) {
        touch(activity().getWindow().getDecorView(), downTime, action, x, y);
    }

    /** A touch event at a point of the window whose root view that is: the activity's or a dialog's or popup's. */
    private void touch(View root, long downTime, int action, float x, float y) {
        // As on a phone, the touch reaches the app through its main thread after what the app had
        // already posted there (a capture's end that lifts its touch barrier).
        shadowOf(Looper.getMainLooper()).idle();
        // A single-pointer event with no meta state; its event time is the looper clock and its
        // down time is the gesture's start.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        // pressed stays true from down until up, so step limits the clock's moves while the
        // gesture is in progress.
        pressed = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
        // For the activity's window, the event goes through the activity's dispatchTouchEvent, so
        // its own touch handling runs; other windows get it at their root.
        if (root == activity().getWindow().getDecorView()) {
            activity().dispatchTouchEvent(event);
        } else {
            root.dispatchTouchEvent(event);
        }
        event.recycle();
    }

    /** A key press by name (VOLUME_DOWN, KEYCODE_CAMERA, BACK) or code. */
    public void key(String name) throws InterruptedException {
        // A number is taken as a key code, for example "24". A name gets the KEYCODE_ prefix, so
        // VOLUME_DOWN and KEYCODE_VOLUME_DOWN name the same key.
        int code = name.matches("\\d+") ? Integer.parseInt(name)
                : KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        // The key goes to the top window that takes focus, as on a phone.
        View window = activity().getWindow().getDecorView();
        for (View root : windows()) {
            // The first root, top first, that is not a window-manager window with
            // FLAG_NOT_FOCUSABLE takes the key; when none does, the activity's window keeps it.
            if (!(root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams)
                    || (((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags
                    & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                window = root;
                break;
            }
        }
        long down = SystemClock.uptimeMillis();
        // Both events share one down time and are 80 ms apart, which keeps it a short press.
        key(window, new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        idle(80);
        key(window, new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** A key event to the window whose root view that is: the activity's or a dialog's or popup's. */
    private void key(View root, KeyEvent event) {
        // pressed is true only between the down and the up, which limits the clock's moves in
        // step.
        pressed = event.getAction() == KeyEvent.ACTION_DOWN;
        if (root == activity().getWindow().getDecorView()) {
            activity().dispatchKeyEvent(event);
        } else {
            root.dispatchKeyEvent(event);
        }
    }

    /** The current mode's name and title, as the app's plugin manager holds it, or null. */
    public ModeConfiguration currentMode() {
        if (!(activity() instanceof CameraActivity)) {
            return null;
        }
        // The plugin manager is read by reflection from the current module; a null at any point
        // along the way gives null.
        Object module = ((CameraActivity) activity()).getCurrentCameraModule();
        PluginManager pluginManager = module == null ? null : ReflectionHelpers.getField(module, "pluginManager");
        ModePluginWrap mode = pluginManager == null ? null : pluginManager.getCurrentMode();
        return mode == null ? null : mode.getModeConfiguration();
    }

    /** The facing of the camera that streams: "back", "front", or null while none does. */
    public String streamingCamera() {
        List<String> streaming = CameraHardware.streamingCameras();
        if (streaming.isEmpty()) {
            return null;
        }
        // Only the first streaming camera counts, and any id other than the back one is reported
        // as front.
        return CameraHardware.BACK.equals(streaming.get(0)) ? "back" : "front";
    }

    /**
     * Taps the camera switch button (it has no id; its content description names the camera) and
     * waits for the other camera to stream.
     */
    public void switchCamera() throws InterruptedException {
        String before = streamingCamera();
        View button;
        try {
            // One of the two descriptions is on screen. viewByDescription throws when a
            // description is absent, so a miss on the first falls through to the second.
            button = viewByDescription("accessibility_camera_picker_back");
        } catch (IllegalStateException e) {
            button = viewByDescription("accessibility_camera_picker_front");
        }
        tap(button);
        waitUntil("the other camera streaming", TIMEOUT_MS,
                () -> streamingCamera() != null && !streamingCamera().equals(before));
        ModeConfiguration mode = currentMode();
        if (mode != null && "com.huawei.camera2.mode.beauty.BeautyMode".equals(mode.modeName)
                && !(activity() instanceof com.huawei.camera.controller.SecureCameraActivity)
                && com.huawei.camera.model.capture.beautyme.BeautyMeImpl.instance().isBeautyMeSupported()
                && !beautyMeIntroAnswered()) {
            // On a phone with the beauty-me library the intro shows a moment after the switch until the user has answered it once.
            passBeautyMeIntro();
        }
    }

    /**
     * Opens the mode menu as a user does (a swipe to the right over the preview), taps the mode
     * with that title (or the string resource of that name) and waits for it to run.
     */
    public void switchMode(String title) throws InterruptedException {
        String wanted = text(title);
        tapInModeMenu(wanted);
        // Waits until the menu has closed and the current mode's title equals the wanted text.
        waitUntil("the " + wanted + " mode on the main screen", TIMEOUT_MS, () -> !isShown("mode_menu_page")
                && currentMode() != null && wanted.equals(modeTitle(currentMode())));
    }

    /** Opens the mode menu as a user does (a swipe to the right over the preview) and taps the tile with that title. */
    public void tapInModeMenu(String title) throws InterruptedException {
        swipe("right");
        waitUntil("the mode menu", TIMEOUT_MS, () -> isShown("mode_menu_page"));
        // The menu gets 500 ms to settle before its tiles are read.
        idle(500);
        // The tile is the parent of the title text, so the tap lands on the whole tile.
        tap((View) viewWithText("capture_title", text(title)).getParent());
    }

    /**
     * Taps the tile with that title in the mode menu and waits for what it brings: the mode on the
     * main screen, another screen in front (More), or another app asked for (3D panorama).
     */
    public void chooseMode(String title) throws InterruptedException {
        String wanted = text(title);
        Activity before = activity();
        int asked = otherAppRequests;
        tapInModeMenu(wanted);
        // Ends on whichever comes first: a new front activity, a new request for another app, or
        // the mode running. && binds tighter than ||, so the last three conditions are taken
        // together.
        waitUntil("the " + wanted + " tile's screen", TIMEOUT_MS, () -> activity() != before
                || otherAppRequests > asked || !isShown("mode_menu_page")
                && currentMode() != null && wanted.equals(modeTitle(currentMode())));
    }

    /** The title the mode menu shows for a mode. */
    public String modeTitle(ModeConfiguration mode) {
        // The explicit title is used first, then the title resource, then the mode's name.
        return mode.modeTitle != null ? mode.modeTitle : mode.modeTitleId != 0 ? activity().getString(mode.modeTitleId) : mode.modeName;
    }

    /**
     * Presses the shutter button and waits for the picture that the app's storage code saves:
     * returns its file once the file is written and its media row tells its size.
     */
    public File takePicture() throws InterruptedException {
        // The rows are counted before the tap, so only a row added after it counts as the new
        // picture.
        int before = mediaRows().size();
        tap("shutter_button");
        waitUntil("the saved picture", TIMEOUT_MS, () -> savedPicture(before) != null);
        return savedPicture(before);
    }

    /** The file of the newest media row after the first rows, once written in full, or null. */
    private File savedPicture(int rowsBefore) {
        List<ContentValues> rows = mediaRows();
        if (rows.size() <= rowsBefore) {
            return null;
        }
        ContentValues row = rows.get(rows.size() - 1);
        Long size = row.getAsLong(MediaStore.MediaColumns.SIZE);
        File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The file is written in full when its length equals the size the row records. For
        // example, a row saying 2,000,000 bytes for a file still at 1,500,000 gives null, and the
        // wait goes on.
        return size != null && size > 0 && file.length() == size ? file : null;
    }

    /** The media store's rows, oldest first. */
    public List<ContentValues> mediaRows() {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, null, null, MediaStore.MediaColumns._ID)) {
            // A null cursor gives an empty list.
            while (cursor != null && cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The files in the phone's storage and the app's own files, with their sizes. */
    public Map<String, Long> listFiles() {
        // A TreeMap keeps the paths sorted, so listings come out in the same order each time.
        Map<String, Long> files = new TreeMap<>();
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(context.getFilesDir());
        for (File root : roots) {
            collectFiles(root, files);
        }
        return files;
    }

    private static void collectFiles(File file, Map<String, Long> into) {
        // listFiles gives null for a plain file and for a missing or unreadable folder; only a
        // real file is added.
        File[] children = file.listFiles();
        if (children == null) {
            if (file.isFile()) {
                into.put(file.getAbsolutePath(), file.length());
            }
            return;
        }
        for (File child : children) {
            collectFiles(child, into);
        }
    }

    /** The shown views that have an id, by id name, with their text where they show one. */
    public List<String> shownViews() {
        List<String> shown = new ArrayList<>();
        if (controller != null) {
            describeShown(activity().getWindow().getDecorView(), shown);
        }
        return shown;
    }

    private static void describeShown(View view, List<String> into) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // Only views with a positive id are named.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            String name;
            try {
                // An id with no resource name is shown as its hex value instead, for example
                // #7f0a0012.
                name = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                name = "#" + Integer.toHexString(view.getId());
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                name += "=\"" + ((TextView) view).getText() + "\"";
            }
            into.add(name);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describeShown(group.getChildAt(i), into);
            }
        }
    }

    /** The window as the screen shows it, drawn into a PNG. */
    public File screenshot(File file) throws IOException {
        View root = activity().getWindow().getDecorView();
        // A window that is not laid out yet gives null, not a file.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The display shows black where the window draws nothing.
        canvas.drawColor(Color.BLACK);
        // As a display frame does: view animations are drawn at the window's drawing time.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        root.draw(canvas);
        // The parent folders are made first; for PNG, the quality value has no effect.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Makes the phone report another value for one of its camera's characteristics, as another
     * phone model would; called before the app opens the camera.
     */
    public static <T> void phoneReports(String cameraId, android.hardware.camera2.CameraCharacteristics.Key<T> key,
            T value) {
        // The characteristics object for that camera id is changed in place, so the app sees the
        // new value on any query made after this call.
        org.robolectric.shadows.ShadowCameraCharacteristics characteristics =
                org.robolectric.shadow.api.Shadow.extract(CameraHardware.characteristics(cameraId));
        characteristics.set(key, value);
    }

    /** The SD card leaves the phone: its volume goes and the system tells the apps (MEDIA_EJECT, MEDIA_REMOVED). */
    public void removeSdCard() {
        android.os.storage.StorageManager storage =
                (android.os.storage.StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        org.robolectric.shadows.ShadowStorageManager shadowStorage = org.robolectric.shadow.api.Shadow.extract(storage);
        List<android.os.storage.StorageVolume> removed = new ArrayList<>();
        List<android.os.storage.StorageVolume> kept = new ArrayList<>();
        // The removable volumes are split off, and the volume list is rebuilt from the others.
        for (android.os.storage.StorageVolume volume : shadowStorage.getVolumeList()) {
            (volume.isRemovable() ? removed : kept).add(volume);
        }
        shadowStorage.resetStorageVolumeList();
        for (android.os.storage.StorageVolume volume : kept) {
            shadowStorage.addStorageVolume(volume);
        }
        for (android.os.storage.StorageVolume volume : removed) {
            android.net.Uri path = android.net.Uri.fromFile(volume.getPathFile());
            // Each removable volume sends eject and then removed, with the volume's path as the
            // data.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, path));
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, path));
        }
    }

    /** The system reports the SD card faulty (the abnormal SD card broadcast, volume state 23). */
    public void reportSdCardFaulty() {
        context.sendBroadcast(new Intent("android.intent.action.MEDIA_ABNORMAL_SD")
                .putExtra("android.os.storage.extra.VOLUME_NEW_STATE", 23));
    }

    /** The phone is locked behind a secure lock screen (true), or unlocked. */
    public void lockScreen(boolean locked) {
        android.app.KeyguardManager keyguard =
                (android.app.KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // All four keyguard flags follow the single value, so locked and secure always change
        // together here.
        shadowOf(keyguard).setIsDeviceSecure(locked);
        shadowOf(keyguard).setIsKeyguardSecure(locked);
        shadowOf(keyguard).setKeyguardLocked(locked);
        shadowOf(keyguard).setInRestrictedInputMode(locked);
    }

    /** The phone's network connects (true) or goes (false), and the system tells the apps. */
    public void network(boolean connected) {
        android.net.ConnectivityManager connectivity =
                (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected means an active Wi-Fi network, and null means no active network; the broadcast
        // then tells the registered receivers.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** The phone's region (ro.product.locale.region), as the phone's maker sets it: CN in China. */
    public void region(String region) {
        // Overrides the system property for this run, so the app reads this region from here on.
        org.robolectric.shadows.ShadowSystemProperties.override("ro.product.locale.region", region);
    }

    /** A phone call is in progress (true: off the hook), or ends. */
    public void call(boolean inCall) {
        android.telephony.TelephonyManager telephony =
                (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(inCall ? android.telephony.TelephonyManager.CALL_STATE_OFFHOOK
                : android.telephony.TelephonyManager.CALL_STATE_IDLE);
    }

    /** The GPS gets a fix at that latitude and longitude. */
    public void gpsFix(double latitude, double longitude) {
        android.location.LocationManager locationManager =
                (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // An accuracy of 5 m with the current wall time and elapsed time, so the location reads as
        // fresh.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** The phone plays music at that volume (0: the music stops). */
    public void playMusic(int volume) {
        android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volume, 0);
        // Music is active exactly when the volume is above 0.
        shadowOf(audio).setIsMusicActive(volume > 0);
    }

    /** Another app goes onto the phone: its package, with the exported activity of that class if one is named. */
    public void installPackage(String packageName, String activityClass) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        if (activityClass != null) {
            ActivityInfo activity = new ActivityInfo();
            activity.packageName = packageName;
            activity.name = activityClass;
            activity.applicationInfo = info.applicationInfo;
            // Exported so that other apps may start it; it is the package's only activity.
            activity.exported = true;
            info.activities = new ActivityInfo[] {activity};
        }
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * The system sends the broadcast, with these extras (or none), to the apps; the battery's state
     * is sticky, as Android keeps it for receivers that register later.
     */
    public void broadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The battery state goes out sticky, so a receiver that registers later still gets the
        // last one when it registers.
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            context.sendStickyBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }
    }

    /** The app's content provider of that authority, as the system starts it for its first client. */
    private void provide(String authority) throws ClassNotFoundException {
        // A provider already registered for the authority is reused, so each authority gets one
        // provider.
        if (org.robolectric.shadows.ShadowContentResolver.getProvider(android.net.Uri.parse("content://" + authority)) != null) {
            return;
        }
        android.content.pm.ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
        if (info == null) {
            throw new IllegalArgumentException("no content provider " + authority);
        }
        @SuppressWarnings("unchecked")
        Class<? extends android.content.ContentProvider> type =
                (Class<? extends android.content.ContentProvider>) Class.forName(info.name);
        // setupContentProvider creates the provider, attaches it and registers it under the
        // authority.
        Robolectric.setupContentProvider(type, authority);
    }

    /** Another app calls a method of the app's content provider, with these extras (or none), as the phone's backup app does. */
    public Bundle callProvider(String authority, String method, String arg, Bundle extras) throws ClassNotFoundException {
        provide(authority);
        return context.getContentResolver().call(android.net.Uri.parse("content://" + authority), method, arg, extras);
    }

    /** Another app opens a file of the app's content provider and reads it: its size in bytes, or -1 when the provider gives no file. */
    public long openProviderFile(android.net.Uri uri) throws ClassNotFoundException, IOException {
        provide(uri.getAuthority());
        long size = 0;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return -1;
            }
            byte[] buffer = new byte[8192];
            // Reads to the end in 8 KB pieces; the total read is the file's size in bytes.
            for (int read; (read = in.read(buffer)) > 0; ) {
                size += read;
            }
        }
        return size;
    }

    /** Another app inserts a row into the app's content provider. */
    public android.net.Uri insertIntoProvider(android.net.Uri uri, ContentValues values) throws ClassNotFoundException {
        provide(uri.getAuthority());
        return context.getContentResolver().insert(uri, values);
    }

    /** Another app queries the app's content provider: the rows it answers. */
    public List<ContentValues> queryProvider(android.net.Uri uri) throws ClassNotFoundException {
        provide(uri.getAuthority());
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                rows.add(row);
            }
        }
        return rows;
    }

    /** The quick actions the app's quick-action service offers the phone's launcher for the camera. */
    public List<com.huawei.android.quickaction.QuickAction> quickActions() {
        // A new service is created on each call, so the actions are built afresh every time.
        return Robolectric.buildService(ForceTouchQuickActionService.class).create().get()
                .onGetQuickActions(new ComponentName(context, CameraActivity.class));
    }

    /** The title of a quick action. */
    public static String quickActionTitle(com.huawei.android.quickaction.QuickAction action) {
        // Read by reflection. The cast makes the call String.valueOf(Object), so a null title
        // gives "null" and any other value gives its text.
        return String.valueOf((Object) ReflectionHelpers.getField(action, "title"));
    }

    /** The launcher fires the quick action at that place (from 1) and the system starts what it asks for. */
    public Activity startQuickAction(int number) throws Exception {
        // Numbered from 1, so startQuickAction(2) fires the second action.
        com.huawei.android.quickaction.QuickAction action = quickActions().get(number - 1);
        android.content.IntentSender sender = ReflectionHelpers.getField(action, "intentSender");
        // The start the sender asks for is only recorded; the host then launches the recorded
        // intent, and launch ends the old task when the intent clears it.
        sender.sendIntent(context, 0, null, null, null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) {
            throw new IllegalStateException("the quick action started nothing");
        }
        return launch(next);
    }

    /** The system restarts a sticky service of the app after its process died: a new service gets a null intent. */
    public Service restartService(String className) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
        Service service = Robolectric.buildService(type).create().get();
        // A null intent with START_FLAG_RETRY and start id 1; the new service is not kept in
        // services.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1);
        return service;
    }

    /** The result an activity set for its caller: its code and extras. */
    public static String result(Activity activity) {
        org.robolectric.shadows.ShadowActivity shadow = shadowOf(activity);
        Intent data = shadow.getResultIntent();
        // Gives the result code, plus the data intent and its extras when they are set.
        return "result code " + shadow.getResultCode()
                + (data == null ? "" : ", data " + data + (data.getExtras() == null ? "" : " " + data.getExtras()));
    }

    /** The dialogs the app shows, each with its texts. */
    public List<String> shownDialogs() {
        List<String> shown = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing and with a window are listed, each as its class name
            // followed by its texts in view order.
            if (dialog.isShowing() && dialog.getWindow() != null) {
                List<String> texts = new ArrayList<>();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                shown.add(dialog.getClass().getSimpleName() + " " + texts);
            }
        }
        return shown;
    }

    private static void collectTexts(View view, List<String> into) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.add("\"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * A watch with its camera app connects to the phone: it answers the app's check that it is
     * ready, acknowledges each preview frame and prints each kind of message it gets once.
     */
    public void connectWatch(String id) {
        // A synchronized set of the paths seen, so each kind of message is printed once.
        Set<String> seen = java.util.Collections.synchronizedSet(new HashSet<>());
        com.google.android.gms.wearable.WearableNetwork.addNode(id, "Watch", event -> {
            if (seen.add(event.getPath())) {
                System.out.println("[host] the watch got " + event.getPath());
            }
            // A readiness check is answered on state_from_watch with camera_state set to
            // available.
            if ("check_watch_state".equals(event.getPath())) {
                com.google.android.gms.wearable.DataMap state = new com.google.android.gms.wearable.DataMap();
                state.putString("camera_state", "available");
                com.google.android.gms.wearable.WearableNetwork.sendMessageFromNode(id, "state_from_watch",
                        state.toByteArray());
            } else if ("preview".equals(event.getPath())) {
                // Each preview frame is acknowledged on preview_received, with its time, size and
                // number copied back.
                com.google.android.gms.wearable.DataMap frame =
                        com.google.android.gms.wearable.DataMap.fromByteArray(event.getData());
                com.google.android.gms.wearable.DataMap ack = new com.google.android.gms.wearable.DataMap();
                ack.putLong("current_time", frame.getLong("current_time"));
                ack.putLong("frame_size", frame.getLong("frame_size"));
                ack.putLong("frame_num", frame.getLong("frame_num"));
                com.google.android.gms.wearable.WearableNetwork.sendMessageFromNode(id, "preview_received",
                        ack.toByteArray());
            }
        });
    }
}
