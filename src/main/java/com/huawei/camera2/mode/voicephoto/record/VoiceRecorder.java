/*
 * Records one audio clip with MediaRecorder into a file named by a VoiceRecorderInfo, and reports
 * the result through a callback. start sets up and starts the recorder under the object lock.
 * stop, whether it comes from the owner or from the recorder's error and info listeners, only
 * posts a message. The handler thread then stops the recorder, enforcing a minimum length,
 * releases it, reports success and marks the object released. After that, start and stop return at
 * once, so each instance records only one clip.
 */
package com.huawei.camera2.mode.voicephoto.record;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.camera2.utils.AssertUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private static final String TAG = ("osgi NCAM_" + VoiceRecorder.class.getSimpleName());
    /**
     * Runs on the looper from HandlerThreadUtil; it is set to null on release, and stop checks the
     * released flag before touching it.
     */
    private Handler mHandler;
    private boolean mIsReleased = false;
    private boolean mIsStoped;
    private MediaRecorder mMediaRecorder;
    private long mStartTime;
    private VoiceRecorderInfo mVoiceRecorderInfo;

    public static class VoiceRecorderInfo {
        private Callback callback;
        private String fileName;
        private int maxDuration;
        private long minRecordDruation;
        private String path;

        public VoiceRecorderInfo(int maxDuration, String path, String fileName, Callback callback, long minRecordDruation) {
            this.maxDuration = maxDuration;
            this.path = path;
            this.fileName = fileName;
            this.callback = callback;
            this.minRecordDruation = minRecordDruation;
        }
    }

    public interface Callback {
        void onVoiceRecordStoped(boolean success);
    }

    /**
     * Each MSG_STOP_VOICE_RECORDER message runs _stop on the handler's thread rather than the
     * caller's.
     */
    private class VoiceRecordHander extends Handler {
        private static final int MSG_STOP_VOICE_RECORDER = 1;

        private VoiceRecordHander(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STOP_VOICE_RECORDER /*1*/:
                    VoiceRecorder.this._stop();
                default:
            }
        }
    }

    private static class OnErrorListener implements MediaRecorder.OnErrorListener {
        private VoiceRecorder mVoiceRecorder;

        public OnErrorListener(VoiceRecorder voiceRecorder) {
            boolean hasRecorder;
            this.mVoiceRecorder = voiceRecorder;
            if (voiceRecorder != null) {
                hasRecorder = true;
            } else {
                hasRecorder = false;
            }
            AssertUtil.Assert(hasRecorder);
        }

        public void onError(MediaRecorder mr, int what, int extra) {
            this.mVoiceRecorder.stop();
        }
    }

    private static class OnInfoListener implements MediaRecorder.OnInfoListener {
        private VoiceRecorder mVoiceRecorder;

        public OnInfoListener(VoiceRecorder voiceRecorder) {
            boolean hasRecorder;
            this.mVoiceRecorder = voiceRecorder;
            if (voiceRecorder != null) {
                hasRecorder = true;
            } else {
                hasRecorder = false;
            }
            AssertUtil.Assert(hasRecorder);
        }

        /**
         * Every info event stops the recording, including the one raised when the maximum duration
         * set in initializeRecorder is reached.
         */
        public void onInfo(MediaRecorder mr, int what, int extra) {
            Log.d(VoiceRecorder.TAG, String.format("onInfo: what=%d, extra=%d", new Object[]{Integer.valueOf(what), Integer.valueOf(extra)}));
            this.mVoiceRecorder.stop();
        }
    }

    public VoiceRecorder(VoiceRecorderInfo voiceRecorderConfig) {
        this.mVoiceRecorderInfo = voiceRecorderConfig;
        this.mHandler = new VoiceRecordHander(HandlerThreadUtil.getLooper());
    }

    private void initializeRecorder(VoiceRecorderInfo info) throws IOException {
        this.mMediaRecorder = new MediaRecorder();
        this.mMediaRecorder.setAudioSource(1);
        this.mMediaRecorder.setOutputFormat(3);
        this.mMediaRecorder.setAudioEncoder(1);
        this.mMediaRecorder.setMaxDuration(info.maxDuration);
        // If the directory cannot be made or checked, the callback is told false, and the recorder
        // is left unprepared with no output file set.
        if (FileUtil.makeAndCheckDirectory(info.path)) {
            this.mMediaRecorder.setOutputFile(info.path + File.separator + info.fileName);
            this.mMediaRecorder.prepare();
            // Listeners are attached only after prepare succeeds; both route back to stop, so a
            // recorder error or info event ends the recording the same way the owner does.
            this.mMediaRecorder.setOnInfoListener(new OnInfoListener(this));
            this.mMediaRecorder.setOnErrorListener(new OnErrorListener(this));
            return;
        }
        Log.e(TAG, String.format("file path: %s cannot created.", new Object[]{info.path}));
        notifyState(false);
    }

    private void releaseMediaRecorder() {
        Log.v(TAG, "Releasing media recorder.");
        if (this.mMediaRecorder != null) {
            this.mMediaRecorder.reset();
            this.mMediaRecorder.release();
            this.mMediaRecorder = null;
        }
    }

    /**
     * Asserts that a config was supplied; when the private start fails, the callback is told false
     * here before false is returned.
     */
    public boolean start() {
        boolean hasInfo;
        synchronized (this) {
            if (this.mVoiceRecorderInfo != null) {
                hasInfo = true;
            } else {
                hasInfo = false;
            }
            AssertUtil.Assert(hasInfo, "there is no voiceRecorderInfo.");
            if (start(this.mVoiceRecorderInfo)) {
                return true;
            }
            notifyState(false);
            return false;
        }
    }

    private boolean start(VoiceRecorderInfo info) {
        boolean notStarted = true;
        synchronized (this) {
            if (checkReleased()) {
                return false;
            }
            // A non-null recorder means a recording is already running, and the assertion rejects
            // a second start.
            if (this.mMediaRecorder != null) {
                notStarted = false;
            }
            AssertUtil.Assert(notStarted, "voiceRecorder has started, cannot restart it.");
            try {
                this.mVoiceRecorderInfo = info;
                initializeRecorder(info);
                // The output file is checked only after recording begins. A missing file throws,
                // and the catch releases the recorder. The start time is taken only once every
                // step has succeeded.
                this.mMediaRecorder.start();
                checkRecordSuccess(info);
                this.mIsStoped = false;
                this.mStartTime = System.currentTimeMillis();
                return true;
            } catch (Exception e) {
                Log.e(TAG, "start voiceRecording error ", e);
                releaseMediaRecorder();
                return false;
            }
        }
    }

    private boolean checkReleased() {
        if (this.mIsReleased) {
            Log.e(TAG, "VoiceRecord has Release.");
        }
        return this.mIsReleased;
    }

    private void checkRecordSuccess(VoiceRecorderInfo info) throws Exception {
        if (!FileUtil.isFileAvailable(info.path + File.separator + info.fileName)) {
            throw new Exception("these is no voice file");
        }
    }

    private void notifyState(boolean success) {
        if (this.mVoiceRecorderInfo.callback != null) {
            this.mVoiceRecorderInfo.callback.onVoiceRecordStoped(success);
        }
    }

    public void stop() {
        synchronized (this) {
            // Only the first stop request posts a message: later calls find mIsStoped set or a
            // message pending, and calls after release are ignored.
            if (checkReleased() || this.mIsStoped) {
            } else if (this.mHandler.hasMessages(1)) {
            } else {
                this.mIsStoped = true;
                this.mHandler.sendEmptyMessage(1);
            }
        }
    }

    private void _stop() {
        synchronized (this) {
            if (this.mMediaRecorder == null) {
                Log.e(TAG, "voiceRecorder has been stoped.");
                return;
            }
            // A recording shorter than minRecordDruation is not cut short: the stop is re-posted
            // for the remaining time. For example, a 1000 ms minimum reached after 400 ms re-posts
            // with a 600 ms delay.
            long recordDuration = System.currentTimeMillis() - this.mStartTime;
            if (recordDuration < this.mVoiceRecorderInfo.minRecordDruation) {
                this.mHandler.sendEmptyMessageDelayed(1, this.mVoiceRecorderInfo.minRecordDruation - recordDuration);
                return;
            }
            // Listeners are detached before stopping, so no callback from the recorder being torn
            // down reaches this object.
            this.mMediaRecorder.setOnErrorListener(null);
            this.mMediaRecorder.setOnInfoListener(null);
            boolean success = true;
            try {
                this.mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.e(TAG, "stop voiceRecording error ", e);
                success = false;
            }
            releaseMediaRecorder();
            notifyState(success);
            release();
        }
    }

    private void release() {
        synchronized (this) {
            this.mIsReleased = true;
            this.mHandler = null;
        }
    }
}
