/*
 * Wraps one MediaRecorder for video capture. Pause, resume and 64-bit file offsets are reached by
 * reflection when MediaRecorder declares them. Callers set a CamcorderProfile, then call
 * setStorageRelatedParameters, then getSurface to prepare the recorder and take its input surface,
 * then startRecording. stopRecording and releaseRecorder end the session. After a release, the
 * recorder field is null, so the guarded methods do nothing or return false or null. The file name
 * is kept only when a path rather than a descriptor is given, which lets failed or empty
 * recordings be deleted.
 */
package com.huawei.camera2.storageservice;

import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Surface;

import com.huawei.camera2.utils.AssertUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Method;

public class HwRecorder {
    private static final String TAG = "osgi NCAM_" + HwRecorder.class.getSimpleName();
    private MediaRecorder mMediaRecorder;
    private String mVideoFilename;
    private CamcorderProfile mProfile;

    public HwRecorder() {
        mMediaRecorder = new MediaRecorder();
    }

    public void setProfile(CamcorderProfile profile) {
        this.mProfile = profile;
    }

    public CamcorderProfile getProfile() {
        return mProfile;
    }

    /**
     * Filled once when the class loads. Each stays null if MediaRecorder declares no method of
     * that name.
     */
    private static Method mPauseRecordMethod = null;
    private static Method mResumeRecordMethod = null;
    private static Method mSetUse64bitOffsetMethod = null;
    private static boolean mIsPauseResumeSupported = false;

