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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera.controller.PluginInfoManagerService;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.function.hwwearable.EMUIWearLocalService;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.storageservice.RealStorageService;
import com.huawei.pluginmarket.server.PluginMarketServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * The Android system's part around the app under Robolectric, for the host launcher and for tests
 * (as a JUnit rule: it plugs the phone in before a test and closes the app after it). It plugs in
 * the phone (CameraHardware: cameras, storage, media store) and answers bindService for the app's
 * bound services with their real binders; starts an entry point as the system does for its intent;
 * runs the main looper with its clock while the app's threads run in real time; grants the
 * permissions the app asks for as a user would; gives each laid-out TextureView a SurfaceTexture
 * and reports its frames, as the display does; starts the activities the app starts in its own
 * package; delivers taps, keys and swipes through the window; and reads what the screen shows and
 * what the app saved.
 */
public class CameraAppRule extends ExternalResource {
    private static final long STEP_MS = 20;
    private static final long TIMEOUT_MS = 15000;
    // The app's services that it binds to.
    private static final Class<?>[] BOUND_SERVICES = {RealStorageService.class, PluginInfoManagerService.class,
            EMUIWearLocalService.class};
    private static PluginMarketServer pluginMarketServer;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<TextureView, SurfaceTexture> textures = new IdentityHashMap<>();
    private ActivityController<? extends Activity> controller;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;

    @Override
    protected void before() {
        install();
    }

    @Override
    protected void after() {
        finish();
    }

