/*
 * Runs the camera screen for one activity. The constructor builds the bus and binds the first
 * platform services, and onCorePermissionsGranted builds the camera service, plugin manager,
 * controllers and views in a fixed order before loading the built-in plugins. The lifecycle
 * callbacks treat a null pluginManager as "setup has not run" and otherwise forward to each part
 * in an order that closing the camera and pausing the plugins depend on. Touches on the preview
 * pass through a dispatcher that picks one listener per gesture, and activity touches and keys are
 * checked against user action barriers. The surfaceAvailable condition ties the TextureView
 * callbacks to threads that call waitSurfaceFirstAvailable.
 */
package com.huawei.camera.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.R;
import com.huawei.bundle.BundleManagerProxy;
import com.huawei.camera2.api.cameraservice.CameraService;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.ActivityLifeCycleService;
import com.huawei.camera2.api.platform.service.CameraDeviceService;
import com.huawei.camera2.api.platform.service.DotsService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.function.bdreporter.ReporterExtension;
import com.huawei.camera2.api.platform.service.TouchEventService;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.uicontroller.ViewAnimation;
import com.huawei.camera2.cameraservice.CameraServiceImpl;
import com.huawei.camera2.controller.CaptureAvailableChecker;
import com.huawei.camera2.controller.CameraOnErrorProcessor;
import com.huawei.camera2.controller.LowBatteryController;
import com.huawei.camera2.controller.LowTempController;
import com.huawei.camera2.controller.OrientationController;
import com.huawei.camera2.controller.UserActionExecutorImpl;
import com.huawei.camera2.controller.UserInteractionController;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.event.UserInteractionEvent;
import com.huawei.camera2.impl.CameraEnvironmentImpl;
import com.huawei.camera2.platform.DefaultActivityLifeCycleService;
import com.huawei.camera2.platform.PlatformServiceManager;
import com.huawei.camera2.plugin.BuiltinPluginLoader;
import com.huawei.camera2.plugin.BuiltinPlugins;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.ui.container.PreviewArea;
import com.huawei.camera2.ui.element.DotsView;
import com.huawei.camera2.ui.element.ModeMenuView;
import com.huawei.camera2.ui.menu.item.RestoreDefaultItem;
import com.huawei.camera2.ui.page.FullScreenPage;
import com.huawei.camera2.ui.page.MainViewPage;
import com.huawei.camera2.ui.page.ModeMenuPage;
import com.huawei.camera2.ui.page.PageSwitchListener;
import com.huawei.camera2.ui.page.PageSwitcher;
import com.huawei.camera2.ui.page.SettingMenuPage;
import com.huawei.camera2.ui.page.SwipeOnPreviewListener;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CameraPerformanceRadar;
import com.huawei.camera2.utils.Coordinate;
import com.huawei.camera2.utils.CoordinateCalculator;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.LogImpl;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.ThreadEnforcer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The camera2 module: it creates the bus, the platform services, the camera service, the plugin
 * manager and the main screen, hands each its parts, and passes the activity's lifecycle and input
 * on to them. The parts are created once the core permissions are granted.
 */
