/*
 * Runs the camera screen as a thin lifecycle shell. The base class's onXxxTasks hooks and the
 * input callbacks mostly forward to a CameraModule. That module is built as a CameraApi2Module in
 * onModuleCreate, or lazily in onModuleResume. For some entry types, a user-guide layout appears
 * first, until a preference marks the guide as done, and the module is only created when the
 * guide's exit listener runs. Secure-camera intents get show-when-locked plus a screen-off
 * receiver that can finish the activity, while other launches dismiss the keyguard. The
 * isUserGuideShowing and mIsSwitchModule flags decide whether input is forwarded, and the
 * rapid-capture and timeout controllers are paused, resumed and destroyed alongside the module.
 */
package com.huawei.camera.controller;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.BusController;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.controller.CameraApplication;
import com.huawei.camera2.controller.QuickActivity;
import com.huawei.camera2.ui.element.UserGuideLayout;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraPerformanceRadar;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PermissionUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.radar.CameraBusinessMonitor;
import com.huawei.camera2.utils.radar.CameraBusinessRadar;
import com.huawei.util.BindProviderUtil;
import com.huawei.util.NavigationBarTranslucentUtil;

/**
 * getBus() is the BusController side of this class and returns null until a CameraApi2Module
 * exists.
 */
public class CameraActivity extends QuickActivity implements BusController {
    /**
     * Created in onCreateTasks and set back to null in onDestroyTasks, so every use checks for
     * null first.
     */
    private RapidCaptureController mRapidController = null;
    /**
     * Stays null while the user guide is showing and before onModuleCreate, which is why every
     * forwarding method checks it.
     */
    private CameraModule mCameraModule;
    /**
     * Only created when the entry type has no bits outside 0x30, and set back to null on destroy.
     */
    private TimeoutController mTimeoutController;
    /**
     * Set by onNewIntentTasks and cleared in onPauseTasks; while true, the screen-off receiver
     * does not finish a secure camera.
     */
    private boolean hasNewIntent;
    /**
     * Start time in milliseconds, set on create and restart and reset to 0 once the first frame is
     * measured; 0 during a resume means no create or restart came before it.
     */
    private long mCreateTime;
    /**
     * Copy of the last touch event that went down the module path.
     */
    private MotionEvent lastEvent = null;
    private Handler handler = new Handler();
    private boolean mPaused = false;
    private BindProviderUtil mBindProviderUtil = new BindProviderUtil();
    private UserGuideLayout userGuideLayout;
    /**
     * Cached so that a module created later, after the guide or lazily on resume, can be given the
     * current focus before it resumes.
     */
    private boolean mIsWindowFocused;
    private boolean isUserGuideShowing = false;
    /**
     * Only set once the keyguard-dismiss flag is applied; until then, each onResumeTasks calls
     * initWindow again.
     */
    private boolean isWindowInitialized = false;
    /**
     * Result of the module's onCreateTasks; when false, onPauseTasks returns right after updating
     * its flags.
     */
    private boolean canUseCamera = true;
    /**
     * While true, touch, key, back, search, interaction, focus, configuration and new-intent
     * events are not forwarded to the module.
     */
    private boolean mIsSwitchModule;

    /**
     * Relaunches this activity from onDestroyTasks when the app flags a restart, unless an
     * instance is already marked running.
     */
    private class CameraReStartThread extends Thread {
        @Override
        public void run() {
            // A new instance marks itself running in onCreateTasks and onResumeTasks, so this
            // check avoids a second launch.
            if (AppUtil.isActivityRunning()) {
                Log.w("CameraActivity", "CameraReStartThread has activity running ,just return");
                return;
            }
            try {
                // Waits 1000 ms before launching; an interruption is only logged, and the launch
                // still goes ahead.
                sleep(1000);
            } catch (Exception e) {
                Log.w("CameraActivity", "sleep got an exception.");
            }
            Log.w("CameraActivity", "camera recreated,.");
            Intent intent = new Intent();
            // The explicit component makes the relaunch target this activity class, whatever the
            // current intent was.
            intent.setComponent(new ComponentName("com.huawei.camera",
                    "com.huawei.camera.controller.CameraActivity"));
            CameraActivity.this.startActivity(intent);
        }
    }

