/*
 * Provides a static wrapper around an external post-camera class that is loaded by name and
 * reached entirely through reflection. The static block caches the class and its public methods.
 * open creates one instance per API level, either level 2 or any other level, by calling a static
 * factory and passing proxies from CallbackForward. Later calls look up methods by name and invoke
 * them on the instance for that level. State changes and connection checks run under mLock, and
 * release clears the instance so open can run again. A packed callback keeps the available
 * snapshot and burst counts in static fields for the getters.
 */
package com.huawei.camera2.postprocess;

import android.os.Bundle;
import android.os.Handler;

import com.huawei.camera2.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PostCamera2 {
    private static final String TAG = ("osgi NCAM_" + PostCamera2.class.getSimpleName());
    /**
     * Null means the external class is absent; most entry points check this first and then do
     * nothing.
     */
    private static Class mPostCameraClass = null;
    private static Method[] mPostCameraMethodList = null;
    /**
     * Instance created by open for any API level other than 2; mPostCameraAPI2 holds the one for
     * level 2.
     */
    private static Object mPostCamera = null;
    private static Object mPostCameraAPI2 = null;
    private static Object mLock = new Object();
    /**
     * Low 16 bits of the last packed count; holds Integer.MAX_VALUE until a callback is
     * registered.
     */
    private static int sAvailableSnapshotNum = Integer.MAX_VALUE;
    private static int sAvailableBurstNum = 0;
    private static final AvailableSnapshotNumCallback sAvailableSnapshotNumCallback = new AvailableSnapshotNumCallback() {
        public void onAvailableSnapshotNum(int snapshotNumAndBurstNum) {
            // The int packs two counts: the low 16 bits are snapshots and the high 16 bits are
            // bursts. For example, 327683 = 5*65536 + 3 gives 3 snapshots and 5 bursts. An
            // unchanged pair returns early, so only changes are stored and logged. The shift is
            // arithmetic, so a set top bit gives a negative burst count.
            if (PostCamera2.sAvailableSnapshotNum == (snapshotNumAndBurstNum & 65535) && PostCamera2.sAvailableBurstNum == (((-65536) & snapshotNumAndBurstNum) >> 16)) {
                return;
            }
            PostCamera2.sAvailableSnapshotNum = snapshotNumAndBurstNum & 65535;
            PostCamera2.sAvailableBurstNum = ((-65536) & snapshotNumAndBurstNum) >> 16;
            // A burst count of 0 is logged as three times the snapshot count, matching
            // getAvailableBurstNum.
            Log.d(PostCamera2.TAG, String.format("sAvailableSnapshotNum: %d, sAvailableBurstNum: %d",
                    PostCamera2.sAvailableSnapshotNum,
                    PostCamera2.sAvailableBurstNum == 0 ? PostCamera2.sAvailableSnapshotNum * 3 : PostCamera2.sAvailableBurstNum));
        }
    };

    public interface AvailableSnapshotNumCallback {
        void onAvailableSnapshotNum(int i);
    }

    public interface PostErrorCallback {
        void onError(int i);
    }

    public interface PostPictureCallback {
        void onPictureTaken(Bundle bundle);
    }

    /**
     * Scans linearly by name only and returns the first match, so overloads sharing a name cannot
     * be told apart; when nothing matches, the miss is logged and null is returned.
     */
    private static Method findMethod(String methodName) {
        for (int i = 0; i < mPostCameraMethodList.length; i++) {
            if (mPostCameraMethodList[i].getName().equals(methodName)) {
                return mPostCameraMethodList[i];
            }
        }
        Log.e(TAG, "Can't findMethod method: " + methodName);
        return null;
    }

    private static Object reflectInvoke(String methodName, Object... args) {
        return reflectInvoke(1, methodName, args);
    }

    /**
     * Level 2 targets mPostCameraAPI2, and any other level targets mPostCamera. Access and
     * invocation failures are logged and turned into null, so callers cannot tell a failure from a
     * void or null result; other reflection exceptions propagate.
     */
    private static Object reflectInvoke(int apiLevel, String methodName, Object... args) {
        Method method = findMethod(methodName);
        if (method != null) {
            try {
                if (apiLevel == 2) {
                    return method.invoke(mPostCameraAPI2, args);
                }
                return method.invoke(mPostCamera, args);
            } catch (IllegalAccessException e) {
                Log.e(TAG, String.format("reflectInvoke(%s) IllegalAccessException", new Object[]{methodName}));
            } catch (InvocationTargetException e2) {
                Log.e(TAG, String.format("reflectInvoke(%s) InvocationTargetException", new Object[]{methodName}));
            }
        }
        return null;
    }

    /**
     * Used for the static factories; Method.invoke ignores the receiver argument when the method
     * is static.
     */
    private static Object reflectInvokeS(String methodName, Object... args) {
        Method method = findMethod(methodName);
        if (method != null) {
            try {
                return method.invoke(mPostCameraClass, args);
            } catch (IllegalAccessException e) {
                Log.e(TAG, String.format("reflectInvoke(%s) IllegalAccessException", new Object[]{methodName}));
            } catch (InvocationTargetException e2) {
                Log.e(TAG, String.format("reflectInvoke(%s) InvocationTargetException", new Object[]{methodName}));
            }
        }
        return null;
    }

    static {
        try {
            mPostCameraClass = Class.forName("com.huawei.hwpostcamera.HwPostCamera");
            mPostCameraMethodList = mPostCameraClass.getMethods();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, String.format("Class(com.huawei.hwpostcamera.HwPostCamera) not found."));
        } catch (Exception e2) {
            Log.e(TAG, String.format("PostCamera2MethodList initialize failed."));
        }
    }

    /**
     * Only level 2 can report true; any other level returns false without calling the service. A
     * null result from checkConnected, as after a logged reflection failure, also yields false.
     */
    private static boolean isServiceConnected(int apiLevel) {
        if (mPostCameraClass == null) {
            return false;
        }
        synchronized (mLock) {
            Boolean isConnect = Boolean.valueOf(false);
            if (apiLevel == 2) {
                if (mPostCameraAPI2 == null) {
                    return false;
                }
                Object isConnectObj = reflectInvoke(apiLevel, "checkConnected", new Object[0]);
                if (isConnectObj != null) {
                    isConnect = (Boolean) isConnectObj;
                }
            }
            return isConnect.booleanValue();
        }
    }

    private static void setAvailableSnapshotNumCallback(AvailableSnapshotNumCallback cb, int apiLevel) {
        Object callback = null;
        if (cb != null) {
            callback = CallbackForward.AvailableSnapshotNumCallbackForward.getNewInstance(cb);
        }
        reflectInvoke(apiLevel, "setAvailableSnapshotNumCallback", new Object[]{callback});
    }

    /**
     * Proxies are built before taking the lock; if the handler or a callback is null, null is
     * passed to the factory in its place. A second open at the same level is logged and keeps the
     * existing instance. A failed factory call leaves the field null, so a later open can try
     * again.
     */
    public static void open(Handler handler, PostPictureCallback pictureCb, PostErrorCallback errCb, int apiLevel) {
        if (mPostCameraClass == null) {
            return;
        }
        Object pictureCbCCB = CallbackForward.PostPictureCallbackForward2.getNewInstance(handler, pictureCb);
        Object errorCbCCB = CallbackForward.PostErrorCallbackForward2.getNewInstance(handler, errCb);
        synchronized (mLock) {
            if (apiLevel == 2) {
                if (mPostCameraAPI2 != null) {
                    Log.e(TAG, "mPostCameraAPI2 has been opened.");
                    return;
                }
                Log.d(TAG, "Open post camera2 API2.");
                // Level 2 uses the camera2Open factory with the level as a third argument; other
                // levels use open with only the two callbacks.
                mPostCameraAPI2 = reflectInvokeS("camera2Open", pictureCbCCB, errorCbCCB, Integer.valueOf(2));
            } else if (mPostCamera != null) {
                Log.e(TAG, "mPostCamera has been opened.");
            } else {
                Log.d(TAG, "Open post camera2.");
                mPostCamera = reflectInvokeS("open", pictureCbCCB, errorCbCCB);
            }
        }
    }

    public static void release(int apiLevel) {
        if (mPostCameraClass == null) {
            return;
        }
        synchronized (mLock) {
            if (apiLevel == 2) {
                if (mPostCameraAPI2 == null) {
                    return;
                }
                // The reference is cleared after the external release so the closed instance is
                // not reused and open can create a new one.
                reflectInvoke(apiLevel, "release", new Object[0]);
                mPostCameraAPI2 = null;
            } else if (mPostCamera == null) {
                return;
            } else {
                reflectInvoke("release", new Object[0]);
                mPostCamera = null;
            }
        }
    }

    /**
     * Rechecks mPostCameraAPI2 under the lock because the public caller checked the connection in
     * a separate locked call, and a release may have run in between; levels other than 2 do
     * nothing.
     */
    private static void onPreCaptureStart(int apiLevel) {
        if (mPostCameraClass == null) {
            return;
        }
        synchronized (mLock) {
            if (apiLevel == 2) {
                if (mPostCameraAPI2 == null) {
                    return;
                }
                reflectInvoke(apiLevel, "preCaptureStart", new Object[0]);
            }
        }
    }

    /**
     * Forwards only when the level 2 service reports that it is connected.
     */
    public static void onPreCaptureStart() {
        Log.d(TAG, "onPreCaptureStart");
        if (isServiceConnected()) {
            Log.d(TAG, "invoke preCaptureStart");
            onPreCaptureStart(2);
        }
    }

    private static void onPreCaptureCancel(int apiLevel) {
        if (mPostCameraClass == null) {
            return;
        }
        synchronized (mLock) {
            if (apiLevel == 2) {
                if (mPostCameraAPI2 == null) {
                    return;
                }
                reflectInvoke(apiLevel, "preCaptureCancel", new Object[0]);
            }
        }
    }

    public static void onPreCaptureCancel() {
        Log.d(TAG, "onPreCaptureCancel");
        if (isServiceConnected()) {
            Log.d(TAG, "invoke preCaptureCancel");
            onPreCaptureCancel(2);
        }
    }

    private static void onStartCapture(int apiLevel) {
        if (mPostCameraClass == null) {
            return;
        }
        synchronized (mLock) {
            if (apiLevel == 2) {
                if (mPostCameraAPI2 == null) {
                    return;
                }
                reflectInvoke(apiLevel, "startCapture", new Object[0]);
            }
        }
    }

    public static void onStartCapture() {
        Log.d(TAG, "onStartCapture");
        if (isServiceConnected()) {
            Log.d(TAG, "invoke startCapture");
            onStartCapture(2);
        }
    }

    /**
     * True only when the external class was found at class load; says nothing about whether an
     * instance is open.
     */
    public static boolean isSupported() {
        if (mPostCameraClass != null) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless an instance for this level is open.
     */
    public static void registerUsableSnapshotNumCallback(int apiLevel) {
        if (apiLevel == 2) {
            if (mPostCameraAPI2 == null) {
                return;
            }
        } else if (mPostCamera == null) {
            return;
        }
        // Resetting to 0 replaces the MAX_VALUE default, so getAvailableSnapshotNum reports no
        // snapshots until the service sends its first count.
        sAvailableSnapshotNum = 0;
        Log.d(TAG, "registerUsableSnapshotNumCallback callback=" + sAvailableSnapshotNumCallback + " apilevel=" + apiLevel);
        setAvailableSnapshotNumCallback(sAvailableSnapshotNumCallback, apiLevel);
    }

    public static void unRegisterUsableSnapshotNumCallback(int apiLevel) {
        if (apiLevel == 2) {
            if (mPostCameraAPI2 == null) {
                return;
            }
        } else if (mPostCamera == null) {
            return;
        }
        Log.d(TAG, "unRegisterUsableSnapshotNumCallback");
        // Passing null clears the service's callback; the snapshot count then drops to 0, while
        // the burst count keeps its last value.
        setAvailableSnapshotNumCallback(null, apiLevel);
        sAvailableSnapshotNum = 0;
    }

    public static int getAvailableSnapshotNum() {
        return sAvailableSnapshotNum;
    }

    /**
     * Falls back to three times the snapshot count when no burst count was reported; for example,
     * 4 snapshots give 12.
     */
    public static int getAvailableBurstNum() {
        if (sAvailableBurstNum == 0) {
            return sAvailableSnapshotNum * 3;
        }
        return sAvailableBurstNum;
    }

    /**
     * Always checks level 2 and takes mLock through the private overload.
     */
    public static boolean isServiceConnected() {
        Log.d(TAG, "invoke checkConnected");
        return isServiceConnected(2);
    }
}