public class CameraApi2Module extends PermissionActivityBaseApi implements UIController, PluginManagerController {
    private static final String TAG = "osgi NCAM_" + CameraApi2Module.class.getSimpleName();
    private final Bus bus;
    private final PlatformServiceManager platformService;
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it; showPreviewAnimation relies on this.
     */
    private final Handler uiUpdateHandler = new Handler(Looper.getMainLooper());
    private final UserActionExecutorImpl userActionExecutor = new UserActionExecutorImpl();
    private final DefaultActivityLifeCycleService activityLifeCycleService = new DefaultActivityLifeCycleService();
    /**
     * Opens when the preview surface becomes available or the module pauses, and closes when the
     * surface is destroyed.
     */
    private final ConditionVariable surfaceAvailable = new ConditionVariable();
    /**
     * A copy-on-write list lets a listener be added or removed while the dispatcher iterates it,
     * even from inside onTouch, without a ConcurrentModificationException; each loop sees a
     * snapshot.
     */
    private final List<OnTouchListener> previewTouchListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds screen coordinates, because getReachablePos intersects them with a rectangle built
     * from getRawX and getRawY. Entries stay until clearUnReachableAreas, and duplicates are kept.
     */
    private final List<Rect> unReachableAreas = new CopyOnWriteArrayList<>();
    /**
     * Stored by onCreateTasks and later passed to inflateModuleView in initViews.
     */
    private boolean isFirst;
    /**
     * True while the parts are being created and connected.
     */
    private boolean isInitializing;
    /**
     * Kept up to date even before setup, so that onCorePermissionsGranted knows whether it must
     * run the resume work itself.
     */
    private boolean isResumed;
    /**
     * resumeCamera resets this, so onFirstFrameDraw is reported once after every resume.
     */
    private boolean isFirstFrameDrawn;
    private CameraServiceImpl cameraService;
    private CoordinateCalculator coordinateCalculator;
    private PluginManager pluginManager;
    private BundleManagerProxy bundleManagerProxy;
    private OrientationController orientationController;
    private LowBatteryController lowBatteryController;
    private LowTempController lowTempController;
    private UserInteractionController userInteractionController;
    private MainViewPage mainViewPage;
    private ModeMenuPage modeMenuPage;
    private SettingMenuPage settingMenuPage;
    private ModeMenuView modeMenuView;
    private FullScreenPage fullScreenPage;
    private PageSwitcher pageSwitcher;
    private SwipeOnPreviewListener swipeOnPreviewListener;
    /**
     * Created in initViews and null before it; getReachablePos and showPreviewAnimation assume
     * setup has run.
     */
    private TextureView previewView;

    public CameraApi2Module(Activity activity) {
        super(activity);
        // Views fetch the bus while they are inflated, and the camera service posts from its own
        // thread, so the bus exists from the start and accepts any thread.
        bus = new Bus(new com.squareup.otto.Bus(ThreadEnforcer.ANY));
        platformService = new PlatformServiceManager();
        // Bound in the constructor, ahead of every part that fetches them from platformService
        // later.
        platformService.bindService(ActivityLifeCycleService.class, activityLifeCycleService);
        platformService.bindExecutor(UserActionService.class, userActionExecutor);
    }