    /** Plugs the phone in and links the app's bound services. */
    public void install() {
        CameraHardware.install();
        for (Class<?> service : BOUND_SERVICES) {
            Intent intent = new Intent(context, service);
            @SuppressWarnings("unchecked")
            Service created = Robolectric.buildService((Class<? extends Service>) service, intent).create().get();
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), created.onBind(intent));
        }
    }

    /**
     * Starts the plugin market's stand-in server once a run on the catalogue the build writes
     * (beside the resource APK) and hands its port to the market.
     */
    public static synchronized void startPluginMarketServer() throws IOException {
        if (pluginMarketServer != null) {
            return;
        }
        Properties config = new Properties();
        try (InputStream in = CameraAppRule.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            config.load(in);
        }
        File buildDir = new File(config.getProperty("android_resource_apk")).getParentFile();
        pluginMarketServer = PluginMarketServer.start(new File(buildDir, "pluginmarket-catalogue"), 0);
        System.setProperty("pluginmarket.localPort", String.valueOf(pluginMarketServer.getPort()));
        System.out.println("[host] plugin market server on port " + pluginMarketServer.getPort());
    }

    /** Ends the started activities, the front one first, as the system does when the app is closed. */
    public void finish() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> each = started.get(i);
            if (!each.get().isDestroyed()) {
                if (!each.get().isFinishing()) {
                    each.get().finish();
                }
                if (each == controller) {
                    each.pause().stop();
                }
                each.destroy();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        started.clear();
    }

    /**
     * Starts an entry point as the system does for its intent: launcher, secure, still,
     * image-capture, video-capture, plugin-market, card-reader, activity:CLASS, action:ACTION (an
     * activity), service:CLASS[:ACTION] or receiver:CLASS:ACTION.
     */
    public void start(String entry) throws Exception {
        Intent intent;
        switch (entry) {
            case "launcher":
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
                startPluginMarketServer();
                intent = new Intent("com.huawei.android.intent.action.LAUNCH_PLUGIN_MARKET");
                break;
            case "card-reader":
                intent = new Intent().setClassName(context, "com.huawei.cardreader.CardCamera");
                break;
            default:
                intent = namedIntent(entry);
                if (intent == null) {
                    return;
                }
        }
        launch(intent);
    }

    /** Services and receivers are started here; null is returned for them. */
    private Intent namedIntent(String entry) throws Exception {
        String[] parts = entry.split(":", 3);
        switch (parts[0]) {
            case "activity":
                return new Intent().setClassName(context, parts[1]);
            case "action":
                return new Intent(parts[1]);
            case "service": {
                Intent intent = new Intent(parts.length > 2 ? parts[2] : null).setClassName(context, parts[1]);
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(parts[1]);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
                System.out.println("[host] started service " + parts[1]);
                return null;
            }
            case "receiver": {
                Intent intent = new Intent(parts[2]).setClassName(context, parts[1]);
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(parts[1]).getDeclaredConstructor().newInstance();
                receiver.onReceive(context, intent);
                System.out.println("[host] delivered " + parts[2] + " to " + parts[1]);
                return null;
            }
            default:
                throw new IllegalArgumentException("unknown entry point " + entry);
        }
    }

    /** Starts the activity that handles the intent, in front of the one running. */
    public Activity launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null) {
                throw new IllegalStateException("no activity handles " + intent);
            }
            ActivityInfo activityInfo = info.activityInfo;
            component = new ComponentName(activityInfo.packageName,
                    activityInfo.targetActivity != null ? activityInfo.targetActivity : activityInfo.name);
            intent.setComponent(component);
        }
        if (controller != null && !activity().isDestroyed()) {
            controller.pause().stop();
        }
        System.out.println("[host] starting " + component.getClassName() + " for " + intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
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
        waitUntil("the main screen with the camera streaming", TIMEOUT_MS,
                () -> isShown("shutter_button") && !CameraHardware.streamingCameras().isEmpty());
        return activity();
    }

    /** Taps through the user guide while it shows: its start button, then next until it ends. */
    public void passUserGuide() throws InterruptedException {
        for (int i = 0; i < 10 && isShown("user_guide_layout"); i++) {
            tap(isShown("user_guide_center_button") ? "user_guide_center_button" : "user_guide_right_button");
            idle(600);
        }
    }

    /** Declines the beauty-me intro, which beauty mode shows until the user has answered it once. */
    public void passBeautyMeIntro() throws InterruptedException {
        waitUntil("the beauty-me intro", 15000, () -> isShown("beauty_me_shut_beauty"));
        tap("beauty_me_shut_beauty");
        idle(500);
    }

    public Activity activity() {
        return controller.get();
    }

    public boolean hasActivity() {
        return controller != null;
    }

    /** Runs the app for the given time: the main looper with its clock, other threads in real time. */
    public void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        answerPermissionRequest();
        feedTextureViews();
        followActivities();
        Thread.sleep(STEP_MS / 2);
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; on screen: " + String.join(", ", shownViews()));
            }
            step();
        }
    }

    /**
     * The permission dialog: it comes up over the activity (which pauses and loses focus), the
     * user allows what it asks, and the activity gets the result and resumes.
     */
    private void answerPermissionRequest() {
        if (controller == null || activity().isFinishing()) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        controller.windowFocusChanged(false).pause();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        System.out.println("[host] user allows " + String.join(", ", request.requestedPermissions));
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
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
            if (textures.containsKey(view) || listener == null || view.getWidth() == 0 || view.getHeight() == 0
                    || !view.isAttachedToWindow()) {
                continue;
            }
            SurfaceTexture texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(view.getWidth(), view.getHeight());
            view.setSurfaceTexture(texture);
            texture.setOnFrameAvailableListener(t -> {
                if (view.getSurfaceTextureListener() != null && textures.get(view) == t) {
                    view.getSurfaceTextureListener().onSurfaceTextureUpdated(t);
                }
            });
            textures.put(view, texture);
            listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
        for (TextureView view : new ArrayList<>(textures.keySet())) {
            if (!view.isAttachedToWindow()) {
                SurfaceTexture texture = textures.remove(view);
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener == null || listener.onSurfaceTextureDestroyed(texture)) {
                    texture.release();
                }
            }
        }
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

    /** Starts the activities the app starts in its own package, and ends finished ones. */
    private void followActivities() {
        if (controller == null) {
            return;
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            ResolveInfo info = context.getPackageManager().resolveActivity(next, PackageManager.MATCH_DEFAULT_ONLY);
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
                System.out.println("[host] the app asked for another app: " + next);
            }
        }
        if (activity().isFinishing() && !activity().isDestroyed()) {
            System.out.println("[host] " + activity().getClass().getSimpleName() + " finished");
            controller.pause().stop().destroy();
            // The activity below it comes back to the front.
            started.remove(controller);
            if (!started.isEmpty() && !started.get(started.size() - 1).get().isDestroyed()) {
                controller = started.get(started.size() - 1);
                System.out.println("[host] back to " + activity().getClass().getSimpleName());
                controller.restart().resume().windowFocusChanged(true);
            }
        }
    }

    /** The shown view with the id of that name. */
    public View view(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id named " + idName);
        }
        View found = findShown(activity().getWindow().getDecorView(), view -> view.getId() == id);
        if (found == null) {
            throw new IllegalStateException("no view " + idName + " on the screen");
        }
        return found;
    }

    public boolean isShown(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", context.getPackageName());
        return id != 0 && findShown(activity().getWindow().getDecorView(), view -> view.getId() == id) != null;
    }

    /** The text of the app's string resource of that name, or the given text itself. */
    public String text(String nameOrText) {
        int id = activity().getResources().getIdentifier(nameOrText, "string", context.getPackageName());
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

    /** A tap on the shown view with the id of that name. */
    public void tap(String idName) throws InterruptedException {
        tap(view(idName));
    }

    /** A finger down and up on the middle of the view, through the window. */
    public void tap(View view) throws InterruptedException {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(80);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger put on the middle of the view and drawn by dx, dy pixels, through the window. */
    public void drag(View view, float dx, float dy) throws InterruptedException {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 8; i++) {
            idle(STEP_MS);
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 8, y + dy * i / 8);
        }
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /**
     * The screen goes off (the power key): the front activity pauses and stops, the phone is no
     * longer interactive and the system tells the apps.
     */
    public void screenOff() throws InterruptedException {
        shadowOf((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(300);
        if (!activity().isFinishing() && !activity().isDestroyed()) {
            controller.pause().stop();
            idle(300);
        }
    }

    /** The screen comes on again: the phone is interactive and the front activity comes back. */
    public void screenOn() throws InterruptedException {
        shadowOf((android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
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
        float dx = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        float dy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (dx == 0 && dy == 0) {
            throw new IllegalArgumentException("swipe:left|right|up|down");
        }
        float reach = Math.min(root.getWidth(), root.getHeight()) * 0.35f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, cx - dx * reach, cy - dy * reach);
        for (int i = 1; i <= 8; i++) {
            idle(STEP_MS);
            float t = -1 + 2 * i / 8f;
            touch(down, MotionEvent.ACTION_MOVE, cx + dx * reach * t, cy + dy * reach * t);
        }
        touch(down, MotionEvent.ACTION_UP, cx + dx * reach, cy + dy * reach);
    }

    private void touch(long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A key press by name (VOLUME_DOWN, KEYCODE_CAMERA, BACK) or code. */
    public void key(String name) throws InterruptedException {
        int code = name.matches("\\d+") ? Integer.parseInt(name)
                : KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            throw new IllegalArgumentException("unknown key " + name);
        }
        long down = SystemClock.uptimeMillis();
        activity().dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
        idle(80);
        activity().dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** The current mode's name and title, as the app's plugin manager holds it, or null. */
    public ModeConfiguration currentMode() {
        if (!(activity() instanceof CameraActivity)) {
            return null;
        }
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
            button = viewByDescription("accessibility_camera_picker_back");
        } catch (IllegalStateException e) {
            button = viewByDescription("accessibility_camera_picker_front");
        }
        tap(button);
        waitUntil("the other camera streaming", TIMEOUT_MS,
                () -> streamingCamera() != null && !streamingCamera().equals(before));
        ModeConfiguration mode = currentMode();
        if (mode != null && "com.huawei.camera2.mode.beauty.BeautyMode".equals(mode.modeName)) {
            // The intro shows a moment after the switch, unless it has been answered before.
            for (int i = 0; i < 100 && !isShown("beauty_me_shut_beauty"); i++) {
                idle(100);
            }
            if (isShown("beauty_me_shut_beauty")) {
                passBeautyMeIntro();
            }
        }
    }

    /**
     * Opens the mode menu as a user does (a swipe to the right over the preview), taps the mode
     * with that title (or the string resource of that name) and waits for it to run.
     */
    public void switchMode(String title) throws InterruptedException {
        String wanted = text(title);
        swipe("right");
        waitUntil("the mode menu", TIMEOUT_MS, () -> isShown("mode_menu_page"));
        idle(500);
        tap((View) viewWithText("capture_title", wanted).getParent());
        waitUntil("the " + wanted + " mode on the main screen", TIMEOUT_MS, () -> !isShown("mode_menu_page")
                && currentMode() != null && wanted.equals(modeTitle(currentMode())));
    }

    /** The title the mode menu shows for a mode. */
    public String modeTitle(ModeConfiguration mode) {
        return mode.modeTitle != null ? mode.modeTitle : mode.modeTitleId != 0 ? activity().getString(mode.modeTitleId) : mode.modeName;
    }

    /**
     * Presses the shutter button and waits for the picture that the app's storage code saves:
     * returns its file once the file is written and its media row tells its size.
     */
    public File takePicture() throws InterruptedException {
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
        return size != null && size > 0 && file.length() == size ? file : null;
    }

    /** The media store's rows, oldest first. */
    public List<ContentValues> mediaRows() {
        List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null, null, null, MediaStore.MediaColumns._ID)) {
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
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            String name;
            try {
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
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The display shows black where the window draws nothing.
        canvas.drawColor(Color.BLACK);
        // As a display frame does: view animations are drawn at the window's drawing time.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