    static {
        // The scan matches names only, so for an overloaded name the last method seen is kept.
        // Pause and resume count as supported only when both names are found.
        try {
            Class<?> clazz = Class.forName("android.media.MediaRecorder");
            boolean pauseSupported = false;
            boolean resumeSupported = false;
            Method[] methods = clazz.getDeclaredMethods();
            for (Method m : methods) {
                String name = m.getName();
                if (name.equals("pause")) {
                    mPauseRecordMethod = m;
                    pauseSupported = true;
                } else if (name.equals("resume")) {
                    mResumeRecordMethod = m;
                    resumeSupported = true;
                } else if (name.equals("setUse64bitOffset")) {
                    mSetUse64bitOffsetMethod = m;
                }
            }
            mIsPauseResumeSupported = pauseSupported && resumeSupported;
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "do not supported Video Pause and Resume function");
            mIsPauseResumeSupported = false;
        }
    }

    public static boolean isVideoPauseResumeSupported() {
        return mIsPauseResumeSupported;
    }

    /**
     * Calls MediaRecorder.setUse64bitOffset through reflection, if the framework has it.
     * @param status
     */
    private void setUse64bitOffset(int status) {
        if (mSetUse64bitOffsetMethod != null) {
            try {
                mSetUse64bitOffsetMethod.invoke(mMediaRecorder, status);
            } catch (Exception e) {
                Log.e(TAG, "invoke setUse64bitOffset fail");
            }
        } else {
            Log.e(TAG, "framework not support setUse64bitOffset");
        }
    }

    /**
     * Turns on 64-bit offsets for internal storage, and for external cards reported as ntfs or
     * exfat. Any other format, logged as fat, keeps the recorder default.
     */
    private void setVideoFileCapability(boolean isSaveInternalStorage) {
        boolean saveOnExternalStorage = !isSaveInternalStorage;

        if (saveOnExternalStorage) {
            Log.i(TAG, "save the video to the external sdcard");
            String sdcardType = CustomConfigurationUtil.getSdcardFormat();
            Log.d(TAG, "setVideoFileCapability, sdcard format: " + sdcardType);
            if (!("ntfs".equals(sdcardType) || "exfat".equals(sdcardType))) {
                Log.i(TAG, "sdcard_format is fat");
            } else {
                Log.i(TAG, "sdcard_format is ntfs, so setUse64bitOffset");
                setUse64bitOffset(1);
            }
        } else {
            Log.i(TAG, "save the video to the internal sdcard, so setUse64bitOffset");
            setUse64bitOffset(1);
        }
    }

    public void setStorageRelatedParameters(FileDescriptor fdDescriptor, String filePath, long maxFileSize, int maxDuration, boolean internalStorage, Location location) {
        if (mMediaRecorder == null) {
            return;
        }

        // The order follows MediaRecorder's states: sources come before setProfile, which sets
        // format and encoders, and the output and limits come after it. An IllegalStateException
        // at any step skips every later step and is only logged.
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setProfile(mProfile);
            if (location != null) {
                mMediaRecorder.setLocation((float) location.getLatitude(), (float) location.getLongitude());
            }

            // With a descriptor the name is cleared, so neither stopRecording nor cleanupEmptyFile
            // can delete anything. With a path, both can.
            if (fdDescriptor != null) {
                mMediaRecorder.setOutputFile(fdDescriptor);
                mVideoFilename = null;
            } else {
                mMediaRecorder.setOutputFile(filePath);
                mVideoFilename = filePath;
            }
            setVideoFileCapability(internalStorage);
            // maxDuration is in seconds and is converted to milliseconds. Zero selects the cap of
            // 12 × 3600 × 1000 = 43200000 ms, and 30 gives 30000 ms.
            if (maxDuration == 0) {
                // 12 hours
                mMediaRecorder.setMaxDuration(43200000);
            } else {
                mMediaRecorder.setMaxDuration(maxDuration * 1000);
            }

            mMediaRecorder.setMaxFileSize(maxFileSize);

        } catch (IllegalStateException e) {
            Log.e(TAG, "this method  should be called before MediaRecorder.setOutputFormat");
        }

    }

    /**
     * Returns false when there is no recorder. If start() throws, the recorder is released here,
     * so this object cannot record again.
     */
    public boolean startRecording() {
        if (mMediaRecorder == null) {
            return false;
        }

        try {
            mMediaRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "Could not start media recorder. ", e);
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Calls prepare() before handing out the surface, so this belongs after
     * setStorageRelatedParameters and before startRecording. An IOException from prepare yields
     * null.
     */
    public Surface getSurface() {
        if (mMediaRecorder == null) {
            return null;
        }
        try {
            mMediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "get Surface exception:" + e.getMessage());
            return null;
        }
        return mMediaRecorder.getSurface();
    }

    /**
     * Listeners are detached first, so no error or info callback arrives during or after stop. A
     * RuntimeException from stop() returns false and deletes the path-based file. The recorder is
     * not released here.
     */
    public boolean stopRecording() {
        if (mMediaRecorder == null) {
            return false;
        }
        mMediaRecorder.setOnErrorListener(null);
        mMediaRecorder.setOnInfoListener(null);
        boolean isFileSaved = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stop recording fail");
            isFileSaved = false;
            if (mVideoFilename != null) {
                FileUtil.deleteFile(mVideoFilename);
            }
        }

        return isFileSaved;
    }

    /**
     * Deletes the output file if it is still empty, then resets and releases the recorder. The
     * name is cleared in every case, and a second call is harmless.
     */
    public void releaseRecorder() {
        Log.v(TAG, "Releasing media recorder.");
        if (mMediaRecorder != null) {
            cleanupEmptyFile();
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        mVideoFilename = null;
    }

    /**
     * pause and resume both assert support, then invoke the reflected method on the recorder. A
     * failed invocation is only logged, so callers get no sign that the state did not change.
     */
    public void resume() {
        AssertUtil.Assert(mIsPauseResumeSupported);
        AssertUtil.Assert(mResumeRecordMethod != null);
        try {
            mResumeRecordMethod.invoke(mMediaRecorder);
        } catch (Exception e) {
            Log.e(TAG, "invoke resume Recorder fail");
        }
    }

    public void pause() {
        AssertUtil.Assert(mIsPauseResumeSupported);
        AssertUtil.Assert(mPauseRecordMethod != null);

        try {
            mPauseRecordMethod.invoke(mMediaRecorder);
        } catch (Exception e) {
            Log.e(TAG, "invoke pause Recorder fail");
        }
    }

    /**
     * The rotation in degrees goes to setOrientationHint, which MediaRecorder accepts only before
     * prepare.
     */
    public void setOrientatioin(int orientation) {
        if (mMediaRecorder != null) {
            mMediaRecorder.setOrientationHint(orientation);
        }
    }

    public void setOnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
        if (mMediaRecorder != null) {
            mMediaRecorder.setOnErrorListener(onErrorListener);
        }
    }

    public void setOnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
        if (mMediaRecorder != null) {
            mMediaRecorder.setOnInfoListener(onInfoListener);
        }
    }

    /**
     * If the video file is empty, delete it.
     * Otherwise, do nothing.
     */
    private void cleanupEmptyFile() {
        if (mVideoFilename != null) {
            File f = new File(mVideoFilename);
            if (f.length() == 0 && f.delete()) {
                Log.v(TAG, "Empty video file deleted: " + mVideoFilename);
                mVideoFilename = null;
            }
        }
    }

}
