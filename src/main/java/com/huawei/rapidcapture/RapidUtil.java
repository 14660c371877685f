package com.huawei.rapidcapture;

import android.app.ActivityManager;
import android.app.ActivityManager.AppTask;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.provider.Settings;

import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.ReflectClass;
import com.huawei.camera2.utils.ReflectMethod;

import java.util.List;
import java.util.Set;

/**
 * Rapid capture utility
 *
 */
public class RapidUtil
{
    public static ActivityManager getActivityManager(Context context)
    {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * If rapid capture is disabled by MMI test
     *
     * @param context context
     * @return If disable by MMI return true
     */
    public static boolean isDisableByMMITest(Context context)
    {
        // An unset setting yields null, which counts as not disabled. Only the exact string "true"
        // disables rapid capture.
        String disableRapidCapture = Settings.System.getString(context.getContentResolver(), "disableRapidCapture");

        Log.i("RapidUtil", "disableRapidCapture  : " + disableRapidCapture);

        return "true".equals(disableRapidCapture);
    }

    /**
     * If Launch from factory version.
     *
     * @return If factory runmode return true
     */
    public static boolean isFactoryVersion()
    {
        // SystemProperties is a hidden API, so it is reached by reflection. An unset ro.runmode
        // falls back to "normal", which reads as not factory.
        String runmode = (String) new ReflectMethod(new ReflectClass("android.os.SystemProperties"), "get",
                String.class, String.class).invokeS("ro.runmode", "normal");

        Log.i("RapidUtil", "isFactoryVersion  : " + runmode);

        return "factory".equals(runmode);
    }

    /**
     * If the camera was launched from the launcher.
     *
     * @param context context
     * @return If the camera task sits on top of the home task return true
     */
    public static boolean isHwCameraLaunchedFromLauncher(Context context)
    {
        // This needs at least two app tasks. Index 0 must be a camera activity, and index 1 must
        // have been started with CATEGORY_HOME. A missing task, info, activity, intent or category
        // set gives false.
        ActivityManager activityManager = RapidUtil.getActivityManager(context);
        List<AppTask> recentTasks = activityManager.getAppTasks();

        if (null == recentTasks)
        {
            return false;
        }

        if (recentTasks.size() < 2)
        {
            Log.i("RapidUtil", "isHwCameraRecentTask recent size : " + recentTasks.size());
            return false;
        }

        // Every task is logged for diagnosis only. The result depends solely on entries 0 and 1.
        for (Object taskObj : recentTasks)
        {
            if (null != taskObj)
            {
                AppTask task = (AppTask) taskObj;

                if (null != task.getTaskInfo())
                {
                    Log.i("RapidUtil", "tasks : " + task.getTaskInfo().origActivity);
                }
            }
        }

        AppTask task0 = (AppTask) recentTasks.get(0);

        if (null == task0)
        {
            return false;
        }

        RecentTaskInfo recentTaskInfo0 = task0.getTaskInfo();

        if (null == recentTaskInfo0)
        {
            return false;
        }

        if (null == recentTaskInfo0.origActivity)
        {
            return false;
        }

        // This is a prefix match on the class name, so any activity under com.huawei.camera
        // qualifies.
        if (!recentTaskInfo0.origActivity.getClassName().startsWith("com.huawei.camera"))
        {
            return false;
        }

        AppTask task1 = (AppTask) recentTasks.get(1);

        if (null == task1)
        {
            return false;
        }

        RecentTaskInfo recentTaskInfo1 = task1.getTaskInfo();

        if (null == recentTaskInfo1)
        {
            return false;
        }

        if (null == recentTaskInfo1.baseIntent)
        {
            return false;
        }

        Set<String> categorySet = recentTaskInfo1.baseIntent.getCategories();

        if (null == categorySet)
        {
            return false;
        }

        boolean isLaunchedFromLauncher = categorySet.contains(Intent.CATEGORY_HOME);

        Log.i("RapidUtil", "is HwCamera start from launcher  : " + isLaunchedFromLauncher);

        return isLaunchedFromLauncher;
    }

    /**
     * If camera or MMI test is in foreground
     *
     * @param context context
     * @return If either activity on top return true
     */
    public static boolean isHwCameraOrMmiTestForeground(Context context)
    {
        ActivityManager activityManager = RapidUtil.getActivityManager(context);

        // Only the topmost task is fetched. An empty list or a null top activity gives false.
        List<RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);

        if (taskInfos == null || taskInfos.size() == 0 || null == taskInfos.get(0).topActivity)
        {
            return false;
        }

        // These are exact package matches, so packages that only share a prefix do not count.
        boolean isHwCameraForeground = "com.huawei.camera".equals(taskInfos.get(0).topActivity.getPackageName());
        boolean isMmiTestForeground = "com.huawei.mmitest".equals(taskInfos.get(0).topActivity.getPackageName());

        Log.i("RapidUtil", "isHwCameraForeground  : " + isHwCameraForeground + ",isMmiTestForeground : "
                + isMmiTestForeground);

        return isHwCameraForeground || isMmiTestForeground;
    }

    /**
     * If in keyguard
     *
     * @param context context
     * @return If in keyguard return true
     */
    public static boolean isKeyguard(Context context)
    {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // This is true whenever the keyguard is showing, whether it is secure or not.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    /**
     * If in secure keyguard
     *
     * @param context context
     * @return If in secure keyguard return true
     */
    public static boolean isKeyguardSecure(Context context)
    {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // This reports whether a secure lock is set up, not whether the device is locked right
        // now.
        return keyguardManager.isKeyguardSecure();
    }

    /**
     * If screen is on
     *
     * @param context context
     * @return If screen is on return true
     */
    public static boolean isScreenOn(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = pm.isInteractive();

        Log.i("RapidUtil", "isScreenOn : " + screenOn);

        return screenOn;
    }

    /**
     * If secure camera is in foreground
     *
     * @param context context
     * @return If secure camera on top return true
     */
    public static boolean isSecureCameraForeground(Context context)
    {
        ActivityManager activityManager = RapidUtil.getActivityManager(context);

        List<RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);

        if (taskInfos == null || taskInfos.size() == 0 || null == taskInfos.get(0).topActivity)
        {
            return false;
        }

        // Any top activity whose class name contains "Secure" matches, whatever its package.
        boolean isHwCameraForeground = taskInfos.get(0).topActivity.getClassName().contains("Secure");

        Log.i("RapidUtil", "isHwCameraForeground  : " + isHwCameraForeground);

        return isHwCameraForeground;
    }

    /**
     * Hold a partial wake lock for a while
     *
     * @param context context
     */
    public static void wakeLockForAWhile(Context context)
    {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off.
        WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CameraService");

        // The timeout releases the lock after 3000 ms without an explicit release. No reference to
        // the lock is kept here.
        wakeLock.acquire(3000);
        // With reference counting off, a single release drops the lock however many acquires
        // occurred.
        wakeLock.setReferenceCounted(false);
    }
}
