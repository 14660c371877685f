/*
 * Wraps a native face-beauty library that a static block loads once, and a failed load marks the
 * feature unsupported for the whole process. One lazily created instance serves all callers and
 * guards every native call with its own monitor. createMeiwo must succeed before processing,
 * parameter reads and writes, or face registration do any native work. Until then, or after
 * destoryMeiwO, those calls fall back to returning the input array unchanged, a default parameter
 * set, or false.
 */
package com.huawei.camera.model.capture.beautyme;

import com.huawei.camera2.utils.Log;

/**
 * A wrapper of MeiWo SDK.
 * The meiWo SDK supports face registration and skin/face beauty.<br>
 */
public class BeautyMeImpl implements IMeiwo {
    private static final String TAG = BeautyMeImpl.class.getSimpleName();

    /**
     * Created lazily in instance() and never cleared, so every caller shares the same object.
     */
    private static BeautyMeImpl instance = null;
    /**
     * Static, so the load result decided once at class initialization is shared by all callers; it
     * stays true unless loading threw UnsatisfiedLinkError.
     */
    private static boolean sIsBeautyMeSupported = true;
    /**
     * Set only by createMeiwo when native creation returns 0 and cleared by destoryMeiwO; most
     * methods below check it before reaching native code.
     */
    private boolean mIsMeiWoCreated;

    static {
        try {
            // Runs once when the class initializes, before instance() can return anything;
            // createMeiwo reads the outcome through isBeautyMeSupported before calling native
            // code.
            System.loadLibrary("FaceBeautyMeiwoJNI");
        } catch (UnsatisfiedLinkError error) {
            sIsBeautyMeSupported = false;
            Log.e(TAG, "WARING:Cannot Load BeautyLib.:" + error.getMessage());
        }
    }

    /**
     * Private, so instance() is the only way to obtain an object.
     */
    private BeautyMeImpl() {
    }

    public static BeautyMeImpl instance() {
        // Locks the class object so two first callers cannot each build their own instance.
        synchronized (BeautyMeImpl.class) {
            if (instance == null) {
                instance = new BeautyMeImpl();
            }
            return instance;
        }
    }

    private boolean isMeiwoCreated() {
        return this.mIsMeiWoCreated;
    }

    /**
     * Callers below treat a native return of 0 as success; width and height are passed through
     * without checks.
     */
    private native int nativeCreateMeiwo(int width, int height);

    private native int nativeDestroyMeiwo();

    private native int nativeFrRegistration(int orientation, int userId, byte[] srcData, int width, int height);

    private native SFBParameter nativeReadSFBParameters(int index);

    private native int nativeResetFaceParameter(int index);

    private native byte[] nativeSfbProcess(int index, SFBParameter sfbParameter, byte[] input, int width, int height, int defaultValue, int extra);

    private native byte[] nativeSfbProcessForPanorama(int index, byte[] data, int width, int height, int format, int extra, boolean isMirror, int mode);

    private native int nativeWriteSFBParameters(int index, SFBParameter sfbParameter);

    /**
     * Does nothing when the library failed to load or an engine already exists, so a second call
     * with a new size keeps the old engine; destroy first to change size.
     */
    public void createMeiwo(int width, int height) {
        synchronized (this) {
            if (!isBeautyMeSupported()) {
                Log.w(TAG, "MeiWo do not supported.");
            } else if (isMeiwoCreated()) {
                Log.w(TAG, "MeiWo has been created!!!");
            } else {
                Log.v(TAG, String.format("createMeiwo width:%d , height:%d", new Object[]{Integer.valueOf(width), Integer.valueOf(height)}));
                boolean created = false;
                // Only a result of 0 counts as created; any other code leaves the flag false and
                // logs an error.
                if (nativeCreateMeiwo(width, height) == 0) {
                    created = true;
                }
                this.mIsMeiWoCreated = created;
                if (!isMeiwoCreated()) {
                    Log.e(TAG, "MeiWo cannot create!!!!");
                }
            }
        }
    }

    /**
     * Checking the flag first makes a call with no engine, or a repeated call, a no-op.
     */
    public void destoryMeiwO() {
        synchronized (this) {
            if (isMeiwoCreated()) {
                this.mIsMeiWoCreated = false;
                nativeDestroyMeiwo();
            }
        }
    }

    /**
     * Without an engine, returns a new SFBParameter whose ten fields are all 0, never null.
     */
    @Override
    public SFBParameter getSFBParameter(int faceIndex) {
        synchronized (this) {
            if (isMeiwoCreated()) {
                SFBParameter nativeReadSFBParameters = nativeReadSFBParameters(faceIndex);
                return nativeReadSFBParameters;
            }
            return new SFBParameter();
        }
    }

    public boolean isBeautyMeSupported() {
        return sIsBeautyMeSupported;
    }

    /**
     * Without an engine, returns the same data array untouched; otherwise it returns the native
     * result, with 0 passed as the extra argument.
     */
    public byte[] processForPanorama(int index, byte[] data, int width, int height, int NV21, boolean isMirror, int mode) {
        synchronized (this) {
            if (isMeiwoCreated()) {
                byte[] nativeSfbProcessForPanorama = nativeSfbProcessForPanorama(index, data, width, height, NV21, 0, isMirror, mode);
                return nativeSfbProcessForPanorama;
            }
            return data;
        }
    }

    /**
     * Returns true only when an engine exists and native registration returns 0.
     */
    @Override
    public boolean registerFace(int orientation, int userId, byte[] srcData, int width, int height) {
        synchronized (this) {
            if (isMeiwoCreated()) {
                boolean registered = false;
                if (nativeFrRegistration(orientation, userId, srcData, width, height) == 0) {
                    registered = true;
                }
                return registered;
            }
            return false;
        }
    }

    /**
     * Gated only on the library having loaded, not on an engine existing, so it reaches native
     * code even before createMeiwo.
     */
    public void resetFaceParameter(int index) {
        synchronized (this) {
            if (isBeautyMeSupported()) {
                nativeResetFaceParameter(index);
            }
        }
    }

    /**
     * Ignored when no engine exists; the native return code is discarded.
     */
    public void saveSFBParameter(int index, SFBParameter sfbParameter) {
        synchronized (this) {
            if (isMeiwoCreated()) {
                nativeWriteSFBParameters(index, sfbParameter);
            }
        }
    }

    /**
     * Returns the native output for the input frame, with 0 as the extra argument; without an
     * engine the input array comes back as is.
     */
    @Override
    public byte[] setSFBParameter(int index, SFBParameter sFBParameter, byte[] input, int width, int height, int defaultValue) {
        synchronized (this) {
            if (isMeiwoCreated()) {
                byte[] nativeSfbProcess = nativeSfbProcess(index, sFBParameter, input, width, height, defaultValue, 0);
                return nativeSfbProcess;
            }
            return input;
        }
    }
}