    /**
     * Called once from onCreateTasks. onDestroyTasks unregisters the receiver under the same
     * isSecureCamera() test, so registering and unregistering are paired on the current intent.
     */
    private void checkIfSecureCamera() {
        if (isSecureCamera()) {
            Window win = getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            // Lets the window appear above the lock screen without dismissing it, unlike the flag
            // set in initWindow.
            params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            win.setAttributes(params);
            IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenOffReceiver, screenOffFilter);
        }
    }

    /**
     * Dismisses the keyguard only for plain launches, not for capture intents, secure camera, or a
     * secure keyguard.
     */
    private void initWindow() {
        // Check whether the window flag needs to be set.
        if (ActivityUtil.isExternalCaptureIntent(this) || isSecureCamera()
                || Util.isSecureKeyguard(this)) {
            return;
        }
        // Set before the flag is added so that onResumeTasks does not run this again.
        isWindowInitialized = true;
        Log.d("CameraActivity", "initWindow success");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * The module hears about every screen-off, but only a secure camera may finish on it.
     */
    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCameraModule != null) {
                mCameraModule.onScreenOff();
            }
            if (!isSecureCamera()) {
                // Only the secure camera is closed on screen off.
                return;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isInteractive() being false means the screen is off; a new intent since the last
            // pause keeps the activity open.
            if (!powerManager.isInteractive() && !hasNewIntent) {
                // Close the secure camera if the screen is off.
                finish();
                return;
            }
        }
    };

    /**
     * While the guide shows, the normal view dispatch runs so the guide layout gets touches;
     * otherwise events skip the view tree and go straight to the module, which gives false when
     * there is no module.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(isUserGuideShowing){
           return superDispatchTouchEvent(event);
        }
        if(mIsSwitchModule){
            return false;
        } else {
            // obtain() copies the event, because the caller may reuse or recycle the original
            // after dispatch.
            lastEvent = MotionEvent.obtain(event);
            if (mCameraModule == null) {
                return false;
            }
            return mCameraModule.dispatchTouchEvent(event);
        }
    }

    @Override
    public Bus getBus () {
        // Null both before any module exists and when the module is some other CameraModule type.
        if (mCameraModule != null && mCameraModule instanceof CameraApi2Module) {
            return ((CameraApi2Module) mCameraModule).getBus();
        }
        return null;
    }

    /**
     * The base CameraModule returns itself here; a subclass may return a nested module instead.
     */
    public CameraModule getCurrentCameraModule(){
        if(mCameraModule == null){
            return null;
        }
        return mCameraModule.getCurrentCameraModule();
    }
    /**
     * Get the ui controller that manage all ui container and view of camera.
     *
     * @return the ui controller
     */
    public UIController getUIController() {
        if (mCameraModule == null) {
            return null;
        }
        return mCameraModule.getUIController();
    }

    public Handler getUIUpdateHandler(){
        if (mCameraModule == null) {
            return null;
        }
        return mCameraModule.getUIUpdateHandler();
    }

    public boolean isPaused() {
        return mPaused;
    }

    /**
     * To check if the secure camera is used based on the activity intent.
     * @return true if the secure camera mode is enabled.
     */
    public boolean isSecureCamera() {
        // A secure camera is either one of the two MediaStore secure actions or the
        // "secure_camera" extra, which defaults to false.
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        final String action = intent.getAction();
        if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(action) ||
                MediaStore.ACTION_IMAGE_CAPTURE_SECURE.equals(action)) {
            return true;
        }
        return intent.getBooleanExtra("secure_camera", false);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request 1002 with RESULT_OK saves the chosen camera and mode for this entry type; every
        // result, including 1002, is then passed on to the module.
        switch (requestCode) {
        case 1002:
            if (resultCode == RESULT_OK) {
                int cameraEntryType = ActivityUtil.getCameraEntryType(this);
                if (data != null) {
                    String cameraFacing = data.getStringExtra("cameraId");
                    String mode = data.getStringExtra("mode");
                    // 2 is the back camera, 1 the front camera
                    int cameraFacingType = 2;
                    if (!TextUtils.isEmpty(cameraFacing)) {
                        // For example, "front" gives facing 1 and id "1", while any other
                        // non-empty value such as "back" gives facing 2 and id "0".
                        cameraFacingType = cameraFacing.equals("front") ? 1 : 2;
                        String  cameraId = 2 == cameraFacingType ? "0" : "1";
                        PreferencesUtil.writePersistCameraId(cameraEntryType, cameraId);
                    }
                    // If no cameraId extra came back, the facing stays 2, so the mode is saved for
                    // the back camera.
                    if (!TextUtils.isEmpty(mode)) {
                        PreferencesUtil.writePersistMode(cameraFacingType, cameraEntryType, mode);
                    }
                }
            }
            break;
        default:
            break;
        }
        if (mCameraModule != null) {
            mCameraModule.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        if(mIsSwitchModule){
            return;
        }
        // The module gets first chance; a true return means it consumed back.
        if (mCameraModule != null && mCameraModule.onBackPressed()) {
            return;
        }
        superOnBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // The base class's handling runs before the switch check, so it happens even during a
        // module switch.
        super.onConfigurationChanged(config);
        if(mIsSwitchModule){
            return;
        }
        if (mCameraModule != null) {
            mCameraModule.onConfigurationChanged(config);
        }
    }

    @Override
    protected void onCreateTasks(Bundle savedInstanceState) {
        // Order matters here: mark running, report cold or hot start, set window flags, sync
        // preferences, then either show the guide or create the module.
        mCreateTime = System.currentTimeMillis();

        // Marked early so that a pending CameraReStartThread from a previous instance skips its
        // relaunch.
        AppUtil.setActivityRunning(true);
        if (((CameraApplication)getApplication()).getColdStartFlag()) {
            CameraPerformanceRadar.reportPerformanceRadar(
                    "JLID_CAMERA_ONCREATE", "JLID_CAMERA_ONCREATE");
        } else {
            CameraPerformanceRadar.reportPerformanceRadar(
                            "JLID_CAMERA_HOT_START_BEGIN", "JLID_CAMERA_HOT_START_BEGIN");
        }
        if (Util.isStartingFromRapid()) {
            // Close rapid transition animation 
            overridePendingTransition(0, 0);
        }

        NavigationBarTranslucentUtil.setTranslucentNavigation(this, true);
        // Created before the guide check, so both the guide path and the module path have it.
        mRapidController = new RapidCaptureController(this);

        checkIfSecureCamera();

        // Setup window flags.
        initWindow();

        // Runs before needShowUserGuide and onModuleCreate read preferences.
        PreferencesUtil.syncAllFromOldIfNeed();

        // In the guide branch no module is created; userGuideStateChangedListener creates and
        // resumes it when the guide exits.
        if (this.needShowUserGuide()) {
            isUserGuideShowing = true;
            setContentView(R.layout.user_guide);
            userGuideLayout = (UserGuideLayout) findViewById(R.id.user_guide_layout);
            userGuideLayout.initLayout(userGuideStateChangedListener);
            this.getWindow().setBackgroundDrawable(null);
        } else {
            isUserGuideShowing = false;
            onModuleCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroyTasks() {
        if (isSecureCamera()) {
            unregisterReceiver(mScreenOffReceiver);
        }

        if(mCameraModule != null){
            // The module is told the activity is being destroyed before its own destroy tasks run.
            mCameraModule.onActivityDestroy();
            mCameraModule.onDestroyTasks();
        }

        if(mRapidController != null) {
            mRapidController.onDestroy();
        }
        mRapidController = null;

        if (mTimeoutController != null) {
            mTimeoutController.onDestroy();
        }
        mTimeoutController = null;
        
        // Guide resources are released here only if the guide is still up; onResumeTasks releases
        // them when the guide is skipped.
        if (isUserGuideShowing && userGuideLayout != null) {
            userGuideLayout.recycleResource();
        }

        // The restart flag is read and then cleared, so a later destroy only relaunches if the
        // flag is set again.
        if(AppUtil.isNeedRestart()){
            Log.w("CameraActivity", "CameraReStartThread start");
            new CameraReStartThread().start();
        }
        AppUtil.setNeedRestart(false);
    }

    /**
     * Reports the end of launch and whether it was a cold or hot start. The cold flag is cleared,
     * so later launches count as hot. As an example, a create-to-frame time of 4500 ms is over
     * 4000 and so reports an abnormal event and saves a radar record, while exactly 4000 does not.
     */
    public void onFirstFrameDraw () {
        Log.begin("CameraActivity", "onFirstFrameDraw");
        CameraPerformanceRadar.reportPerformanceRadar(
                "JLID_CAMERA_LAUNCH_END", "JLID_CAMERA_LAUNCH_END");
        if (((CameraApplication)getApplication()).getColdStartFlag()) {
            CameraPerformanceRadar.reportPerformanceRadar(
                    "JLID_CAMERA_COLD_START_END", "JLID_CAMERA_COLD_START_END");
            ((CameraApplication)getApplication()).clearColdStartFlag();
        } else {
            CameraPerformanceRadar.reportPerformanceRadar(
                            "JLID_CAMERA_HOT_START_END", "JLID_CAMERA_HOT_START_END");
        }
        if(mCreateTime != 0) {
            long createToFrameTime = System.currentTimeMillis() - mCreateTime;
            Log.v("CameraActivity", "[HDTEST] Camera from onCreate to first preview frame cost time = " + createToFrameTime + " ms");

            if (createToFrameTime > 4000L) {
                CameraBusinessMonitor.reportAbnormalPerformanceEvent("show_1st_preview",
                        "show first preview from create costs:" + createToFrameTime);
                CameraBusinessRadar.saveRadarWithLog("104", "1103",
                        "show first preview from create:" + createToFrameTime);
            }
            // Reset so that only the first frame after a create or restart is measured, and so
            // onResumeTasks can spot a resume that did neither.
            mCreateTime = 0;
        }
        if(mRapidController != null) {
            mRapidController.onFirstFrameDraw();
        }
        Log.end("CameraActivity", "onFirstFrameDraw");
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the guide shows, every key except back is consumed and not forwarded; back falls
        // through to super because no module exists yet.
        if(isUserGuideShowing && KeyEvent.KEYCODE_BACK != keyCode){
            return true;
        }
        if(mIsSwitchModule){
            return true;
        }
        if (mCameraModule != null && mCameraModule.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Uses the same rules as onKeyDown, so a key's down and up events are handled alike.
        if(isUserGuideShowing && KeyEvent.KEYCODE_BACK != keyCode){
            return true;
        }
        if(mIsSwitchModule){
            return true;
        }
        if (mCameraModule != null && mCameraModule.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntentTasks(Intent intent) {
        // Set before the switch check, so a new intent still stops the screen-off finish.
        hasNewIntent = true;
        if(mIsSwitchModule){
            return;
        }
        if (mCameraModule != null) {
            mCameraModule.onNewIntentTasks(intent);
        }
        if(mRapidController != null) {
            mRapidController.onNewIntent();
        }
    }

    @Override
    protected void onPauseTasks() {
        Log.begin("CameraActivity", "onPauseTasks");
        // These two flags are updated even when the camera could not be used; the early return
        // below then skips releasing preferences, controllers and providers and leaves the running
        // flag set.
        hasNewIntent = false;
        mPaused = true;
        if (!canUseCamera) {
            return;
        }
        if (mCameraModule != null) {
            // The preview is blurred before the module pauses, and the gallery service is only
            // stopped when a module exists.
            mCameraModule.blurPreview();
            mCameraModule.onPauseTasks();
            stopGallery();
        }
        Log.begin("CameraActivity", "PreferencesUtil.onPause");
        PreferencesUtil.onPause();
        Log.end("CameraActivity", "PreferencesUtil.onPause");

        if (mTimeoutController != null) {
            mTimeoutController.onPause();
        }
        if (mRapidController != null) {
            mRapidController.onPause();
        }
        mBindProviderUtil.unbindProviders();

        Util.setHasShowLowTempDialog(false);
        // Cleared last, so a CameraReStartThread started after this pause can relaunch the
        // activity.
        AppUtil.setActivityRunning(false);
        Log.end("CameraActivity", "onPauseTasks");
        Log.dmem("CameraActivity", "onPauseTasks");
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Request 20000 with fine location granted turns the location preference on and is not
        // passed to the module; any other result, including a denied 20000, goes to the module.
        if(requestCode == 20000 && PermissionUtil.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION")){
            //location permission has been granted
            PreferencesUtil.writeString("persist_forever", "location_extension", "on");
        }else if(mCameraModule != null){
            mCameraModule.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onRestartTasks() {
        // A return from the stopped state is timed from here, like a create, and the hot-start
        // begin report in onResumeTasks is skipped.
        mCreateTime = System.currentTimeMillis();
    }

    @Override
    protected void onResumeTasks() {
        Log.i("CameraActivity", "onResumeTasks");
        CameraPerformanceRadar.reportCameraOnResume();
        // Retried on each resume until it succeeds, for example after a launch that first came
        // over a secure keyguard.
        if (!isWindowInitialized) {
            initWindow();
        }
        AppUtil.setActivityRunning(true);
        AppUtil.setNeedRestart(false);
        if((mCreateTime == 0) && !((CameraApplication)getApplication()).getColdStartFlag()) {
            // Hot start that did not pass through onCreate
            CameraPerformanceRadar.reportPerformanceRadar(
                            "JLID_CAMERA_HOT_START_BEGIN", "JLID_CAMERA_HOT_START_BEGIN");
        }
        CameraPerformanceRadar.reportPerformanceRadar("JLID_CAMERA_ONRESUME", "JLID_CAMERA_ONRESUME");
        int cameraEntryType = ActivityUtil.getCameraEntryType(this);
        // The persisted camera id for this entry type, defaulting to "0", is copied as the last
        // camera id.
        String cameraId = PreferencesUtil.readPersistCameraId(cameraEntryType, "0");
        PreferencesUtil.writeLastCameraId(cameraEntryType, cameraId);
        mPaused = false;
        if (mRapidController != null) {
            mRapidController.onResume();
        }

        Util.setLowTemp(CustomConfigurationUtil.isLowTempToFlash());

        if (Util.isStartingFromRapid()) {
            overridePendingTransition(0, 0);
        }

        // The guide is checked again on each resume. Once it is no longer needed, its resources
        // are released and the module resumes; while it is still needed, the rapid controller gets
        // onFirstFrameDraw in place of a preview frame.
        if (!this.needShowUserGuide()) {
            if (isUserGuideShowing && userGuideLayout != null) {
                userGuideLayout.recycleResource();
            }
            isUserGuideShowing = false;
            this.onModuleResume();
        } else {
            if (mRapidController != null) {
                mRapidController.onFirstFrameDraw();
            }
            isUserGuideShowing = true;
        }
    }

    @Override
    public boolean onSearchRequested() {
        if(mIsSwitchModule){
            return false;
        }
        // Returns false when no module exists.
        boolean isSearch = false;
        if(mCameraModule != null){
            isSearch =  mCameraModule.onSearchRequested();
        }
        return isSearch;
    }

    @Override
    public void onUserInteraction() {
        if(mIsSwitchModule){
            return;
        }
        if (mCameraModule != null) {
            mCameraModule.onUserInteraction();
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Cached before the switch check, so the value is current when a module is created later.
        mIsWindowFocused = hasFocus;
        if(mIsSwitchModule){
            return;
        }
        if(mCameraModule != null){
            mCameraModule.onWindowFocusChanged(hasFocus);
        }
        if (mRapidController != null) {
            mRapidController.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * Exposes the base dispatch that the dispatchTouchEvent override skips when events go to the
     * module.
     */
    public boolean superDispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Only entry types 16 and 32 show the guide, and only until "user_guidance" in
     * "persist_never_restore" reads "done"; a missing value (null) counts as not done.
     */
    private boolean needShowUserGuide() {
        int cameraEntryType = ActivityUtil
                .getCameraEntryType(CameraActivity.this);
        if (16 != cameraEntryType
                && 32 != cameraEntryType) {
            return false;
        }
        if (!"done"
                .equals(PreferencesUtil
                        .readString("persist_never_restore",
                                "user_guidance", null))) {
            return true;
        }
        return false;
    }

    private boolean onModuleCreate(Bundle savedInstanceState) {
        int cameraEntryType = ActivityUtil.getCameraEntryType(CameraActivity.this);
        PreferencesUtil.onCreate(CameraActivity.this, getUIController());
        // Force-touch choices are saved before the module is built, so the module starts with that
        // camera id and mode.
        processForceTouch(getIntent());
        PreferencesUtil.readPersistCameraId(cameraEntryType, "0");
        mCameraModule = new CameraApi2Module(CameraActivity.this);
        // The mask example works like this: 16 & 0x30 = 16 creates the controller, while 1 & 0x30
        // = 0 does not match 1 and so skips it.
        if (mTimeoutController == null
                && (cameraEntryType & 0x30) == cameraEntryType) {
            mTimeoutController = new TimeoutController(CameraActivity.this, getUIController());
        }
        // A false result stops the guide exit before resume and makes onPauseTasks skip its
        // release steps.
        canUseCamera = mCameraModule.onCreateTasks(savedInstanceState, true, isSecureCamera());
        return canUseCamera;
    }

    /**
     * Resumes the timeout controller and the module, then starts the gallery service and binds
     * providers, which onPauseTasks undoes.
     */
    private void onModuleResume() {
        if (Util.isStartingFromRapid()) {
            // Close rapid transition animation
            overridePendingTransition(0, 0);
        }
        ActivityUtil.clearForceTouchTagIfNeed(getIntent());
        PreferencesUtil.onResume(this, getUIController());
        if (mTimeoutController != null) {
            mTimeoutController.onResume();
        }
        if (mCameraModule != null) {
            mCameraModule.onResumeTasks();
        } else {
            mCameraModule = new CameraApi2Module(CameraActivity.this);
            mCameraModule.onCreateTasks(null, false, isSecureCamera());
            mCameraModule.onWindowFocusChanged(mIsWindowFocused);
            mCameraModule.onResumeTasks();
        }
        preStartGallery();
        mBindProviderUtil.bindProviders(getApplicationContext());
        Util.setResumeTime();

        Log.i("CameraActivity", "onModuleResume end");
    }

    /**
     * Starts the gallery service on a background thread.
     */
    private void preStartGallery() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.gallery3d",
                            "com.huawei.gallery.app.GalleryAppSerivce");
                    getApplicationContext().startService(intent);
                } catch (Exception e) {
                    Log.e("CameraActivity", "pre start gallery failure: " + e);
                }
            }
        }).start();
    }

    /**
     * Needs both the camera id and the mode from the force-touch intent, or nothing is saved. As
     * an example, id "0" maps to facing 2 (back), and any other id maps to 1 (front).
     */
    private void processForceTouch(Intent intent) {
        if (ActivityUtil.isCalledFromForceTouch(intent)) {
            String forceTouchCameraID = ActivityUtil.getForceTouchCameraID(intent);
            String forceTouchMode = ActivityUtil.getForceTouchMode(intent);
            if (forceTouchCameraID == null || forceTouchMode == null) {
                return;
            }
            PreferencesUtil.writePersistCameraId(ActivityUtil.getCameraEntryType(this), forceTouchCameraID);
            // 2 is the back camera, 1 the front camera
            int cameraFacing = "0".equals(forceTouchCameraID) ? 2
                    : 1;
            int cameraEntryType = ActivityUtil.getCameraEntryType(this);
            PreferencesUtil.writePersistMode(cameraFacing, cameraEntryType, forceTouchMode);
            // Only these two modes also save their mode-group state.
            if ("com.huawei.camera2.mode.prophoto.ProPhotoMode".equals(forceTouchMode)
                    || "com.huawei.camera2.mode.video.VideoMode".equals(forceTouchMode)) {
                PreferencesUtil.persistModeGroupState(forceTouchMode, this);
            }
        }
    }

    /**
     * Stops the same service preStartGallery starts, also on its own thread, with failures only
     * logged.
     */
    private void stopGallery(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("com.android.gallery3d", "com.huawei.gallery.app.GalleryAppSerivce");
                    getApplicationContext().stopService(intent);
                } catch (Exception e) {
                    Log.e("CameraActivity", "pre start gallery failure: " + e);
                }
            }
        }).start();
    }
    /**
     * When this is not the task root, back behaves normally. At the root, the task moves to the
     * back, and the activity only finishes through super if that move fails.
     */
    private void superOnBackPressed(){
        if (!this.isTaskRoot()) {
            super.onBackPressed();
            return;
        }
        // Move the task to back instead of finishing it when possible.
        if (!moveTaskToBack(false)) {
            super.onBackPressed();
        }
    }

    /**
     * On exit, the guide is marked done before the module is created, so needShowUserGuide returns
     * false on later resumes. A failed create stops here, with no focus update and no resume.
     */
    private UserGuideLayout.UserGuideStateChangedListener userGuideStateChangedListener =
            new UserGuideLayout.UserGuideStateChangedListener() {

        @Override
        public void onUserGuideExit() {
            isUserGuideShowing = false;
            PreferencesUtil.writeString("persist_never_restore",
                    "user_guidance", "done");
            if (!onModuleCreate(null)) {
                return;
            }
            if (mCameraModule != null) {
                mCameraModule.onWindowFocusChanged(mIsWindowFocused);
            }
            onModuleResume();
        }

    };
}