    /**
     * This listener is attached only in initViews, which runs after cameraService is created, so
     * cameraService is never null in these callbacks.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable " + width + "x" + height);
            CameraPerformanceRadar.reportCameraSurfaceAvaliable();
            cameraService.onSurfaceAvailable(surfaceTexture);
            // Opened only after the surface has been handed to the camera service, so a thread
            // released from waitSurfaceFirstAvailable runs after that hand-off.
            surfaceAvailable.open();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            cameraService.onSurfaceChanged(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Closed before the camera service hears of the loss, so a new waiter blocks instead
            // of passing on a stale open state.
            surfaceAvailable.close();
            cameraService.onSurfaceDestroyed();
            // Returning true tells TextureView to release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // Only the first update after each resume reports the first frame. The cast requires
            // the content activity to be a CameraActivity.
            if (!isFirstFrameDrawn) {
                isFirstFrameDrawn = true;
                ((CameraActivity) getContent()).onFirstFrameDraw();
            }
            cameraService.onSurfaceUpdated();
        }
    };

    /**
     * Gives each touch on the preview to the preview touch listeners until one consumes it; the
     * swipe listener is skipped while a swipe barrier is held. As a view group's dispatch does, the
     * listener that consumed part of a gesture gets the rest of it, and the others get a cancel.
     */
    private final OnTouchListener previewTouchDispatcher = new OnTouchListener() {
        // The listener that consumed part of the current gesture; cleared at every ACTION_DOWN, so
        // ownership never crosses gestures.
        private OnTouchListener gestureOwner;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                gestureOwner = null;
            }
            if (gestureOwner != null) {
                // Once a gesture has an owner, later events skip the barrier check and the other
                // listeners, and the owner's return value is ignored.
                gestureOwner.onTouch(view, event);
                return true;
            }
            for (OnTouchListener listener : previewTouchListeners) {
                // Under a Swipe barrier the swipe listener gets no events at all, including the
                // cancel below.
                if (listener == swipeOnPreviewListener && userActionExecutor.hasBarrier(UserActionBarrier.Type.Swipe)) {
                    continue;
                }
                if (listener.onTouch(view, event)) {
                    gestureOwner = listener;
                    break;
                }
            }
            // The cancel goes out only on the event where ownership was taken. With listeners A, B
            // and C, if B consumes a MOVE, A and C each get one CANCEL, and every later MOVE and
            // the UP go only to B.
            if (gestureOwner != null) {
                // The event is copied so that setting the cancel action leaves the original event
                // unchanged; recycle returns the copy to the pool.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                for (OnTouchListener listener : previewTouchListeners) {
                    if (listener != gestureOwner && (listener != swipeOnPreviewListener
                            || !userActionExecutor.hasBarrier(UserActionBarrier.Type.Swipe))) {
                        listener.onTouch(view, cancel);
                    }
                }
                cancel.recycle();
            }
            // Always true, so the TextureView keeps receiving the gesture even when no listener
            // consumed its ACTION_DOWN.
            return true;
        }
    };

    private final ActivityUtil.NavigationBarVisibilityListener navigationBarVisibilityListener =
            new ActivityUtil.NavigationBarVisibilityListener() {
        @Override
        public void onNavigationBarVisibilityChanged(int visibility) {
            bus.post(new GlobalChangeEvent.NavigationBarVisibilityChanged(visibility));
        }
    };

    @Override
    public void addPreviewTouchListener(OnTouchListener onTouchListener) {
        // A listener already in the list is not added again, so it is never called twice for one
        // event.
        if (!previewTouchListeners.contains(onTouchListener)) {
            previewTouchListeners.add(onTouchListener);
        }
    }

    @Override
    public void blurPreview() {
        if (mainViewPage != null) {
            mainViewPage.blurPreview();
        }
    }

    @Override
    public void clearUnReachableAreas() {
        unReachableAreas.clear();
    }

    @Override
    protected boolean dispatchTouchEvent(MotionEvent ev) {
        // Under an All barrier no touch passes; under AllExceptShutter only touches on the shutter
        // button do.
        if (userActionExecutor.hasBarrier(UserActionBarrier.Type.All)
                || userActionExecutor.hasBarrier(UserActionBarrier.Type.AllExceptShutter) && !isOnShutterButton(ev)) {
            // Returning true consumes the event, so neither the touch service nor the activity's
            // views see it.
            return true;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // OnTouchDown is posted before the touch service and the view tree see the down event.
            bus.post(new UserInteractionEvent.OnTouchDown(ev));
        }
        ((TouchEventService.TouchListener) platformService.getService(TouchEventService.class)).dispatchTouchEvent(ev);
        // The view tree dispatch runs last, and its result is the result of this method.
        return ((CameraActivity) getContent()).superDispatchTouchEvent(ev);
    }

    @Override
    public Bus getBus() {
        return bus;
    }

    @Override
    public Point getReachablePos(MotionEvent event, int halfLength) {
        // The point is moved so that a square of halfLength around it stays inside the preview. A
        // touch whose square meets an unreachable area has no reachable position.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        Rect touchRect = new Rect(rawX - halfLength, rawY - halfLength, rawX + halfLength, rawY + halfLength);
        // A touch at raw (500, 500) with halfLength 50 tests the square (450, 450)-(550, 550); if
        // any stored area intersects it, the point is (-1, -1).
        for (Rect area : unReachableAreas) {
            if (Rect.intersects(area, touchRect)) {
                return new Point(-1, -1);
            }
        }
        // The clamp uses view-local coordinates. With halfLength 50 on a 1080x1920 preview, a
        // touch at (20, 1900) gives x = max(50, min(20, 1030)) = 50 and y = max(50, min(1900,
        // 1870)) = 1870. A preview narrower than twice halfLength yields halfLength.
        int x = Math.max(halfLength, Math.min((int) event.getX(), previewView.getWidth() - halfLength));
        int y = Math.max(halfLength, Math.min((int) event.getY(), previewView.getHeight() - halfLength));
        return new Point(x, y);
    }

    @Override
    public UIController getUIController() {
        return this;
    }

    @Override
    protected Handler getUIUpdateHandler() {
        return uiUpdateHandler;
    }

    @Override
    public void hideFullScreenView() {
        if (fullScreenPage != null && fullScreenPage.isVisible()) {
            fullScreenPage.hide();
        }
    }

    public boolean isInitializing() {
        // True only while the body of onCorePermissionsGranted is running.
        return isInitializing;
    }

    private boolean isOnShutterButton(MotionEvent ev) {
        View shutterButton = getContent().findViewById(R.id.shutter_button);
        Rect rect = new Rect();
        // getGlobalVisibleRect and the raw event position are both screen coordinates. A missing
        // or fully hidden shutter button yields false, so an AllExceptShutter barrier then blocks
        // every touch.
        return shutterButton != null && shutterButton.getGlobalVisibleRect(rect)
                && rect.contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    @Override
    protected void onActivityDestroy() {
        activityLifeCycleService.onDestroy();
    }

    @Override
    protected boolean onBackPressed() {
        // Before setup there are no pages or modes, so back is not handled here.
        if (pageSwitcher == null) {
            return false;
        }
        // A shown page takes back first; only then is it offered to the current mode, which may be
        // null.
        if (pageSwitcher.onBackPressed()) {
            return true;
        }
        ModePluginWrap currentMode = pluginManager.getCurrentMode();
        return currentMode != null && currentMode.onBackPressed();
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        // Null before setup; after setup, each configuration change gives the calculator the
        // display rotation read again.
        if (coordinateCalculator != null) {
            coordinateCalculator.onDisplayRotationChanged(ActivityUtil.getDisplayRotation(getContent()));
        }
    }

    @Override
    protected void onCorePermissionsGranted() {
        super.onCorePermissionsGranted();
        // Returning from the permission settings grants again; the parts are created only once.
        if (pluginManager != null) {
            return;
        }
        Log.begin(TAG, "onCorePermissionsGranted");
        isInitializing = true;
        Activity activity = getContent();
        SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);

        // The camera service is created and prepared first, because the plugin environment, the
        // views and the pause and resume work all reach it.
        cameraService = new CameraServiceImpl(activity, platformService.getService(CameraDeviceService.class), bus,
                new CameraOnErrorProcessor(activity), preferences);
        cameraService.prepareCamera();

        // Launch flags bound into the environment as its Bundle, so parts receiving the
        // environment can read how the camera was started; the start time is taken at setup, not
        // at activity creation.
        Bundle extraInfo = new Bundle();
        extraInfo.putBoolean("is-secure-camera", mSecureCamera);
        extraInfo.putBoolean("is_remote_control",
                "android.media.action.IMAGE_CAPTURE_REMOTE_CONTROL".equals(activity.getIntent().getAction()));
        extraInfo.putBoolean("is_starting_from_rapid", Util.isStartingFromRapid());
        extraInfo.putLong("start-taken-time", System.currentTimeMillis());
        coordinateCalculator = new CoordinateCalculator(bus, ActivityUtil.getDisplayRotation(activity));
        // The environment maps each key type to one instance, and the plugin manager receives it
        // whole.
        CameraEnvironmentImpl cameraEnvironment = new CameraEnvironmentImpl();
        cameraEnvironment.bind(Context.class, activity);
        cameraEnvironment.bind(Bus.class, bus);
        cameraEnvironment.bind(PlatformService.class, platformService);
        cameraEnvironment.bind(UIController.class, this);
        cameraEnvironment.bind(CameraService.class, cameraService);
        cameraEnvironment.bind(SharedPreferences.class, preferences);
        cameraEnvironment.bind(Bundle.class, extraInfo);
        cameraEnvironment.bind(Coordinate.class, coordinateCalculator);

        pluginManager = new PluginManager(ActivityUtil.getCameraEntryType(activity), bus, preferences,
                cameraEnvironment, new LogImpl());

        // The controllers come after the plugin manager, because userInteractionController.init
        // needs it.
        orientationController = new OrientationController(activity, bus, platformService);
        lowBatteryController = new LowBatteryController(activity, platformService);
        lowTempController = new LowTempController(platformService);
        userInteractionController = new UserInteractionController(userActionExecutor);
        userInteractionController.init(pluginManager, platformService);
        StorageUtil.startService(activity);
        ActivityUtil.setNavigationBarVisibilityListener(navigationBarVisibilityListener);

        // initViews reads pluginManager, cameraService and platformService, so it runs after they
        // exist. It also registers the views as listeners on pluginManager before any built-in
        // plugin loads and before onPluginsLoaded.
        initViews();

        BuiltinPlugins builtinPlugins = new BuiltinPlugins();
        BuiltinPluginLoader builtinPluginLoader = new BuiltinPluginLoader(pluginManager);
        // The startup mode is read before loading, because getCoreModes needs it to choose the
        // core modes.
        String startupMode = pluginManager.getStartupModeName();
        // Load order: core functions, the resolution functions, core modes for the startup mode,
        // other functions, other modes; onPluginsLoaded is called only after all of them.
        builtinPluginLoader.loadBuiltinPlugins(builtinPlugins.getCoreFunctions());
        // The resolution functions are in none of BuiltinPlugins' lists; the preview sizes come
        // from them, so they load with the core functions.
        builtinPluginLoader.loadBuiltinSinglePlugin(new com.huawei.camera2.function.resolution.Activator());
        builtinPluginLoader.loadBuiltinPlugins(builtinPlugins.getCoreModes(startupMode));
        builtinPluginLoader.loadBuiltinPlugins(builtinPlugins.getOtherFunctions());
        builtinPluginLoader.loadBuiltinPlugins(builtinPlugins.getOtherModes());
        pluginManager.setStartupModeExistedInBuiltin(builtinPlugins.isStartupModeExitedInBuiltin());
        pluginManager.onPluginsLoaded();

        // Plugin bundles are set up after the built-ins, and are told whether the startup mode
        // exists among the built-ins.
        bundleManagerProxy = new BundleManagerProxy(activity.getApplication());
        bundleManagerProxy.init(builtinPlugins.isStartupModeExitedInBuiltin(), startupMode, pluginManager);
        // Cleared before the possible resumeCamera call below.
        isInitializing = false;
        Log.end(TAG, "onCorePermissionsGranted");
        // Granted from the permission dialog while already resumed: the resume work has waited for
        // the parts.
        if (isResumed) {
            resumeCamera();
        }
    }

    @Override
    protected boolean onCreateTasks(Bundle savedInstanceState, boolean isFirst, boolean isSecure) {
        // Kept for initViews, which passes it to inflateModuleView.
        this.isFirst = isFirst;
        mSecureCamera = isSecure;
        // Only the permission request happens here; the parts are built in
        // onCorePermissionsGranted.
        requestCorePermissions();
        // The secure camera without permissions has finished the activity.
        return !getContent().isFinishing();
    }

    @Override
    protected void onDestroyTasks() {
        // Without setup there is nothing to release.
        if (pluginManager == null) {
            return;
        }
        // Undoes the listener registration made during setup.
        ActivityUtil.setNavigationBarVisibilityListener(null);
        bundleManagerProxy.onDestory();
        modeMenuView.onDestroy();
        // Pairs with the register calls in initViews.
        bus.unregister(modeMenuPage);
        bus.unregister(settingMenuPage);
        pageSwitcher.onDestroy();
        pluginManager.onDestroy();
        orientationController.destory();
        lowBatteryController.onDestroy();
        lowTempController.onDestroy();
        coordinateCalculator.destroy();
        StorageUtil.endService();
        // The camera service is released last, after everything that was given a reference to it.
        cameraService.onDestroy();
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        ((UserActionService.Callback) platformService.getService(UserActionService.class)).onKeyEvent(event);
        return isCameraKey(keyCode);
    }

    @Override
    protected boolean onKeyUp(int keyCode, KeyEvent event) {
        ((UserActionService.Callback) platformService.getService(UserActionService.class)).onKeyEvent(event);
        return isCameraKey(keyCode);
    }

    /**
     * The keys the key plugins act on; the module consumes them so the system does not act too.
     */
    private static boolean isCameraKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onNewIntentTasks(Intent intent) {
        ActivityUtil.setIntent(getContent(), intent);
    }

    @Override
    protected void onPauseTasks() {
        // Cleared even before setup, so a grant that arrives while paused does not start the
        // camera.
        isResumed = false;
        if (pluginManager == null) {
            return;
        }
        // A camera that opened before the preview surface came waits for it on the camera thread
        // while it holds the bus; the pause unregisters from the bus and closes that camera, so it
        // lets the wait go first.
        surfaceAvailable.open();
        // Input and pages are paused before the camera closes.
        userInteractionController.onPause();
        pageSwitcher.onPause();
        // Closed before the plugin manager pauses: a close waits for an open in flight, whose
        // characteristics post a plugin refresh that the plugin manager's pause then drops.
        cameraService.closeCamera(null);
        // The remaining parts pause after the camera has closed, and the lifecycle service hears
        // the pause last.
        pluginManager.onPause();
        orientationController.pause();
        lowBatteryController.onPause();
        lowTempController.onPause();
        activityLifeCycleService.onPause();
    }

    @Override
    protected void onResumeTasks() {
        // Set even before setup, so onCorePermissionsGranted starts the camera itself once the
        // grant arrives.
        isResumed = true;
        if (pluginManager == null) {
            return;
        }
        resumeCamera();
    }

    @Override
    public void onScreenOff() {
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    protected void onUserInteraction() {
        bus.post(new UserInteractionEvent.OnUserInteraction());
    }

    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        activityLifeCycleService.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void removePreviewTouchListener(OnTouchListener onTouchListener) {
        previewTouchListeners.remove(onTouchListener);
    }

    private void resumeCamera() {
        // The lifecycle service, controllers, plugins, pages and bundles resume before the camera,
        // so openCamera is the last step.
        isFirstFrameDrawn = false;
        activityLifeCycleService.onResume();
        orientationController.resume();
        lowBatteryController.onResume();
        lowTempController.onResume();
        pluginManager.onResume();
        pageSwitcher.onResume();
        bundleManagerProxy.refreshOsiginPlugins();
        cameraService.openCamera();
    }

    @Override
    public void setCurrentModeGroup(String modeName) {
        // Needs setup to have run; pluginManager is null before it.
        pluginManager.setCurrentModeGroup(modeName);
    }

    @Override
    public void setUnReachableArea(Rect area) {
        unReachableAreas.add(area);
    }

    @Override
    public void showFullScreenView(FullScreenView view) {
        // fullScreenPage exists only after initViews; callers before setup would hit a null page.
        fullScreenPage.setView(view);
        fullScreenPage.show();
    }

    @Override
    public void showPreviewAnimation(final ViewAnimation viewAnimation) {
        // Callers on other threads (the capture callbacks) are moved to the thread of the views.
        uiUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                // The end callback only logs.
                viewAnimation.start(previewView, new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "preview animation end");
                    }
                });
            }
        });
    }

    /**
     * Blocks the calling thread until the preview surface has become available.
     */
    public boolean waitSurfaceFirstAvailable(boolean needWait) {
        // With needWait false, or once the first surface has come, this returns the current state
        // without blocking.
        if (needWait && !cameraService.isSurfaceFirstAvailable()) {
            Log.d(TAG, "wait for the preview surface");
            // Pausing also opens the condition, so a wait can end without a surface; the return
            // value is read again for that reason. An open condition stays open until the surface
            // is destroyed, so later waiters pass at once.
            surfaceAvailable.block();
        }
        return cameraService.isSurfaceFirstAvailable();
    }

    /**
     * Inflates the main screen and connects its pages; the views are inflated with the activity so
     * that they can reach the module through it.
     */
    private void initViews() {
        Activity activity = getContent();
        // Inflation comes first, because every findViewById below needs the inflated layout.
        inflateModuleView(isFirst, R.layout.camera_main);
        mainViewPage = (MainViewPage) activity.findViewById(R.id.main_view_page);
        mainViewPage.init(pluginManager, cameraService, bus, platformService, this);
        mainViewPage.initTipScreenArea();
        mainViewPage.initBlurLayout();
        pluginManager.addCurrentModeChangedListener(mainViewPage);

        DotsView dotsView = (DotsView) activity.findViewById(R.id.dots_view);
        dotsView.init(pluginManager);
        // The dots view itself serves as the DotsService.
        platformService.bindService(DotsService.class, dotsView);

        // The page switcher wraps the main page and is handed back to it, so the main page can
        // switch pages.
        pageSwitcher = new PageSwitcher(mainViewPage, bus);
        mainViewPage.setPageSwitcher(pageSwitcher);
        UserActionService userActionService = platformService.getService(UserActionService.class);
        modeMenuPage = (ModeMenuPage) activity.findViewById(R.id.mode_menu_page);
        modeMenuPage.initialize(userActionService);
        modeMenuPage.registerOrientationListener();
        modeMenuView = (ModeMenuView) activity.findViewById(R.id.mode_menu_view);
        modeMenuView.initialize(pluginManager, bus, userActionService);
        pluginManager.addCurrentModeChangedListener(modeMenuView);
        // Called whenever the set of available modes changes.
        pluginManager.addAvailableModesChangedListener(new PluginManager.AvailableModesChangedListener() {
            @Override
            public void onModesChanged() {
                // Plugin bundles add their modes on the plugin install thread; the menu is a view.
                modeMenuView.post(() -> modeMenuView.onModesChanged());
            }
        });
        settingMenuPage = (SettingMenuPage) activity.findViewById(R.id.setting_menu_page);
        settingMenuPage.initialize(userActionService);
        settingMenuPage.registerOrientationListener();
        settingMenuPage.setOnRestoreDefaultListener(new RestoreDefaultItem.OnRestoreDefaultListener() {
            @Override
            public void onPreRestoreDefault() {
            }

            @Override
            public void onRestoreDefault() {
                // The restored settings reach the plugins by rebuilding the current mode.
                pluginManager.refreshMode(true);
            }
        });
        pluginManager.addCurrentModeChangedListener(settingMenuPage);
        // The pages hear the navigation bar changes.
        bus.register(modeMenuPage);
        bus.register(settingMenuPage);
        fullScreenPage = (FullScreenPage) activity.findViewById(R.id.full_screen_page);
        // Only these three pages are managed by the switcher; the main page is its base.
        pageSwitcher.addPage(modeMenuPage);
        pageSwitcher.addPage(settingMenuPage);
        pageSwitcher.addPage(fullScreenPage);
        // The full screen page service's callback hears every page switch on and off.
        final FullScreenPageService.FullScreenPageCallBack fullScreenPageCallBack =
                (FullScreenPageService.FullScreenPageCallBack) platformService.getService(FullScreenPageService.class);
        pageSwitcher.addListener(new PageSwitchListener() {
            @Override
            public void onPageSwitchOn(FullScreenView fullScreenView) {
                fullScreenPageCallBack.onShow(fullScreenView);
            }

            @Override
            public void onPageSwitchOff() {
                fullScreenPageCallBack.onHide();
            }
        });
        // One checker hears page switches, current mode changes and mode switch callbacks.
        CaptureAvailableChecker captureAvailableChecker = new CaptureAvailableChecker();
        pageSwitcher.addListener(captureAvailableChecker);
        pluginManager.addCurrentModeChangedListener(captureAvailableChecker);
        platformService.getService(ModeSwitchService.class).addModeSwitchCallback(captureAvailableChecker);
        // The usage reporter follows every mode switch from the startup mode on, with the intent
        // that started the camera.
        platformService.getService(ModeSwitchService.class).addModeSwitchCallback(
                new ModeSwitchService.ModeSwitchCallback() {
                    @Override
                    public void onSwitchModeBegin(String fromMode, String toMode) {
                        ReporterExtension.onModeSwitchListener.onSwitchModeBegin(fromMode, toMode);
                    }

                    @Override
                    public void onSwitchModeEnd() {
                        // Reads the activity's intent when the switch ends, so an intent replaced
                        // by onNewIntentTasks is the one reported.
                        ReporterExtension.onModeSwitchListener.onSwitchModeEnd(activity.getIntent());
                    }
                });

        // The preview is built in code rather than inflated; the tag lets other code find it by
        // tag.
        previewView = new TextureView(activity);
        previewView.setTag("PreviewView");
        // Both the surface listener and the touch dispatcher are set before the view joins the
        // hierarchy.
        previewView.setSurfaceTextureListener(surfaceTextureListener);
        previewView.setOnTouchListener(previewTouchDispatcher);
        PreviewArea previewArea = (PreviewArea) activity.findViewById(R.id.preview);
        // Index 0 makes the preview the first child of PreviewArea, so it is drawn beneath the
        // area's other children.
        previewArea.addView(previewView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // This is the instance the dispatcher compares against when a Swipe barrier is held.
        swipeOnPreviewListener = new SwipeOnPreviewListener(activity, modeMenuPage, settingMenuPage);
        addPreviewTouchListener(swipeOnPreviewListener);
    }
}
