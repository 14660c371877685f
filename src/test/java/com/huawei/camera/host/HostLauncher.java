package com.huawei.camera.host;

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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The host launcher: plays the Android system's part for one run of the app under Robolectric.
 * It plugs in the camera device stand-in, starts the entry point named in the system property
 * host.args (the launcher intent by default), grants permissions when the app asks as a user would,
 * gives each TextureView a SurfaceTexture and reports its frames as the display does, runs the
 * looper, delivers the user input from host.args, then writes a screenshot and prints what the app
 * shows and what it saved. Not named *Test, so it runs only when asked for:
 * mvn -B test -Dtest=HostLauncher -Dhost.args="tap:shutter_button wait:3000"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-xxhdpi", shadows = {ShadowHardwareCameraDevice.class, ShadowHardwareCameraDevice.ShadowHardwareHighSpeedSession.class,
        ShadowHardwareCaptureSession.class, ShadowHardwareImageReader.class,
        ShadowHardwareImageReader.ShadowHardwareSurfaceImage.class, ShadowHardwareSurfaceTexture.class,
        ShadowHardwareLegacyCamera.class})
public class HostLauncher {
    private static final long STEP_MS = 20;
    private static final long START_WAIT_MS = 3000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<TextureView, SurfaceTexture> textures = new IdentityHashMap<>();
    private ActivityController<? extends Activity> controller;
    private ShadowActivity.PermissionsRequest answered;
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
        screenshotDir.mkdirs();
        CameraHardware.install();
        Map<String, Long> filesBefore = listFiles();

        start(entry);
        idle(START_WAIT_MS);
        for (String step : steps) {
            System.out.println("[host] " + step);
            perform(step);
        }
        idle(STEP_MS);
        report(filesBefore);
    }

    /** Starts the entry point as the system would for the matching intent. */
    private void start(String entry) throws Exception {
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
        launchActivity(intent);
    }

    /**
     * activity:CLASS, action:ACTION (an activity), service:CLASS[:ACTION] or receiver:CLASS:ACTION.
     * Services and receivers are started here; null is returned for them.
     */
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

    private void launchActivity(Intent intent) throws Exception {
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
        if (controller != null) {
            controller.pause().stop();
        }
        System.out.println("[host] starting " + component.getClassName() + " for " + intent);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
    }

    private Activity activity() {
        return controller.get();
    }

    /** One input step from the command line. */
    private void perform(String step) throws Exception {
        String[] parts = step.split(":", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "wait":
                idle(Long.parseLong(argument));
                break;
            case "tap":
                tap(argument);
                break;
            case "key":
                key(argument);
                break;
            case "back":
                key("BACK");
                break;
            case "swipe":
                swipe(argument);
                break;
            case "shot":
                screenshot(argument.isEmpty() ? "step" + (++screenshots) : argument);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step
                        + " (use tap:ID, key:CODE, back, swipe:left|right|up|down, wait:MS, shot:NAME)");
        }
        idle(300);
    }

    /** Runs the app: the main looper with its clock, the background threads in real time. */
    private void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            answerPermissionRequest();
            feedTextureViews();
            followActivities();
            Thread.sleep(STEP_MS / 2);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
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
    private void followActivities() throws InterruptedException {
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
                    launchActivity(next);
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
        }
    }

    private View viewByIdName(String name) {
        int id = activity().getResources().getIdentifier(name, "id", context.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no view id named " + name);
        }
        View found = findShown(activity().getWindow().getDecorView(), id);
        if (found == null) {
            throw new IllegalStateException("no view " + name + " on the screen");
        }
        return found;
    }

    private static View findShown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findShown(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger down and up on the middle of the view, through the window. */
    private void tap(String idName) throws InterruptedException {
        View view = viewByIdName(idName);
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        idle(80);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    /** A finger drawn across the middle of the window in the given direction. */
    private void swipe(String direction) throws InterruptedException {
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
    private void key(String name) throws InterruptedException {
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

    /** The window as the screen shows it, drawn into a PNG. */
    private File screenshot(String name) throws IOException {
        View root = activity().getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The display composes the TextureViews' content under the window's views.
        canvas.drawColor(Color.BLACK);
        for (Map.Entry<TextureView, SurfaceTexture> entry : textures.entrySet()) {
            TextureView view = entry.getKey();
            Bitmap content = CameraHardware.textureContent(entry.getValue(), view.getWidth(), view.getHeight());
            if (content != null && view.isShown()) {
                int[] location = new int[2];
                view.getLocationInWindow(location);
                canvas.drawBitmap(content, location[0], location[1], null);
            }
        }
        Drawable windowBackground = root.getBackground();
        activity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        root.draw(canvas);
        activity().getWindow().setBackgroundDrawable(windowBackground);
        File file = new File(screenshotDir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] screenshot " + file.getAbsolutePath());
        return file;
    }

    /** What the screen shows, what the camera does and what the app stored. */
    private void report(Map<String, Long> filesBefore) throws IOException {
        if (controller != null) {
            Activity activity = activity();
            System.out.println("[host] activity: " + activity.getClass().getName()
                    + (activity.isFinishing() ? " (finishing)" : ""));
            System.out.println("[host] camera streaming: " + CameraHardware.streamingCameras());
            List<String> shown = new ArrayList<>();
            describeShown(activity.getWindow().getDecorView(), shown);
            System.out.println("[host] on screen: " + String.join(", ", shown));
            screenshot("screen");
        }
        Map<String, Long> filesAfter = listFiles();
        for (Map.Entry<String, Long> file : filesAfter.entrySet()) {
            Long before = filesBefore.get(file.getKey());
            if (before == null || !before.equals(file.getValue())) {
                System.out.println("[host] saved file: " + file.getKey() + " (" + file.getValue() + " bytes)");
            }
        }
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            ContentValues values = insert.getContentValues();
            System.out.println("[host] saved row: " + insert.getUri() + " " + values);
        }
    }

    /** The shown views that have an id, by id name, with their text where they show one. */
    private void describeShown(View view, List<String> into) {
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

    /** The files in the app's storage places: external storage, its own files and external files. */
    private Map<String, Long> listFiles() {
        Map<String, Long> files = new TreeMap<>();
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        roots.add(context.getFilesDir());
        File externalFiles = context.getExternalFilesDir(null);
        if (externalFiles != null) {
            roots.add(externalFiles);
        }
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
}
