package com.huawei.camera2.utils;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import com.bumptech.glide.R;
import com.huawei.camera2.ui.animation.CubicBezierInterpolator;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * app utils
 *
 */
public class AppUtil {
    /**
     * Fields below start at zero or null and stay so until initialize runs with a non-null
     * context. Most getters return these raw values without checking.
     */
    private static final String TAG = "osgi NCAM_" + AppUtil.class.getSimpleName();

    /**
     * pixel size of density
     */
    private static float mDisplayDensity = 0.f;
    /**
     * scaled density for fonts
     */
    private static float mScaledDensity = 0.f;
    /**
     * Window width
     */
    private static int mScreenWidth = 0;
    /**
     * Window height
     */
    private static int mScreenHeight = 0;
    /**
     * context instance of application
     */
    private static Context mContext;

    private static int mNavigationBarHeight;
    private static int mIsRogSupport = 0;
    private static Size mScreenPixel = null;
    private static String mCurrentProcessName = null;
    private static boolean mFromWatch = false;
    /**
     * IMEI
     */
    private static String mImei = "";

    /**
     * WIFI mac address
     */
    private static String mWifimac = "";

    /**
     * Both profile constants and the method are looked up in the static block. If that lookup
     * fails, the constants stay 0 and the method stays null.
     */
    private static int PROFILE_HEADSET;
    private static int PROFILE_A2DP;
    private static Method mDoesClassMatch = null;
    /**
     * The lcd dpi
     */
    private static int mLcdDpi = CustomConfigurationUtil.getLcdDpi();
    /**
     * The system dpi
     */
    private static int mSystemDpi = CustomConfigurationUtil.getSystemDpi();

    private static boolean isPrivateUser = false;

    private static boolean sActivityRunning = false;
    private static boolean sNeedRestart = false;


