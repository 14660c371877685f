/*
 * Wraps a native wake-word engine from the JniVoiceCapture library behind static methods, and
 * passes recognition events to one registered callback. The library is loaded in the static
 * initializer, and isVoiceRecognitionSupported tries again, so its result shows whether loading
 * has succeeded. The create, process, set-param and destroy methods call native entry points
 * directly and return their codes unchanged. onCallMessage filters by word id and, when it accepts
 * one, notifies the callback on a new thread.
 */
package com.huawei.camera2.function.voicecapture.iflytek.wakeup;

import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_CLASS_NAMING_CONVENTION")
public class ivwzk {
    private static final String TAG = "IvwServ";

    private static IvwzkCallBack sIvwzkCallBack;

    /**
     * Only loadIvwLib sets this. It stays false after a failed load, so each later call tries
     * loading again.
     */
    private static boolean mIvwLibLoaded = false;

    public static boolean isVoiceRecognitionSupported() {
        loadIvwLib();
        return mIvwLibLoaded;
    }

    public static int ivwCreate(byte[] recvBuffer, int volField) {
        int create = jniCreate(recvBuffer, volField);
        Log.d(TAG, "IvwCreate Create = " + create);

        return create;
    }

    public static void ivwDestory() {
        jniDestroy();
        Log.d(TAG, " IvwDestory engine destoryed!");
    }

    public static int ivwProcessAudioData(byte[] processBuffer, int currentPosition) {
        return jniProcessData(processBuffer, currentPosition);
    }

    public static int ivwSetParam(int wordId, int key, int value) {
        int ret = jniSetParam(wordId, key, value);
        Log.d(TAG, "-> setParam ID =" + wordId + " value =  " + key + "  ret =" + ret);
        return ret;
    }

    private static native int jniCreate(byte[] recvBuffer, int volField);

    private static native int jniDestroy();

    private static native int jniProcessData(byte[] processBuffer, int currentPosition);

    private static native int jniSetParam(int wordId, int key, int value);

    static {
        loadIvwLib();
    }

    private static void loadIvwLib() {
        if (mIvwLibLoaded) {
            return;
        }

        try {
            System.loadLibrary("JniVoiceCapture");
            mIvwLibLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            mIvwLibLoaded = false;
            Log.i(TAG, "can't loadLibrary \r\n" + e.getMessage());
        }
    }

    public interface IvwzkCallBack {
        void onVoiceRecognized();
    }

    public static int onCallMessage(int wordId, int nSigTime) {
        Log.d(TAG, "onVoiceRecognized " + " msgType = " + wordId + "");
        // Ids above 2 are ignored. Ids below 2 pass only in a simplified-Chinese locale, so
        // elsewhere only id 2 notifies. For example, id 1 in an English locale returns 0 with no
        // callback.
        if (wordId > 2) {
            return 0;
        }
        if (!Util.isSimplifiedChinese() && wordId < 2) {
            return 0;
        }

        // The thread reads the callback when it runs, not when the event arrives. Every path
        // returns 0.
        new Thread() {
            @Override
            public void run() {
                if (sIvwzkCallBack != null) {
                    sIvwzkCallBack.onVoiceRecognized();
                }
            }
        }.start();
        return 0;
    }

    public static void setIvwkCallBack(IvwzkCallBack ivwzkCallBack) {
        // Passing null clears the callback, so later accepted events notify no one.
        synchronized (ivwzk.class) {
            sIvwzkCallBack = ivwzkCallBack;
        }
    }

}
