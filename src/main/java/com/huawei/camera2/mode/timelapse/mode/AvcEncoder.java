/*
 * Turns raw preview frames into an H.264 MP4 on one background HandlerThread, and can halve the
 * recording while it runs. After setTransfer and start, each frame passed to queuePreviewFrame
 * goes into a MediaCodec encoder with a 33 ms timestamp step. A MediaMuxer writes the output to
 * videoSavePath plus a dot and the fold count. startFolding closes that file, decodes it and
 * re-encodes every second frame at half its timestamp into the next numbered file, while frames
 * arriving meanwhile wait in a bounded queue. stop drains the queue, ends the stream, then deletes
 * or renames the file and reports through the transfer listener.
 */
package com.huawei.camera2.mode.timelapse.mode;

import android.annotation.SuppressLint;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.huawei.camera2.api.platform.StorageService;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AvcEncoder {
    private static final String TAG = "osgi NCAM_" + AvcEncoder.class.getSimpleName();

    /**
     * Encoder configuration built by init; initializeEncodeAndMuxer reuses it, including for each
     * new encoder created after a fold.
     */
    private MediaFormat mediaFormat;
    private Location mlocation;
    private int degree;
    /**
     * Number of folds done so far. It is the numeric suffix of the file currently being written,
     * and init resets it to 0.
     */
    private int mfoldTimes;
    private String videoSavePath = null;
    /**
     * Listener told about a size overflow (onError(0)) and about the final result of stop
     * (onTransferFinished).
     */
    private ItransferJpegToVideo mTransfer;
    private FileOutputStream outputYuv = null;
    private FileOutputStream saveVideo = null;
    /**
     * Byte limit for the current output file; checked before each frame is accepted and before
     * each fold.
     */
    private long maxSize;

    /**
     * Starts true so frames are ignored until start runs; stop sets it before posting StopTask, so
     * frames that arrive later are dropped.
     */
    private boolean iStop = true;
    private CamcorderProfile mCamcorderProfile;
    /**
     * Presentation time in microseconds of the last frame queued to the encoder. It advances by
     * 33,000 per live frame, and a fold sets it to half of the re-encoded timestamps, so live
     * frames continue from the halved timeline.
     */
    private long mCurrentPresentTime;

    /**
     * All encoder, muxer and fold work runs as tasks posted to this thread's handler, so those
     * steps never overlap each other.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final StorageService mStorageService;
    /**
     * One reused task object; setPreview stores the frame it will encode when it runs.
     */
    private QueuePreviewTask mQueuePreviewTask = new QueuePreviewTask();
    private FoldTask mFoldTask = new FoldTask();
    private StopTask mStopTask = new StopTask();
    /**
     * Posted after every queued frame so buffered frames are encoded once the handler thread is
     * free, for example right after a fold ends.
     */
    private final Runnable mDrainTask = new Runnable() {
        @Override
        public void run() {
            encodeLeftResource();
        }
    };
    /**
     * Holds frames that could not go straight to the encoder. It has a capacity of 50, so put
     * blocks the calling thread once 50 frames are waiting.
     */
    private BlockingQueue<byte[]> mEncodeSource = new LinkedBlockingQueue<>(50);
    /**
     * Actual file being written, for example "/x/v.mp4.0" for videoSavePath "/x/v.mp4" before any
     * fold; StopTask strips the suffix at the end.
     */
    private String mRealVideoSavePath;
    /**
     * Volatile because queuePreviewFrame reads it on the caller's thread while FoldTask sets it on
     * the handler thread.
     */
    private volatile boolean mIsFolding;
    private int mPreviewWidth;
    private int mPreviewHeight;

    private MediaCodec mVideoEncoder;
    private MediaCodec.BufferInfo mEncodeBufferInfo;
    private ByteBuffer[] mEncoderInputBuffers;
    private ByteBuffer[] mEncoderOutputBuffers;
    private MediaMuxer mMediaMuxer;
    /**
     * Muxer track used by dequeueEncoder; set when the live encoder first reports its output
     * format.
     */
    private int mVideoTrackIndex;

    private static final String VIDEO = "video/";                           // video mime prefix
    private static final String AVC   = MediaFormat.MIMETYPE_VIDEO_AVC;     // video/avc mime
    private MediaCodec.BufferInfo mVideoDecoderOutputBufferInfo;
    private ByteBuffer[] mVideoDecoderInputBuffers;
    private ByteBuffer[] mVideoDecoderOutputBuffers;

    /**
     * Set only by dequeueEncoderAndMux during a fold; while null, the fold loop keeps pulling from
     * the encoder until the format is known.
     */
    private MediaFormat mDecoderOutputVideoFormat;
    private MediaFormat mEncoderOutputVideoFormat;

    /**
     * Progress counters for a fold. mVideoDecodedFrameCount also decides which decoded frames are
     * kept (even counts only).
     */
    private int mVideoExtractedFrameCount;
    private int mVideoDecodedFrameCount;
    private int mVideoEncodedFrameCount;
    private MediaCodec.BufferInfo mVideoEncoderOutputBufferInfo;

    private ByteBuffer[] mVideoEncoderInputBuffers;
    private ByteBuffer[] mVideoEncoderOutputBuffers;

    /**
     * Starts the worker thread at construction, so its looper exists before any task is posted;
     * destroy is what stops it.
     */
    public AvcEncoder(final StorageService storageService) {
        mStorageService = storageService;
        mHandlerThread = new HandlerThread("Time-lapse thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    @SuppressLint("NewApi")
    private void init(CamcorderProfile camcorderProfile, Location location, int degree) {
        mCamcorderProfile = camcorderProfile;
        mPreviewWidth = mCamcorderProfile.videoFrameWidth;
        mPreviewHeight = mCamcorderProfile.videoFrameHeight;
        mediaFormat = MediaFormat.createVideoFormat(AVC, mPreviewWidth, mPreviewHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mCamcorderProfile.videoBitRate);
        // The 30 fps value is declared to the encoder, while actual timestamps step 33,000 µs per
        // frame in queueEncoder, which matches about 30 fps.
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Uses the first semi-planar YUV420 format offered by the first AVC encoder found, or 0
        // when none is found.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, selectColorFormat(selectCodec(AVC), AVC));
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        Log.d(TAG, "encode MediaFormat: " + mediaFormat);
        mlocation = location;
        this.degree = degree;
        Log.d(TAG, "get degree: " + this.degree);
        mEncodeBufferInfo = new MediaCodec.BufferInfo();
        mCurrentPresentTime = 0;
        mfoldTimes = 0;
    }

    public void setTransfer(ItransferJpegToVideo transfer) {
        mTransfer = transfer;
    }

    /**
     * Order matters: init must build the format before initializeEncodeAndMuxer creates the
     * encoder, and frames are accepted only after iStop is cleared.
     */
    public void start(String videoPath, CamcorderProfile camcorderProfile, Location location, long maxSize, int degree) {
        videoSavePath = videoPath;
        this.maxSize = maxSize;
        init(camcorderProfile, location, degree);
        initializeEncodeAndMuxer();
        iStop = false;
    }

    /**
     * Called on the producer's thread. It only checks the size and hands the frame to the handler
     * thread, except when the queue is full, where put blocks here.
     */
    public void queuePreviewFrame(byte[] previewFrame) {
        if (iStop) {
            return;
        }
        // File.length returns 0 for a file that does not yet exist, so the limit check passes at
        // the start of a recording.
        File file = new File(mRealVideoSavePath);
        if (file.length() >= maxSize) {
            mTransfer.onError(0);
            return;
        }
        // Frames go straight to the encoder only when nothing is buffered and no fold runs. Once a
        // frame waits in the queue, later frames queue behind it, so encoding order follows
        // arrival order.
        if (!mIsFolding && mEncodeSource.isEmpty()) {
            mHandler.post(mQueuePreviewTask.setPreview(previewFrame));
        } else {
            try {
                mEncodeSource.put(previewFrame);
                mHandler.post(mDrainTask);
                Log.d(TAG, String.format("mEncodeSource has %d preview to encode", mEncodeSource.size()));
            } catch (InterruptedException e) {
                Log.e(TAG, "mEncodeSource.put met InterruptedException " + e.getMessage());
            }
        }
    }

    /**
     * The fold runs on the handler thread, after any tasks that were already posted.
     */
    public void startFolding() {
        mHandler.post(mFoldTask);
    }

    /**
     * Setting iStop first stops new frames; StopTask then encodes what is already buffered before
     * closing.
     */
    public void stop() {
        iStop = true;
        mHandler.post(mStopTask);
    }

    /**
     * Creates and starts a fresh encoder from mediaFormat and opens a muxer on the path for the
     * current fold count. It returns false only on IOException, and the muxer itself is started
     * later, when the encoder reports its output format.
     */
    private boolean initializeEncodeAndMuxer() {
        boolean ret = true;
        try {
            mVideoEncoder = MediaCodec.createEncoderByType(AVC);
            mVideoEncoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mVideoEncoder.start();
            // Example: videoSavePath "/x/v.mp4" with mfoldTimes 2 gives "/x/v.mp4.2".
            mRealVideoSavePath = String.format("%s.%d", videoSavePath, mfoldTimes);
            mMediaMuxer = new MediaMuxer(mRealVideoSavePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (mlocation != null) {
                mMediaMuxer.setLocation((float) mlocation.getLatitude(), (float) mlocation.getLongitude());
            }
            // The rotation is only stored as a hint in the MP4; frame data is not rotated.
            mMediaMuxer.setOrientationHint(degree);
            // Array-based buffer access; dequeueEncoder refreshes the output array when the codec
            // reports INFO_OUTPUT_BUFFERS_CHANGED.
            mEncoderInputBuffers = mVideoEncoder.getInputBuffers();
            mEncoderOutputBuffers = mVideoEncoder.getOutputBuffers();
        } catch (IOException e) {
            Log.e(TAG, "initializeEncodeAndMuxer met IOException: " + e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Copies one raw frame into an encoder input buffer. Output is collected separately by
     * dequeueEncoder, which every caller runs right after this.
     */
    private void queueEncoder(byte[] source) {
        if (mVideoEncoder == null) {
            return;
        }
        // Waits at most 5,000 µs (5 ms) for a free input buffer.
        int inputBufIndex = mVideoEncoder.dequeueInputBuffer(5000);
        writeYUV(null, null, source);
        Log.d(TAG, "inputBufIndex=" + inputBufIndex);
        // When no input buffer becomes free in time, the frame is dropped and the timestamp does
        // not advance.
        if (inputBufIndex >= 0 && mEncoderInputBuffers != null) {
            try {
                ByteBuffer inputBuf = mEncoderInputBuffers[inputBufIndex];
                inputBuf.clear();
                inputBuf.put(source);

                // The timestamp advances before queueing, so the first frame gets 33,000 µs, the
                // second 66,000 µs, and so on.
                mCurrentPresentTime += 33 * 1000;
                mVideoEncoder.queueInputBuffer(inputBufIndex, 0, source.length, mCurrentPresentTime, 0);
            } catch (IllegalStateException e) {
                Log.e(TAG, "inputBuf.put met IllegalStateException " + e.getMessage());
            }
        } else {
            Log.d(TAG, "input buffer not available");
        }
    }

    /**
     * Ends the encoder stream, moves the remaining output into the muxer, then releases both.
     * Callers are StopTask and FoldTask, which rely on the file being finished when this returns.
     */
    private void stopEncoderAndMuxer() {
        if (mVideoEncoder == null) {
            return;
        }
        // The end-of-stream marker carries no data and reuses the last frame's timestamp.
        int inputBufIndex = mVideoEncoder.dequeueInputBuffer(5000);
        if (inputBufIndex >= 0) {
            mVideoEncoder.queueInputBuffer(inputBufIndex, 0, 0, mCurrentPresentTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            Log.e(TAG, "stopEncoderAndMuxer but can't send EOS");
        }

        // drain the encoder until the EOS flag arrives; without a queued EOS, try up to three times
        mEncodeBufferInfo.flags = 0;
        // With EOS queued and a muxer present, the loop repeats until dequeueEncoder returns the
        // EOS flag. Otherwise it makes at most 3 attempts of up to 5 ms each.
        for (int i = 0; (i < 3 || (inputBufIndex >= 0 && mMediaMuxer != null))
                && (MediaCodec.BUFFER_FLAG_END_OF_STREAM & dequeueEncoder()) == 0; i++) {
            Log.e(TAG, "stopEncoderAndMuxer dequeueEncoder not receive EOS");
        }
        // The encoder and muxer are released even when EOS never arrived.
        close();
    }

    /**
     * Takes at most one encoder output (waiting up to 5 ms) and returns the flags of
     * mEncodeBufferInfo. These may be stale from an earlier call when nothing was dequeued, which
     * is why stopEncoderAndMuxer clears them before looping.
     */
    private int dequeueEncoder() {
        if (mVideoEncoder == null) {
            // With no encoder, the last flags are returned unchanged.
            return mEncodeBufferInfo.flags;
        }
        int index = mVideoEncoder.dequeueOutputBuffer(mEncodeBufferInfo, 5000);
        if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.d(TAG, "no output from encoder available");
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Earlier buffer arrays become invalid after this status, so the index below must use
            // the refreshed array.
            mEncoderOutputBuffers = mVideoEncoder.getOutputBuffers();
            Log.d(TAG, "encoder output buffers changed");
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // add the video track and start the muxer once the output format is known
            MediaFormat newFormat = mVideoEncoder.getOutputFormat();
            if (mMediaMuxer == null) {
                return mEncodeBufferInfo.flags;
            }
            // A muxer must have its track added and be started before any writeSampleData; this
            // status comes before the first real output buffer.
            mVideoTrackIndex = mMediaMuxer.addTrack(newFormat);
            mMediaMuxer.start();

            Log.d(TAG, "encoder output format changed: " + newFormat);
        } else if (index < 0) {
            // fail only logs, so the loop in stopEncoderAndMuxer keeps going.
            fail("unexpected result from encoder.dequeueOutputBuffer: " + index);
        } else {
            ByteBuffer outputBuf = mEncoderOutputBuffers[index];

            if (outputBuf == null) {
                fail("encoderOutputBuffer " + index + " was null");
            } else {
                // adjust the ByteBuffer values to match BufferInfo
                outputBuf.position(mEncodeBufferInfo.offset);
                // Example: offset 0 and size 4,096 make bytes 0 to 4,095 readable for the muxer.
                outputBuf.limit(mEncodeBufferInfo.offset + mEncodeBufferInfo.size);

                // Codec-specific data already reaches the muxer through the output format, so the
                // config buffer is only released.
                if ((mEncodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written to the muxer.
                    Log.d(TAG, "decoder configured (" + mEncodeBufferInfo.size + " bytes)");
                } else {
                    if (mMediaMuxer == null) {
                        return mEncodeBufferInfo.flags;
                    }
                    mMediaMuxer.writeSampleData(mVideoTrackIndex, outputBuf, mEncodeBufferInfo);
                }
                // Returns the buffer to the encoder after the muxer has copied it; without this
                // the encoder runs out of output buffers.
                mVideoEncoder.releaseOutputBuffer(index, false);
            }
        }
        return mEncodeBufferInfo.flags;
    }

    /**
     * Only logs, so the caller keeps running.
     */
    private void fail(String message) {
        Log.e(TAG, message);
    }

    /**
     * Each release sits in its own try, so a failing encoder stop still lets the muxer be closed.
     * A field is set to null only after its release succeeds. A muxer that never had a track
     * started throws on stop, and that exception is caught here.
     */
    public void close() {
        Log.d(TAG, "close codec&muxer");
        try {
            mVideoEncoder.stop();
            mVideoEncoder.release();
            mVideoEncoder = null;
        } catch (Exception e) {
            Log.e(TAG, "mVideoEncoder stop release met exception: " + e.getMessage());
        }
        try {
            mMediaMuxer.stop();
            mMediaMuxer.release();
            mMediaMuxer = null;
        } catch (Exception e) {
            Log.e(TAG, "mVideoEncoder stop release met exception: " + e.getMessage());
        }
    }

    /**
     * Does nothing, so the call in queueEncoder has no effect.
     */
    private void writeYUV(ByteBuffer source, MediaCodec.BufferInfo info, byte[] yuv) {
        // no-op
    }

    /**
     * Returns the first color format in the codec's list that isRecognizedFormat accepts, and 0
     * when codecInfo, its capabilities or any match is missing.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        if (codecInfo == null) {
            return 0;
        }

        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        if (capabilities == null) {
            return 0;
        }

        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            if (isRecognizedFormat(colorFormat)) {
                return colorFormat;
            }
        }
        // 0 is then written as the color format key of mediaFormat.
        return 0;   // no recognized color format
    }

    /**
     * Only the two semi-planar YUV 4:2:0 layouts count, so the preview bytes must already be in
     * one of these layouts.
     */
    private static boolean isRecognizedFormat(int colorFormat) {
        switch (colorFormat) {
            // color formats accepted for the encoder input
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                return true;
            default:
                return false;
        }
    }

    /**
     * Scans every codec in list order and returns the first encoder whose supported types match
     * the MIME type, ignoring case, or null.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Pending tasks are removed before the looper quits, so a StopTask or FoldTask still waiting
     * in the queue does not run.
     */
    public void destroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.getLooper().quitSafely();
            mHandler = null;
        }
    }

    /**
     * Halves the current recording. It finishes file N, reads it back, keeps every second frame at
     * half its timestamp in file N+1, then deletes file N and continues live encoding into N+1
     * with the same encoder and muxer. Live frames arriving during this wait in mEncodeSource.
     */
    private final class FoldTask implements Runnable {
        @Override
        public void run() {
            File oldFile = new File(mRealVideoSavePath);
            // An oversized file is reported and left untouched, and no fold takes place.
            if (oldFile.length() >= maxSize) {
                mTransfer.onError(0);
                return;
            }

            long start = SystemClock.uptimeMillis();
            // Also guards against a second fold request posted before this one finished.
            if (mIsFolding) {
                Log.e(TAG, "is folding, return");
                return;
            }
            mIsFolding = true;
            // File N must be fully written and closed before MediaExtractor can read it.
            stopEncoderAndMuxer();
            // The count goes up before initializeEncodeAndMuxer, so the new file gets the next
            // suffix.
            ++mfoldTimes;

            MediaExtractor videoExtractor = new MediaExtractor();
            boolean opened = true;
            try {
                // mRealVideoSavePath still names file N here, because initializeEncodeAndMuxer has
                // not yet moved it to N+1.
                videoExtractor.setDataSource(mRealVideoSavePath);
            } catch (IOException e) {
                Log.d(TAG, "videoExtractor.setDataSource " + e.getMessage());
                opened = false;
            }
            // Keeps a handle to file N before the path field moves to N+1, so the delete below
            // removes the old file.
            oldFile = new File(mRealVideoSavePath);
            // Opens the encoder and muxer for file N+1. The decoded frames go into this same pair,
            // which then stays open for live frames.
            initializeEncodeAndMuxer();
            int trackIndex = opened ? getAndSelectVideoTrackIndex(videoExtractor) : -1;
            // With no readable video track, nothing is copied, file N is kept, and live encoding
            // resumes into the new empty file.
            if (trackIndex < 0) {
                videoExtractor.release();
                mIsFolding = false;
                encodeLeftResource();
                return;
            }
            MediaFormat format = videoExtractor.getTrackFormat(trackIndex);
            MediaCodec videoDecoder = null;
            boolean folded = false;
            try {
                videoDecoder = MediaCodec.createDecoderByType(AVC);
                videoDecoder.configure(format, null, null, 0);
                Log.d(TAG, "decode configure format: " + format);
                videoDecoder.start();
                // Runs until the decoder reports end of stream; folded becomes true only if this
                // returns without throwing.
                doExtractDecodeEditEncodeMux(videoExtractor, videoDecoder);
                folded = true;
            } catch (Exception e) {
                Log.e(TAG, "error while using decoder", e);
            }
            try {
                videoExtractor.release();
            } catch (Exception e) {
                Log.e(TAG, "error while releasing videoExtractor", e);
            }
            try {
                if (videoDecoder != null) {
                    videoDecoder.stop();
                    videoDecoder.release();
                }
            } catch (Exception e) {
                Log.e(TAG, "error while releasing videoDecoder", e);
            }
            // delete() is skipped and reported as a failure when the fold failed or the file is
            // already gone.
            boolean result = folded && oldFile.exists() ? oldFile.delete() : false;
            // A failed fold leaves file N on disk next to the new file.
            if (!result) {
                Log.e(TAG, "old file delete failed");
            }
            // Cleared before draining so queuePreviewFrame goes back to the direct path once the
            // queue is empty.
            mIsFolding = false;
            encodeLeftResource();
            Log.d(TAG, "fold cost " + (SystemClock.uptimeMillis() - start));
        }
    }

    /**
     * Encodes buffered frames one at a time in queue order, taking one encoder output after each.
     * It runs on the handler thread and returns once the queue is empty.
     */
    private void encodeLeftResource() {
        while (!mEncodeSource.isEmpty()) {
            Log.d(TAG, String.format("mEncodeSource encodeLeftResource has %d frames", mEncodeSource.size()));
            try {
                queueEncoder(mEncodeSource.take());
                dequeueEncoder();
            } catch (InterruptedException e) {
                Log.e(TAG, "inqueueEncoder met InterruptedException " + e.getMessage());
            }
        }
    }

    /**
     * Encodes a single frame posted by queuePreviewFrame, and skips it when recording already
     * stopped.
     */
    private class QueuePreviewTask implements Runnable {
        private byte[] mPreview;

        @Override
        public void run() {
            if (mPreview == null || iStop) {
                Log.e(TAG, "mPreview == null: " + (mPreview == null) + " mIsStopped: " + iStop);
                return;
            }
            queueEncoder(mPreview);
            dequeueEncoder();
        }

        public QueuePreviewTask setPreview(byte[] preview) {
            mPreview = preview;
            return this;
        }
    }

    /**
     * Finalizes the recording: buffered frames are encoded first, then the stream is ended and the
     * file closed, and finally the file is kept or discarded.
     */
    private class StopTask implements Runnable {
        @Override
        public void run() {
            Log.begin(TAG, "stop time lapse");
            encodeLeftResource();
            stopEncoderAndMuxer();
            Log.d(TAG, String.format("mCurrentPresentTime: %d, mRealVideoSavePath: %s", mCurrentPresentTime, mRealVideoSavePath));
            // mCurrentPresentTime / 33,000 is the number of frame steps. Example: 33,000 gives 1,
            // so the file is deleted and reported as failed; 66,000 gives 2, so it is kept.
            if (mCurrentPresentTime / (33 * 1000) <= 1) {
                FileUtil.deleteFile(mRealVideoSavePath);
                if (mTransfer != null) {
                    mTransfer.onTransferFinished(false);
                }
            } else {
                // Cuts everything from the last dot, so "/x/v.mp4.3" becomes "/x/v.mp4".
                String newName = mRealVideoSavePath.substring(0, mRealVideoSavePath.lastIndexOf("."));
                FileUtil.rename(mRealVideoSavePath, newName);
                if (mTransfer != null) {
                    mTransfer.onTransferFinished(true);
                }
            }
            // Drops frames that arrived while this task ran, so a later recording does not start
            // with them.
            mEncodeSource.clear();
            Log.begin(TAG, "stop time lapse");
        }
    }

    /**
     * Selects the first track whose MIME starts with "video/", so readSampleData returns only that
     * track; returns -1 when none exists.
     */
    private int getAndSelectVideoTrackIndex(MediaExtractor extractor) {
        for (int index = 0; index < extractor.getTrackCount(); ++index) {
            if (isVideoFormat(extractor.getTrackFormat(index))) {
                extractor.selectTrack(index);
                return index;
            }
        }
        return -1;
    }

    private static boolean isVideoFormat(MediaFormat format) {
        if (format == null) {
            return false;
        }
        // Example: "video/avc" matches and "audio/mp4a-latm" does not.
        return format.getString(MediaFormat.KEY_MIME).startsWith(VIDEO);
    }

    /**
     * Takes one decoded frame and passes every second one to the encoder. It returns true once the
     * decoder signals end of stream, false when the encoder is null, and otherwise the decoderDone
     * value passed in.
     */
    private boolean dequeueDecoderAndFeedEncoder(MediaCodec videoDecoder, boolean decoderDone, boolean videoEncoding) {
        boolean r = decoderDone;
        // Waits while the encoder's format is known but the muxer track has not yet been added.
        if (!decoderDone
                && (mEncoderOutputVideoFormat == null || videoEncoding)) {
            // Get the index of the next video decoder buffer that's available.
            int decoderOutputBufferIndex = videoDecoder.dequeueOutputBuffer(mVideoDecoderOutputBufferInfo, 5000);

            if (decoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                Log.d(TAG, "no video decoder output buffer");
            } else if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.d(TAG, "video decoder: output buffers changed");
                mVideoDecoderOutputBuffers = videoDecoder.getOutputBuffers();
            } else if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat newFormat = videoDecoder.getOutputFormat();
                Log.d(TAG, "video decoder: output format changed: " +
                        newFormat);
            } else {
                Log.d(TAG, "video decoder: returned output buffer: " +
                        decoderOutputBufferIndex);
                Log.d(TAG, "video decoder: returned buffer of size " +
                        mVideoDecoderOutputBufferInfo.size);
                // Index into the output array, which the INFO_OUTPUT_BUFFERS_CHANGED branch keeps
                // current.
                ByteBuffer decoderOutputBuffer = mVideoDecoderOutputBuffers[decoderOutputBufferIndex];
                if ((mVideoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, "video decoder: codec config buffer");
                    videoDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                } else {
                    Log.d(TAG, "video decoder: returned buffer for time " +
                            mVideoDecoderOutputBufferInfo.presentationTimeUs);

                    // only every second decoded frame is re-encoded
                    if (mVideoDecodedFrameCount % 2 == 0 || (mVideoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Frames at decoded counts 0, 2 and 4 go to the encoder; 1 and 3 are
                        // released unused. Output marked with end of stream always enters this
                        // branch.
                        if (mVideoEncoder == null) {
                            return false;
                        }
                        int encoderInputBufferIndex = mVideoEncoder.dequeueInputBuffer(5000);
                        Log.d(TAG, "encoderInputBufferIndex:" + encoderInputBufferIndex + " BUFFER_FLAG_END_OF_STREAM" + ((mVideoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0));
                        // End of stream returns before anything is queued, so the encoder gets no
                        // EOS and keeps running for live frames.
                        if ((mVideoDecoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(TAG, "video decoder: EOS");
                            return true;
                        }
                        // Without a free encoder input buffer in 5 ms, the chosen frame is dropped
                        // but still counted.
                        if (encoderInputBufferIndex >= 0) {
                            mVideoEncoderInputBuffers[encoderInputBufferIndex].clear();
                            decoderOutputBuffer.position(mVideoDecoderOutputBufferInfo.offset);
                            int size = mVideoDecoderOutputBufferInfo.size;
                            int encodeSize = mVideoEncoderInputBuffers[encoderInputBufferIndex].capacity();
                            // Example: a 1,000-byte decoded frame and an 800-byte input buffer
                            // copy only the first 800 bytes.
                            if (size > encodeSize) {
                                Log.d(TAG, "decoder output size " + size + " is bigger than encoder input size " + encodeSize + ",limit encode buffer size to " + encodeSize);
                                size = encodeSize;
                            }
                            decoderOutputBuffer.limit(mVideoDecoderOutputBufferInfo.offset + size);
                            mVideoEncoderInputBuffers[encoderInputBufferIndex].put(decoderOutputBuffer);

                            // Halving keeps the old 33,000 µs spacing. The frame at 132,000 µs is
                            // decoded count 4, kept, and re-stamped 66,000 µs; this becomes the
                            // base for later live frames.
                            mCurrentPresentTime = mVideoDecoderOutputBufferInfo.presentationTimeUs / 2;
                            mVideoEncoder.queueInputBuffer(encoderInputBufferIndex, 0, size, mCurrentPresentTime, 0);
                        }
                    }
                    // Counts every non-config decoded frame, kept or not, which is what makes the
                    // even/odd choice alternate.
                    mVideoDecodedFrameCount++;
                    videoDecoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                }
            }
        }
        return r;
    }

    /**
     * Reads one sample from the extractor into a free decoder input buffer. It returns true once
     * the extractor has run out of samples, after which the fold loop stops feeding the decoder.
     */
    private boolean extractAndQueueDecoder(MediaExtractor extractor, MediaCodec videoDecoder, boolean extractorDone, boolean encoding) {
        boolean r = extractorDone;

        if (!extractorDone
                && (mEncoderOutputVideoFormat == null || encoding)) {
            // Feed more data to the video decoder.
            int decoderInputBufferIndex = videoDecoder.dequeueInputBuffer(5000);
            if (decoderInputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no input buffer right now
                Log.d(TAG, "no video decoder input buffer");
            } else {
                Log.d(TAG, "video decoder: returned input buffer: " +
                        decoderInputBufferIndex);

                ByteBuffer decoderInputBuffer = mVideoDecoderInputBuffers[decoderInputBufferIndex];
                // Returns -1 when no samples remain; the sample time read next then refers to no
                // sample.
                int size = extractor.readSampleData(decoderInputBuffer, 0 /* offset */);

                long presentationTimeUs = extractor.getSampleTime();

                Log.d(TAG, "video extractor: returned buffer of size " + size);
                Log.d(TAG, "video extractor: returned buffer for time " + presentationTimeUs);

                // Only a real sample is queued with its own time and flags, and only then does the
                // extractor move to the next sample.
                if (size >= 0) {
                    videoDecoder.queueInputBuffer(
                            decoderInputBufferIndex,
                            0 /* offset */,
                            size,
                            presentationTimeUs,
                            extractor.getSampleFlags());
                    extractor.advance();
                }

                // When no sample remains, end of stream is signalled to the decoder on this
                // input buffer.
                boolean videoExtractorDone = size < 0;
                if (videoExtractorDone) {
                    Log.d(TAG, "video extractor: EOS");
                    videoDecoder.queueInputBuffer(
                            decoderInputBufferIndex,
                            0 /* offset */,
                            0 /* sampleSize */,
                            0 /* presentationTimeUs */,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                // Also counts the buffer that carried end of stream.
                mVideoExtractedFrameCount++;
                r = videoExtractorDone;
            }
        }

        return r;
    }

    /**
     * Drives the fold loop: the extractor feeds the decoder, the decoder feeds the encoder, and
     * the encoder feeds the muxer, one step of each per pass until the decoder signals end of
     * stream. The encoder and muxer stay open afterwards.
     */
    private void doExtractDecodeEditEncodeMux(MediaExtractor videoExtractor, MediaCodec videoDecoder) {
        if (mVideoEncoder == null) {
            return;
        }
        mVideoDecoderInputBuffers = videoDecoder.getInputBuffers();
        mVideoDecoderOutputBuffers = videoDecoder.getOutputBuffers();

        mVideoEncoderInputBuffers = mVideoEncoder.getInputBuffers();
        mVideoEncoderOutputBuffers = mVideoEncoder.getOutputBuffers();

        mVideoDecoderOutputBufferInfo = new MediaCodec.BufferInfo();
        mVideoEncoderOutputBufferInfo = new MediaCodec.BufferInfo();

        mDecoderOutputVideoFormat = null;
        mEncoderOutputVideoFormat = null;

        // Local loop state; the names only look like fields.
        boolean mVideoExtractorDone = false;
        boolean mVideoDecoderDone = false;

        // We will determine these once we have the output format.
        int mOutputVideoTrack = -1;
        boolean mVideoAdded = false;

        // Loop until the decoder is done.
        mVideoExtractedFrameCount = 0;
        mVideoDecodedFrameCount = 0;
        mVideoEncodedFrameCount = 0;

        long start = SystemClock.uptimeMillis();
        // Each pass gives the extractor, decoder and encoder one non-blocking step of at most 5 ms
        // each, so the loop can spin many times while codecs have nothing ready.
        while (!mVideoDecoderDone) {
            Log.d(TAG, String.format("loop: extracted:%d(done:%b) decoded:%d(done:%b) encoded:%d} muxing:%b(V:%d)", mVideoExtractedFrameCount,
                    mVideoExtractorDone, mVideoDecodedFrameCount, mVideoDecoderDone,
                    mVideoEncodedFrameCount,
                    mVideoAdded, mOutputVideoTrack));

            // Extract video from file and feed to decoder.
            // Do not extract video if we have determined the output format but we are not yet
            // ready to mux the frames.
            mVideoExtractorDone = extractAndQueueDecoder(videoExtractor, videoDecoder, mVideoExtractorDone, mVideoAdded);

            // Poll output frames from the video decoder and feed the encoder.
            // Do not poll if we have determined the output format but we are not yet
            // ready to mux the frames.
            mVideoDecoderDone = dequeueDecoderAndFeedEncoder(videoDecoder, mVideoDecoderDone, mVideoAdded);

            // Poll frames from the video encoder and send them to the muxer.
            // Do not poll if we have determined the output format but we are not yet
            // ready to mux the frames.
            dequeueEncoderAndMux(mOutputVideoTrack, mVideoDecoderDone, mVideoAdded);

            // The track is added and the muxer started right after the encoder reports its format,
            // before any encoded frame is written.
            if (!mVideoAdded && mEncoderOutputVideoFormat != null) {
                // Add the video track with the encoder format.
                Log.d(TAG, "muxer: adding video track.");
                // Leaves the fold early; the buffer arrays stay set because the cleanup below is
                // skipped.
                if (mMediaMuxer == null) {
                    return;
                }
                mOutputVideoTrack = mMediaMuxer.addTrack(
                        mEncoderOutputVideoFormat);

                Log.d(TAG, "muxer: starting");
                mMediaMuxer.start();
                mVideoAdded = true;
            }
        }
        Log.d(TAG, String.format("end: extracted:%d(done:%b) decoded:%d(done:%b) encoded:%d} muxing:%b(V:%d) cost: " + (SystemClock.uptimeMillis() - start), mVideoExtractedFrameCount,
                mVideoExtractorDone, mVideoDecodedFrameCount, mVideoDecoderDone,
                mVideoEncodedFrameCount,
                mVideoAdded, mOutputVideoTrack));
        mVideoDecoderInputBuffers = null;
        mVideoDecoderOutputBuffers = null;
        mVideoEncoderInputBuffers = null;
        mVideoEncoderOutputBuffers = null;
        mVideoDecoderOutputBufferInfo = null;
        mVideoEncoderOutputBufferInfo = null;
    }

    /**
     * Moves one encoder output during a fold into the given muxer track. The second argument only
     * decides whether the EOS line is logged.
     */
    private void dequeueEncoderAndMux(int outputVideoTrack, boolean videoEncoding, boolean videoAdded) {
        if (mVideoEncoder == null) {
            return;
        }
        // Once the format is known, output waits until the track is added; the fold loop does that
        // in the same pass.
        if (mEncoderOutputVideoFormat == null || videoAdded) {
            // Poll output frames from the video encoder and send them to the muxer.
            int encoderOutputBufferIndex = mVideoEncoder.dequeueOutputBuffer(mVideoEncoderOutputBufferInfo, 5000);
            if (encoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                Log.d(TAG, "no video encoder output buffer");
            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                Log.d(TAG, "video encoder: output buffers changed");
                mVideoEncoderOutputBuffers = mVideoEncoder.getOutputBuffers();
            } else if (encoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d(TAG, "video encoder: output format changed");
                // Only logs; the new format still replaces the stored one.
                if (outputVideoTrack >= 0) {
                    fail("video encoder changed its output format again?");
                }
                mEncoderOutputVideoFormat = mVideoEncoder.getOutputFormat();
            } else {
                Log.d(TAG, "video encoder: returned output buffer: " +
                        encoderOutputBufferIndex);
                Log.d(TAG, "video encoder: returned buffer of size " +
                        mVideoEncoderOutputBufferInfo.size);

                ByteBuffer encoderOutputBuffer =
                        mVideoEncoderOutputBuffers[encoderOutputBufferIndex];
                if ((mVideoEncoderOutputBufferInfo.flags &
                        MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.d(TAG, "video encoder: codec config buffer");
                    // Simply ignore codec config buffers.
                    mVideoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                } else {
                    Log.d(TAG, "video encoder: returned buffer for time " +
                            mVideoEncoderOutputBufferInfo.presentationTimeUs);
                    // Empty outputs are not written, but the buffer is still released below.
                    if (mVideoEncoderOutputBufferInfo.size != 0) {
                        if (mMediaMuxer == null) {
                            return;
                        }
                        mMediaMuxer.writeSampleData(outputVideoTrack,
                                encoderOutputBuffer, mVideoEncoderOutputBufferInfo);
                    }
                    // No action depends on this except the log line.
                    if ((mVideoEncoderOutputBufferInfo.flags &
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ||
                            videoEncoding) {
                        Log.d(TAG, "video encoder: EOS");
                    }
                    mVideoEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    // Counts every non-config output taken, including empty ones.
                    mVideoEncodedFrameCount++;
                }
            }
        }
    }
}