    static {
        // Reflection is used to reach the matching method and profile constants of BluetoothClass.
        // Each failure is only logged, so class loading never fails here.
        try {
            final String BLUETOOTH_CLASS = "android.bluetooth.BluetoothClass";
            Class<?> btCls = Class.forName(BLUETOOTH_CLASS);
            mDoesClassMatch = btCls.getDeclaredMethod("doesClassMatch", int.class);

            Field bluetoothHeadsetField = btCls.getDeclaredField("PROFILE_HEADSET");
            PROFILE_HEADSET = (int) bluetoothHeadsetField.get(btCls);

            Field bluetoothA2DPField = btCls.getDeclaredField("PROFILE_A2DP");
            PROFILE_A2DP = (int) bluetoothA2DPField.get(btCls);

        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Class not found:" + "BluetoothClass");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "No such Method:" + "doesClassMatch");
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "No such field:" + "PROFILE_HEADSET" + ", " + "PROFILE_A2DP");
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Illegal Access:" + "PROFILE_HEADSET" + ", " + "PROFILE_A2DP");
        }
    }

    /**
     * Initializes application-wide properties.
     *
     * @param context the application context
     */
    public static void initialize(Context context) {

        Log.begin(TAG, "AppUtil.initialize");

        // A null context leaves every cached value unset, so dpToPixel will raise an
        // AssertionError until a later call succeeds.
        if (context == null) {
            return;
        }

        mContext = context;

        // A valid cached entry skips the display query entirely. The live query runs only when the
        // cache is absent, unusable, or disabled by a stored value of 1.
        if (!readScreenAndDisplayInfo()) {
            DisplayMetrics dm = new DisplayMetrics();
            Point realSize = new Point();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(dm);
            //get the real screen size.
            display.getRealSize(realSize);
            mScreenWidth = dm.widthPixels;
            mScreenHeight = dm.heightPixels;
            mDisplayDensity = dm.density;
            mScaledDensity = dm.scaledDensity;
            mScreenPixel = new Size(realSize.x, realSize.y);
            mIsRogSupport = isSupportRog();
            // Only a query result of exactly 0 is cached. With 1 or -1 the metrics are taken live
            // on every start.
            if (mIsRogSupport == 0) {
                writeScreenAndDisplayInfo();
            }
            Log.end(TAG, "AppUtil.initialize");
        }

        if (context.getResources() != null) {
            // The navigation bar height is read on every call, whether or not the cache was used.
            mNavigationBarHeight = context.getResources().getDimensionPixelSize(context.getResources().getIdentifier("navigation_bar_height", "dimen", "android"));
        }

        // Must run after mContext is assigned, because it reads the user service from it.
        initPrivateUserStatus();
        Log.end(TAG, "AppUtil.initialize");
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("REC_CATCH_EXCEPTION")
    private static void initPrivateUserStatus() {
        // Any reflection or cast failure leaves isPrivateUser at false.
        try {
            UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            int userId = (Integer) UserHandle.class.getMethod("myUserId").invoke(null);
            Method getUserInfoMethod = UserManager.class.getMethod("getUserInfo", new Class[]{int.class});
            Class<?> cls = Class.forName("android.content.pm.UserInfo");
            Object userInfo = getUserInfoMethod.invoke(um, userId);

            isPrivateUser = (Boolean) Class.forName("com.huawei.android.os.UserManagerEx")
                    .getDeclaredMethod("isHwHiddenSpace", cls)
                    .invoke(null, userInfo);
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }

    }


    /**
     * Convert disp pixel to hardware pixel.
     *
     * @param dimension int the DisplayPixel value
     * @return int the PixelSize value
     */
    public static int dpToPixel(int dimension) {
        // Requires initialize to have set the density. Example: 16 dp at density 2.75 gives
        // round(44.0) = 44 px.
        AssertUtil.Assert(mDisplayDensity != 0);

        return Math.round(dimension * mDisplayDensity);
    }

    /**
     * Convert disp pixel to hardware pixel.
     *
     * @param dimension float the DisplayPixel value
     * @return int the PixelSize value
     */
    public static int dpToPixel(float dimension) {
        AssertUtil.Assert(mDisplayDensity != 0.f);

        return Math.round(dimension * mDisplayDensity);
    }
    public static AnimatorSet getAnimatorSetWithInterpolate(int animatorResId, int interpolatorId) {
        // The cast assumes the resource's root is an animator set.
        AnimatorSet animator =  (AnimatorSet)AnimatorInflater.loadAnimator(mContext, animatorResId);
        if (animator != null) {
            animator.setInterpolator(getInterpolator(interpolatorId));
        }
        return animator;
    }
    /**
     * Gets interpolator.
     *
     * @param interpolatorId resource ID of interpolator
     * @return the interpolator
     */
    public static Interpolator getInterpolator(int interpolatorId) {
        Interpolator interpolator = null;
        // A load failure or a null result falls through to the built-in curves, so this method
        // never returns null.
        try {
            interpolator = AnimationUtils.loadInterpolator(mContext, interpolatorId);
        } catch (RuntimeException e) {
            // fall back to the built-in curves below
            interpolator = null;
        }

        if (interpolator == null) {
            if (interpolatorId == R.anim.cubic_bezier_interpolator_type_a) {
                interpolator = new CubicBezierInterpolator(0.51f, 0.35f, 0.15f, 1);
            } else if (interpolatorId == R.anim.cubic_bezier_interpolator_type_b) {
                interpolator = new CubicBezierInterpolator(0.53f, 0.51f, 0.69f, 0.99f);
            } else if (interpolatorId == R.anim.cubic_bezier_interpolator_type_c) {
                interpolator = new CubicBezierInterpolator(0.5f, 0.2f, 0.55f, 0.9f);
            } else if (interpolatorId == R.anim.cubic_bezier_interpolator_10_90) {
                interpolator = new CubicBezierInterpolator(0.10f, 0.05f, 0.10f, 1f);
            } else {
                // IDs without a built-in curve get a plain accelerate curve.
                interpolator = new AccelerateInterpolator();
            }
        }
        return interpolator;
    }

    /**
     * Gets the applications context.
     *
     * @return the application context
     */
    public static Context getApplicationContext() {
        // Requires a prior successful initialize.
        return mContext.getApplicationContext();
    }

    /**
     * Gets the top margin of the back panorama guide bar.
     *
     * @return the top margin
     */
    public static int getBackPanoramaGuideBarMaignTop() {
        return mContext.getResources().getInteger(R.integer.backpanorama_guidebar_maigntop);
    }

    /**
     * Gets bitmap according to drawableID.
     *
     * @param drawableID drawable ID of the element
     * @return the bit map
     */
    public static Bitmap getBitMapByID(int drawableID) {
        if (mContext == null) {
            return null;
        } else {
            return BitmapFactory.decodeResource(mContext.getResources(), drawableID);
        }
    }

    /**
     * Gets the color according to id.
     *
     * @param id color id of the element
     * @return the color
     */
    public static int getColor(int id) {
        return mContext.getColor(id);
    }

    /**
     * Returns 0 before initialize instead of throwing.
     */
    public static int getDimensionPixelSize(int id) {
        if (mContext == null) {
            return 0;
        } else {
            return mContext.getResources().getDimensionPixelSize(id);
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Gets current app process name.
     *
     * @return the string as the current process name
     */
    public static String getCurrentProcessName() {
        // Only a found name is cached. A null result is retried on the next call.
        if (mCurrentProcessName != null) {
            return mCurrentProcessName;
        }
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager.getRunningAppProcesses() == null) {
            return null;
        }
        for (RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                mCurrentProcessName = appProcess.processName;
                return mCurrentProcessName;
            }
        }
        return null;
    }

    /**
     * Gets float value.
     *
     * @param id float value of the id
     * @return the float value
     */
    public static float getFloatValue(int id) {
        return Float.parseFloat(mContext.getResources().getString(id));
    }

    /**
     * Get Hw camera style according to id
     *
     * @return the Hw camera style
     */
    public static String getHwCameraStyle() {
        return mContext.getResources().getString(R.string.hwcamera_style);
    }

    /**
     * Gets int according to id.
     *
     * @param id int id of the element
     * @return the int
     */
    public static int getInteger(int id) {
        return mContext.getApplicationContext().getResources().getInteger(id);
    }

    /**
     * Gets margin value for pad mode.
     *
     * @return margin value for pad mode
     */
    public static int getMarginValueForPad() {
        // The dimension is always read, but it is returned only on wide-screen tablets; otherwise
        // the margin is 0.
        int value = getDimensionPixelSize(R.dimen.wide_screen_margin);
        if (isWideScreenTablet()) {
            return value;
        } else {
            return 0;
        }
    }

    public static int getPADDINGBOTTOM1B1ForPad() {
        return getDimensionPixelSize(R.dimen.watermark_bottom_1B1);
    }

    public static int getPADDINGBOTTOM4B3ForPad() {
        return getDimensionPixelSize(R.dimen.watermark_bottom_4B3);
    }

    /**
     * Gets the height of current display.
     *
     * @return the height
     */
    public static int getScreenHeight() {
        return mScreenHeight;
    }

    /**
     * Gets the Screen Pixel size of current display.
     *
     * @return the Screen Pixel
     */
    public static Size getScreenPixel() {
        return mScreenPixel;
    }

    /**
     * Gets the width of current display.
     *
     * @return the width
     */
    public static int getScreenWidth() {
        return mScreenWidth;
    }

    /**
     * Gets the string according to id.
     *
     * @param id string id of the element
     * @return the string
     */
    public static String getString(int id) {
        // Returns null before initialize, so callers must tolerate a null string.
        if (mContext == null) {
            Log.e(TAG, "getString mContext is null");
            return null;
        }
        return mContext.getResources().getString(id);
    }

    /**
     * Gets the system dpi
     *
     * @return system dpi
     */
    public static int getSystemDpi() {
        return mSystemDpi;
    }

    /**
     * Get the volume strength corresponding to channel stream signal.
     *
     * @param streamType int the stream signal of current channel
     * @return the volume value
     */
    public static int getVolumeFromChannel(int streamType) {
        AudioManager audioManager = (AudioManager) AppUtil.mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(streamType);
    }

    /**
     * Checks is activity running.
     *
     * @return true, if activity running, else false
     */
    public static boolean isActivityRunning() {
        return AppUtil.sActivityRunning;
    }

    /**
     * Checks if is app installed.
     *
     * @param packageName the app package name
     * @return true, if is app installed, else false
     */
    public static boolean isAppInstalled(String packageName) {
        // A package that exists but is disabled also reports false.
        if (packageName == null) {
            return false;
        }

        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(packageName, 0);
            boolean check = info.applicationInfo.enabled;
            Log.d(TAG, "check " + packageName + ": " + check);
            return check;

        } catch (NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks if is audio occupied.
     *
     * @return true, if is audio occupied
     */
    public static boolean isAudioOccupied() {
        ReflectClass audioSystemCls = new ReflectClass("android.media.AudioSystem");
        // A null result from the reflective call is treated as not occupied.
        Object obj = new ReflectMethod(audioSystemCls, "isSourceActive", int.class).invokeS(1);
        if (obj != null) {
            return (boolean) obj;
        }
        return false;
    }

    /**
     * Checks is blue tooth bonded or not.
     *
     * @return true, if blue tooth bonded
     */
    public static boolean isBlueToothBonded() {
        // True as soon as one bonded device matches the headset or A2DP profile. Devices with no
        // class are skipped.
        BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || AppUtil.mDoesClassMatch == null) {
            return false;
        }
        Set<BluetoothDevice> bondedDevices = mAdapter.getBondedDevices();
        if (bondedDevices != null) {
            for (BluetoothDevice bondDevice : bondedDevices) {
                BluetoothClass btClass = bondDevice.getBluetoothClass();
                if (btClass != null) {
                    boolean isBTHeadset;
                    boolean isBTA2DP;
                    // A device whose reflective check throws is skipped rather than failing the
                    // whole scan.
                    try {
                        isBTHeadset = (Boolean) AppUtil.mDoesClassMatch.invoke(btClass, PROFILE_HEADSET);
                        isBTA2DP = (Boolean) AppUtil.mDoesClassMatch.invoke(btClass, PROFILE_A2DP);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, "IllegalAccessException");
                        continue;
                    } catch (InvocationTargetException e) {
                        Log.e(TAG, "InvocationTargetException");
                        continue;
                    }
                    if ((isBTHeadset) || (isBTA2DP)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check bluetooth a2dp sound is on or off
     *
     * @return true if the bluetooth is on
     */
    public static boolean isBluetoothA2dpOn() {
        boolean bluetoothStatus = false;

        if (mContext == null) {
            return bluetoothStatus;
        } else {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            bluetoothStatus = audioManager.isBluetoothA2dpOn();
            return bluetoothStatus;
        }
    }

    /**
     * Checks if is call idle.
     *
     * @return true, if is call idle
     */
    public static boolean isCallIdle() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Checks if is calling.
     *
     * @return true, if is calling
     */
    public static boolean isCalling() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check whether layout direction is rtl or ltr
     */
    public static boolean isLayoutDirectionRTL() {
        if (mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks whether the activity needs restart
     *
     * @return true or false
     */
    public static boolean isNeedRestart() {
        return AppUtil.sNeedRestart;
    }

    public static boolean isPrivateUser() {
        return isPrivateUser;
    }

    public static boolean isSmsCapable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the given context, so it works before initialize.
        return tm != null ? tm.isSmsCapable() : false;
    }

    private static int isSupportRog() {
        // stays -1 if the value cannot be queried
        int supportRog = -1;
        // A stored value other than -1 wins and no query is made.
        int value = readRogInfo();
        if (value != -1) {
            Log.i(TAG, "readRogInfo value = " + value);
            return value;
        }
        Class<?> cls;
        try {
            cls = Class.forName("android.view.SurfaceControl");
            Method isRogSupport = cls.getDeclaredMethod("isRogSupport");
            // Only a successful query is persisted. On any failure -1 is returned unsaved, so the
            // next start queries again.
            supportRog = (Integer) isRogSupport.invoke(null, (Object[]) null);
            writeRogInfo(supportRog);
            Log.i(TAG,"isSupportRog value = " + supportRog);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString(), e);
        } catch (SecurityException e) {
            Log.e(TAG, e.toString(), e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.toString(), e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString(), e);
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString(), e);
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.toString(), e);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return supportRog;
    }

    /**
     * Is tablet mode
     *
     * @return true or false
     */
    public static boolean isTabletProduct() {
        return mContext.getResources().getBoolean(R.bool.is_tablet_product);
    }

    /**
     * Checks if is it wide-screen tablet.
     *
     * @return true, if is it wide-screen tablet
     */
    public static boolean isWideScreenTablet() {
        // The real size includes system bars. Dividing the short side by the long side makes the
        // test independent of orientation.
        Point displaySize = new Point();
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealSize(displaySize);
        double aspectRatio;
        if (displaySize.x < displaySize.y) {
            aspectRatio = (double) displaySize.x / (double) displaySize.y;
        } else {
            aspectRatio = (double) displaySize.y / (double) displaySize.x;
        }
        // Matches ratios within 0.05 of 5:8 (0.625), i.e. between 0.575 and 0.675. 1600x2560 gives
        // 0.625 and matches; 1080x2340 gives about 0.46 and does not.
        double wideScreenRatio = 5.0 / 8.0;
        return Math.abs(aspectRatio - wideScreenRatio) < 0.05;
    }

    /**
     * Pause audio playback.
     */
    public static void pauseAudioPlayback() {
        if (mContext == null) {
            return;
        }
        // No-op before initialize. The broadcast carries no permission, so any receiver of this
        // action gets it.
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        mContext.sendBroadcast(intent);
    }

    private static int readRogInfo() {
        // A missing entry yields -1, the same value isSupportRog uses for an unknown result.
        return Integer.parseInt(PreferencesUtil.readString("persist_never_restore", "rog_supprot_info",
                                String.valueOf(-1)));
    }

    private static boolean readScreenAndDisplayInfo() {
        Log.begin(TAG, "readScreenAndDisplayInfo");
        // A stored value of 1 disables the cache, forcing a live query.
        if (readRogInfo() == 1) {
            Log.w(TAG, "Support ROG feature not save display info");
            Log.end(TAG, "readScreenAndDisplayInfo");
            return false;
        }
        String displayInfo = PreferencesUtil.readString("persist_never_restore",
                "screen_display_info", "");
        Log.i(TAG, "DisplayInfo: " + displayInfo);
        if (displayInfo == null || displayInfo.isEmpty()) {
            Log.w(TAG, "DisplayInfo is isEmpty");
            Log.end(TAG, "readScreenAndDisplayInfo");
            return false;
        }
        // The entry must hold exactly the six fields written by writeScreenAndDisplayInfo, in the
        // same order: width, height, density, scaled density, real width, real height.
        String[] infoArray = displayInfo.split(",");
        if (infoArray.length != 6) {
            Log.w(TAG, "Display infoArray.length: " + infoArray.length);
            Log.end(TAG, "readScreenAndDisplayInfo");
            return false;
        }
        // A parse failure can leave earlier fields already overwritten, but returning false makes
        // initialize reassign all of them.
        try {
            mScreenWidth = Integer.parseInt(infoArray[0]);
            mScreenHeight = Integer.parseInt(infoArray[1]);
            mDisplayDensity = Float.parseFloat(infoArray[2]);
            mScaledDensity = Float.parseFloat(infoArray[3]);
            mScreenPixel = new Size(Integer.parseInt(infoArray[4]), Integer.parseInt(infoArray[5]));
        } catch (NumberFormatException e) {
            Log.e(TAG, "read displayInfo error: " + e.getMessage());
            Log.end(TAG, "readScreenAndDisplayInfo");
            return false;
        }
        Log.end(TAG, "readScreenAndDisplayInfo");
        return true;
    }

    /**
     * Set activity on background or foreground
     *
     * @param  onForeground true: activity going to foreground, false: activity going to background
     */
    public static void setActivityRunning(boolean onForeground) {
        AppUtil.sActivityRunning = onForeground;

    }

    /**
     * Set flag whether launched from watch
     *
     * @param fromWatch true: from watch, false: from other process
     */
    public static void setFromeWatchFlag(boolean fromWatch) {
        AppUtil.mFromWatch = fromWatch;
    }

    /**
     * Set needRestart flag
     *
     * @param  needRestart true: need to restart activity, false: no need to restart
     */
    public static void setNeedRestart(boolean needRestart) {
        AppUtil.sNeedRestart = needRestart;
    }

    /**
     * Set volume to channel.
     *
     * @param volume the strength of volume want to set
     * @param streamType   the target channel which want to set corresponding volume
     */
    public static void setVolumeToChannel(int volume, int streamType) {
        AudioManager audioManager = (AudioManager) AppUtil.mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(streamType, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * Stop fmradio play.
     */
    public static void stopFMRadioPlay() {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent("com.huawei.android.FMRadio.fmradioservicecommand.stop");
        // Only receivers holding the named permission receive this broadcast.
        mContext.sendBroadcast(intent, "com.android.huawei.permission.OUTSIDE_STOP_FM");
    }

    /**
     * Stop voice recording.
     */
    public static void stopVoiceRecording() {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent("com.android.soundrecorder.outside.action.stoprecord");
        // Only receivers holding the named permission receive this broadcast.
        mContext.sendBroadcast(intent, "com.android.huawei.permission.OUTSIDE_STOP_SOUND_RECORDER");
    }

    /**
     * Convert disp pixel to base dimension like hdpi or xhdpi
     *
     * @param size the size for convert
     * @return the base dimension value
     */
    public static int toBaseDimension(int size) {
        // Equal dpi values return the size unchanged.
        if (mLcdDpi == mSystemDpi) {
            return size;
        } else {
            // Multiplying before dividing keeps precision, and integer division truncates.
            // Example: 100 with lcd 640 and system 480 gives 64000 / 480 = 133.
            return (size * mLcdDpi) / mSystemDpi;
        }
    }

    private static void writeRogInfo(int value) {
        PreferencesUtil.writeString("persist_never_restore", "rog_supprot_info", String.valueOf(value));

    }

    private static void writeScreenAndDisplayInfo() {
        Log.begin(TAG, "writeScreenAndDisplayInfo");
        // Produces text such as "1080,2340,3.000000,3.000000,1080,2340", which
        // readScreenAndDisplayInfo splits on commas.
        String displayInfo = String.format("%d,%d,%f,%f,%d,%d",
                mScreenWidth,
                mScreenHeight,
                mDisplayDensity,
                mScaledDensity,
                mScreenPixel.getWidth(),
                mScreenPixel.getHeight());
        Log.i(TAG, "writeScreenAndDisplayInfo: " + displayInfo);
        PreferencesUtil.writeString("persist_never_restore", "screen_display_info", displayInfo);
        Log.end(TAG, "writeScreenAndDisplayInfo");
    }
}
