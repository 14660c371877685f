/*
 * Switches stereo audio recording on and off through two device paths. The K3 path sends key=value
 * strings to a client class loaded by reflection; the Balong path uses AudioManager.setParameters
 * and runs only when a K3 reflective call throws. Camera facing from onCameraOpened and
 * orientation from onOrientationChanged decide the main-mic-is-left flag. isStereoServiceAvailable
 * fetches and caches the supported-scene list, and the K3 open and close act only once that cached
 * list contains both video and off. The isStereoOpened flag turns a repeated open or close into a
 * no-op until the opposite call runs.
 */
package com.huawei.camera2.function.stereo;

import android.content.Context;
import android.media.AudioManager;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class StereoController {
    private static final String TAG = "StereoController";
    private static final String PARA_STEREO_RECORD_ON = "stereo_record=on";
    private static final String PARA_STEREO_RECORD_MAIN_MIC_IS_LEFT = "stereo_record_mainmic_is_left=";
    private static final String PARA_STEREO_RECORD_OFF = "stereo_record=off";
    /**
     * These reflection handles stay null if loading or lookup fails in the constructor. Callers
     * either check for null or catch the exception that invoking a null handle throws.
     */
    private Class<?> mAudioAlgoClientClass = null;
    private Method mBindServiceMethod = null;
    private Method mUnbindServiceMethod = null;
    private Method mSetParameterMethod = null;
    private Method mGetParameterMethod = null;
    private Object mAudioAlgoClientInstance = null;
    private AudioManager audioManager;
    /**
     * Last reported device orientation in degrees. It is -1 until the first update, which matches
     * neither 90 nor 270, so the main mic is reported as not left.
     */
    private int orientation = -1;
    /**
     * Assumes the back camera until onCameraOpened reports the real facing.
     */
    private boolean isBackCamera = true;
    private boolean isStereoOpened = false;
    /**
     * Cached reply to the supported-scene query. It stays null until isStereoServiceAvailable gets
     * a non-null reply, and is not queried again after that.
     */
    private String supportScene = null;
    private Context mContext;
    private static final String KEY_RECORD_SUPPORTED_SCENE = "RECORD_SUPPORTEDSCENE";
    private static final String KEY_RECORD_VDR_CAMERA = "RECORD_VDR_Camera";
    private static final String KEY_RECORD_SCENE = "RECORD_SCENE";
    private static final String VALUE_SCENE_OFF = "RECORD_SCENE=off";

    /**
     * constructor.
     *
     * @param context context
     */
    public StereoController(Context context) {
        mContext = context;
        // A reflective failure or a native link error while building the client is only logged,
        // and the remaining handles stay null. The AudioManager is fetched afterwards either way,
        // so it is still there for the Balong path and for the four-channel and VDR capability
        // calls.
        try {
            // load AudioAlgoClient by reflection
            mAudioAlgoClientClass = Class.forName("com.huawei.audioalgo.AudioAlgoClient");
            Constructor<?> audioAlgoClientConstructor = mAudioAlgoClientClass.getConstructor();
            mAudioAlgoClientInstance = audioAlgoClientConstructor.newInstance();
            mBindServiceMethod = mAudioAlgoClientClass.getMethod("bindService", Context.class);
            mUnbindServiceMethod = mAudioAlgoClientClass.getMethod("unbindService", Context.class);
            mGetParameterMethod = mAudioAlgoClientClass.getMethod("getParameter", String.class);
            mSetParameterMethod = mAudioAlgoClientClass.getMethod("setParameter", String.class);
        } catch (Exception e) {
            Log.w(TAG, "warning: " + e);
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "Error while construct AudioAlgoClient. " + e.getMessage());
        }
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void onOrientationChanged(int orientationChanged) {
        orientation = orientationChanged;
    }

    private void openStereoForBalong(String mainMicIsLeft) {
        synchronized (this) {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Both keys go in one semicolon-separated string, e.g.
            // stereo_record=on;stereo_record_mainmic_is_left=true.
            audioManager.setParameters(PARA_STEREO_RECORD_ON + ";" + PARA_STEREO_RECORD_MAIN_MIC_IS_LEFT + mainMicIsLeft);
            Log.d(TAG, "openStereoForBalong success");
        }
    }

    private void openStereoForK3(final String mainMicIsLeft, boolean isVDROpened) throws Exception {
        synchronized (this) {
            Log.d(TAG, "openStereoForK3 isBackCamera = " + isBackCamera + " stereoRecordMainmicIsLeft = "
                    + mainMicIsLeft + " isVDROpened = " + isVDROpened);
            // Uses the same support test as isStereoServiceAvailable. If the cached list lacks
            // video or off, nothing is set and no exception reaches openStereo, so the Balong
            // fallback is not tried.
            if (supportScene != null && supportScene.contains("video") && supportScene.contains("off")) {
                // Sends three values in order: camera facing, then record scene (video-dir when
                // VDR is on, else video), then the main-mic side.
                mSetParameterMethod.invoke(mAudioAlgoClientInstance,
                        KEY_RECORD_VDR_CAMERA + "=" + ((isBackCamera) ? "Back" : "Front"));
                String recordScene = KEY_RECORD_SCENE + "=" + ((isVDROpened) ? "video-dir" : "video");
                mSetParameterMethod.invoke(mAudioAlgoClientInstance, recordScene);
                Log.d(TAG, "openStereoForK3 " + recordScene);

                mSetParameterMethod.invoke(mAudioAlgoClientInstance,
                        "RECORD_STEREOENHANCEMENT_" + "MainMicIsLeft=" + mainMicIsLeft);
                Log.d(TAG, "openStereoForK3 success");
            }
        }
    }

    private void closeStereoForBalong() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setParameters(PARA_STEREO_RECORD_OFF);
        Log.d(TAG, "closeStereoForBalong success");
    }

    private void closeStereoForK3() throws Exception {
        Log.d(TAG, "closeStereoForK3");
        // Sends RECORD_SCENE=off only under the same scene-list test used when opening.
        if (supportScene != null && supportScene.contains("video") && supportScene.contains("off")) {
            mSetParameterMethod.invoke(mAudioAlgoClientInstance, VALUE_SCENE_OFF);
            Log.d(TAG, "closeStereoForK3 success");
        }
    }

    /**
     * Works out which side the main mic is on, tries the K3 path, falls back to Balong if it
     * throws, and then marks stereo as opened. The main mic counts as left only for the back
     * camera at 90 degrees or the front camera at 270; e.g. the back camera at 270 gives false.
     * This method takes no lock itself, while the open helpers it calls lock on this instance.
     */
    public void openStereo(boolean isVDROpened) {
        Log.d(TAG, "openStereo isStereoOpened = " + isStereoOpened);
        if (isStereoOpened) {
            return;
        }
        String mainMicIsLeft = "false";
        if (isBackCamera) {
            if (orientation == 90) {
                mainMicIsLeft = "true";
            }
        } else {
            // front camera: main mic is on the left at 270 degrees
            if (orientation == 270) {
                mainMicIsLeft = "true";
            }
        }

        try {
            openStereoForK3(mainMicIsLeft, isVDROpened);
        } catch (Exception e) {
            Log.w(TAG, "openStereoForK3 failed.\n" + e.getMessage());
            openStereoForBalong(mainMicIsLeft);
        }
        // The flag is set after either path, so the next call returns early even if the K3 branch
        // sent nothing.
        isStereoOpened = true;
    }

    /**
     * Holds the instance lock across the check, the close and the flag reset. Falls back to the
     * Balong off parameter if a K3 call throws.
     */
    public void closeStereo() {
        synchronized (this) {
            Log.d(TAG, "closeStereo isStereoOpened = " + isStereoOpened);
            if (isStereoOpened) {
                try {
                    closeStereoForK3();
                } catch (Exception e) {
                    Log.w(TAG, "closeStereoForK3 failed.\n" + e.getMessage());
                    closeStereoForBalong();
                }
                isStereoOpened = false;
            }
        }
    }

    /**
     * isStereoServiceAvailable.
     *
     * @return true if available
     */
    public boolean isStereoServiceAvailable() {
        synchronized (this) {
            // The build switch is checked on every call before the cache, so a disabled build
            // always yields false.
            if (CustomConfigurationUtil.isStereoSupported()) {
                try {
                    // Queries the client only while nothing is cached, so a null reply leaves the
                    // cache empty and the next call asks again. An exception, including one from a
                    // handle left null by the constructor, is logged and yields false.
                    if (supportScene == null) {
                        supportScene = (String) mGetParameterMethod.invoke(mAudioAlgoClientInstance,
                                KEY_RECORD_SUPPORTED_SCENE);
                    }
                    return supportScene != null && supportScene.contains("video") && supportScene.contains("off");
                } catch (Exception e) {
                    Log.w(TAG, "warning: " + e);
                }
            } else {
                Log.i(TAG, "stereo service has been disabled by build.prop");
            }
            return false;
        }
    }

    /**
     * bindStereoService.
     */
    public void bindStereoService() {
        try {
            // Bind failures, including a client that never loaded, are only logged.
            mBindServiceMethod.invoke(mAudioAlgoClientInstance, mContext);
        } catch (Exception e) {
            Log.w(TAG, "warning: " + e);
        }
    }

    /**
     * unbindStereoService.
     */
    public void unbindStereoService() {
        try {
            mUnbindServiceMethod.invoke(mAudioAlgoClientInstance, mContext);
        } catch (Exception e) {
            Log.w(TAG, "warning: " + e);
        }
    }

    /**
     * set VDR.
     *
     * @param isVDROpened true if open vdr
     */
    public void setVDR(boolean isVDROpened) {
        Log.d(TAG, "setVDR " + isVDROpened);
        try {
            // Unlike openStereoForK3, this sends the scene without checking the supported-scene
            // list, and it skips the call when the handle is null.
            String recordScene = KEY_RECORD_SCENE + "=" + ((isVDROpened) ? "video-dir" : "video");
            if (mSetParameterMethod != null) {
                mSetParameterMethod.invoke(mAudioAlgoClientInstance, recordScene);
                Log.d(TAG, "setVDR " + recordScene);
            }
            Log.d(TAG, "setVDR for K3 success");
        } catch (InvocationTargetException | IllegalAccessException e) {
            Log.d(TAG, "setVDR for K3 failed.\n" + e.getMessage());
        }
    }

    public void onCameraOpened(SilentCameraCharacteristics cameraCharacteristics) {
        isBackCamera = !CameraUtil.isFrontCamera(cameraCharacteristics);
    }

    public boolean isVDRSupported() {
        boolean isCapabilitySupported;
        try {
            // Queries audio_capability=vdr_ui_support. Only a reply exactly equal to true counts
            // as supported, and any exception yields false.
            String vdrCapability = audioManager.getParameters("audio_capability" + "=" + "vdr_ui_support");
            isCapabilitySupported = Objects.equals(vdrCapability, "true");
        } catch (Exception e) {
            Log.w(TAG, "Get VDR supported failed: " + e.getMessage());

            return false;
        }
        if (isCapabilitySupported) {
            return true;
        }
        return false;
    }

    /**
     * set four channel input.
     *
     * @param isFourChanne true to turn four channel input on
     */
    public void setFourChannelInput(boolean isFourChanne) {
        Log.d(TAG, "setFourChannelInput " + isFourChanne);
        // Sends four_channel_input=on or off directly through the AudioManager.
        audioManager.setParameters("four_channel_input=" + (((isFourChanne)) ? "on" : "off"));
        Log.d(TAG, "setFourChannelInput for success");

    }
}
