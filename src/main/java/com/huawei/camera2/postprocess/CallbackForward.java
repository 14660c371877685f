/*
 * Adapts local callback interfaces to callback interfaces of an external post-camera class that is
 * only known by name at runtime. Each nested handler loads its target interface once in a static
 * block. Its getNewInstance wraps a local callback in a java.lang.reflect.Proxy that implements
 * that interface, so the external code can call it without a compile-time dependency. Calls
 * reaching invoke are matched by method name and forwarded. Error and picture callbacks are posted
 * to the caller's Handler, while the snapshot-count callback runs on whatever thread invoked the
 * proxy.
 */
package com.huawei.camera2.postprocess;

import android.os.Bundle;
import android.os.Handler;

import com.huawei.camera2.utils.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class CallbackForward {
    private static final String TAG = ("osgi NCAM_" + CallbackForward.class.getSimpleName());

    public static class PostErrorCallbackForward2 implements InvocationHandler {
        /**
         * Stays null when the interface cannot be loaded, which makes getNewInstance return null
         * for every request.
         */
        private static Class<?> mCallBackClass = null;

        static {
            try {
                mCallBackClass = Class.forName("com.huawei.hwpostcamera.HwPostCamera$PostErrorCallback");
            } catch (ClassNotFoundException e) {
                Log.e(TAG, String.format("Class(com.huawei.hwpostcamera.HwPostCamera$PostErrorCallback) not found."));
            }
        }

        final PostCamera2.PostErrorCallback mCallback;
        private final Handler mHandler;

        private PostErrorCallbackForward2(Handler handler, PostCamera2.PostErrorCallback cb) {
            mHandler = handler;
            mCallback = cb;
        }

        /**
         * Returns the proxy as a plain Object because its interface type is not visible at compile
         * time; returns null when the handler, the callback or the interface class is missing.
         */
        public static Object getNewInstance(Handler handler, PostCamera2.PostErrorCallback cb) {
            if (handler == null || cb == null || mCallBackClass == null) {
                return null;
            }
            return Proxy.newProxyInstance(mCallBackClass.getClassLoader(),
                    new Class[]{mCallBackClass},
                    new PostErrorCallbackForward2(handler, cb));
        }

        /**
         * Every proxied call returns null, including the name-matched one; calls with other names,
         * or with no arguments, are dropped.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("onError")) {
                if (args.length >= 1) {
                    // The first argument is unboxed to the error code; any further arguments are
                    // ignored.
                    final int error = (Integer) args[0];
                    final PostCamera2 postCamera2 = null;
                    // No camera object is available here, so null is passed; the posted runnable
                    // only uses the error code.
                    onError(error, postCamera2);
                }
            }
            return null;
        }

        public void onError(final int error, final PostCamera2 camera) {
            // Posting moves delivery to the Handler's thread, so mCallback runs asynchronously
            // after invoke has already returned.
            mHandler.post(new Runnable() {
                public void run() {
                    mCallback.onError(error);
                }
            });
        }
    }

    public static class PostPictureCallbackForward2 implements InvocationHandler {
        private static Class<?> mCallBackClass = null;

        static {
            try {
                mCallBackClass = Class.forName("com.huawei.hwpostcamera.HwPostCamera$PostPictureCallback");
            } catch (ClassNotFoundException e) {
                Log.e(TAG, String.format("Class(com.huawei.hwpostcamera.HwPostCamera$PostPictureCallback) not found."));
            }
        }

        final PostCamera2.PostPictureCallback mCallback;
        private final Handler mHandler;

        private PostPictureCallbackForward2(Handler handler, PostCamera2.PostPictureCallback cb) {
            mHandler = handler;
            mCallback = cb;
        }

        public static Object getNewInstance(Handler handler, PostCamera2.PostPictureCallback cb) {
            if (handler == null || cb == null || mCallBackClass == null) {
                return null;
            }
            return Proxy.newProxyInstance(mCallBackClass.getClassLoader(),
                    new Class[]{mCallBackClass},
                    new PostPictureCallbackForward2(handler, cb));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("onPictureTaken")) {
                if (args.length >= 1) {
                    // The posted runnable holds this same Bundle reference until the Handler runs
                    // it.
                    onPictureTaken((Bundle) args[0]);
                }
            }
            return null;
        }

        public void onPictureTaken(final Bundle args) {
            mHandler.post(new Runnable() {
                public void run() {
                    mCallback.onPictureTaken(args);
                }
            });
        }
    }

    public static class AvailableSnapshotNumCallbackForward implements InvocationHandler {
        private static Class<?> mCallBackClass = null;

        static {
            try {
                mCallBackClass = Class.forName("com.huawei.hwpostcamera.HwPostCamera$AvailableSnapshotNumCallback");
            } catch (ClassNotFoundException e) {
                Log.e(TAG, String.format("Class(com.huawei.hwpostcamera.HwPostCamera$AvailableSnapshotNumCallback) not found."));
            }
        }

        private final PostCamera2.AvailableSnapshotNumCallback mCallback;

        private AvailableSnapshotNumCallbackForward(PostCamera2.AvailableSnapshotNumCallback cb) {
            mCallback = cb;
        }

        /**
         * Unlike the other two factories, this one needs no Handler, and a missing argument or
         * interface is logged before null is returned.
         */
        public static Object getNewInstance(PostCamera2.AvailableSnapshotNumCallback cb) {
            if (cb == null || mCallBackClass == null) {
                Log.w(TAG, "getNewInstance cb=" + cb + " mCallBackClass=" + mCallBackClass);
                return null;
            }
            return Proxy.newProxyInstance(mCallBackClass.getClassLoader(),
                    new Class[]{mCallBackClass},
                    new AvailableSnapshotNumCallbackForward(cb));
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getName().equals("onAvailableSnapshotNum")) {
                if (args.length >= 1) {
                    try {
                        // A non-Integer argument, and any exception thrown by the callback itself,
                        // is caught and logged here, so nothing propagates back to the external
                        // caller.
                        onAvailableSnapshotNum((Integer) args[0]);
                    } catch (Exception e) {
                        Log.e(TAG, "ClassCastException for onAvailableSnapshotNum,args[0]:" + args[0]);
                    }
                }
            }
            return null;
        }

        /**
         * Runs synchronously on the thread that invoked the proxy, without posting to a Handler.
         */
        public void onAvailableSnapshotNum(int snapshotNum) {
            mCallback.onAvailableSnapshotNum(snapshotNum);
        }
    }
}
