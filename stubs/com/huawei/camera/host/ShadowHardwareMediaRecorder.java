/*
 * Stand-in for the phone's media recorder, the native recorder behind android.media.MediaRecorder
 * (Robolectric's ShadowMediaRecorder keeps the settings and writes nothing). MediaRecorder's own
 * Java code runs: prepare() creates the output file as on a phone, and this recorder writes into it
 * what it records. start() writes the container's header; the host has no microphone, so an AMR
 * recording holds silence, an AMR NO_DATA frame for each 20 ms recorded; an MPEG-4 recording holds,
 * in its mdat box, each frame the camera queued into the recorder's input surface while recording,
 * as a JPEG of the frame, and at the end a moov box with only the movie header (mvhd), which holds
 * the time recorded (no encoder runs and no track is indexed, so the file is not a playable MP4),
 * as the host's media retriever reads it. pause() and resume()
 * halt and go on with the recording; once the max duration has been recorded, the recorder records
 * no more and tells its OnInfoListener (MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) on its event
 * handler's thread, as a phone's does.
 */
package com.huawei.camera.host;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps its own copy of the output format, video size and max duration from the setters, and
 * writes through a FileChannel opened in _prepare. It measures the time recorded with
 * System.nanoTime across pause and resume. A shared daemon timer thread posts the max-duration
 * notice.
 */
@Implements(value = MediaRecorder.class)
public class ShadowHardwareMediaRecorder {
    private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);
    // An AMR frame header of frame type 15 (no data) with the quality bit: a 20 ms frame of silence.
    private static final byte AMR_NO_DATA = 0x7c;
    private static final int AMR_FRAME_MS = 20;
    // The ISO media file type box of an MPEG-4 file: brand isom, version 512, compatible isom, mp42.
    private static final byte[] FTYP = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
        'i', 's', 'o', 'm', 'm', 'p', '4', '2'};
    private static final byte[] MDAT = {0, 0, 0, 8, 'm', 'd', 'a', 't'};
    // The frames the camera sends show one scene; each camera's JPEG is made once a size.
    private static final Map<String, byte[]> FRAMES = new HashMap<>();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "media recorder");
        thread.setDaemon(true);
        return thread;
    });

    @RealObject
    private MediaRecorder realRecorder;

    private int outputFormat;
    private int videoWidth;
    private int videoHeight;
    private int maxDurationMs;
    private FileChannel output;
    private boolean ownsOutput;
    private long mdatSize;
    private boolean recording;
    private long recordedNanos;
    private long resumedAt;
    private ScheduledFuture<?> maxDurationTimer;
    private SurfaceTexture inputTexture;
    private Surface inputSurface;

    @Implementation
    protected void setOutputFormat(int format) {
        outputFormat = format;
    }

    @Implementation
    protected void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    @Implementation
    protected void setMaxDuration(int maxDuration) {
        maxDurationMs = maxDuration;
    }

    /** The end of prepare(): opens the output that MediaRecorder's own code named (and created). */
    @Implementation
    protected synchronized void _prepare() throws IOException {
        String path = ReflectionHelpers.getField(realRecorder, "mPath");
        if (path != null) {
            output = new RandomAccessFile(path, "rw").getChannel();
            output.truncate(0);
            ownsOutput = true;
        } else {
            // The app keeps its descriptor and closes it itself.
            output = new FileOutputStream((FileDescriptor) ReflectionHelpers.getField(realRecorder, "mFd")).getChannel();
            ownsOutput = false;
        }
    }

    /** The recorder's input surface: the camera's frames reach it while recording. */
    @Implementation
    protected synchronized Surface getSurface() {
        if (inputSurface == null) {
            inputTexture = new SurfaceTexture(false);
            inputTexture.setOnFrameAvailableListener(this::frameAvailable, new Handler(Looper.getMainLooper()));
            inputSurface = new Surface(inputTexture);
        }
        return inputSurface;
    }

    @Implementation
    protected synchronized void start() {
        if (output == null) {
            throw new IllegalStateException("start called before prepare");
        }
        write(outputFormat == MediaRecorder.OutputFormat.AMR_NB ? AMR_HEADER : FTYP);
        // Every format but AMR_NB gets the ftyp, mdat and moov layout, AMR_WB and WEBM included. A
        // phone writes an AMR-WB file behind its own #!AMR-WB header.
        if (outputFormat != MediaRecorder.OutputFormat.AMR_NB) {
            write(MDAT);
            mdatSize = MDAT.length;
        }
        recordedNanos = 0;
        resume();
    }

    /**
     * Calls before start() or after stop() are ignored here, where a phone's MediaRecorder throws
     * IllegalStateException. Likewise, resume() sets recording without checking that start() ran.
     */
    @Implementation
    protected synchronized void pause() {
        if (recording) {
            recordedNanos = recordedNanos();
            recording = false;
            if (maxDurationTimer != null) {
                maxDurationTimer.cancel(false);
            }
        }
    }

    @Implementation
    protected synchronized void resume() {
        recording = true;
        resumedAt = System.nanoTime();
        if (maxDurationMs > 0) {
            long left = TimeUnit.MILLISECONDS.toNanos(maxDurationMs) - recordedNanos;
            maxDurationTimer = TIMER.schedule(this::maxDurationReached, Math.max(0, left), TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Calling stop() right after start() still finishes the file here. A phone throws a
     * RuntimeException when no valid data was recorded.
     */
    @Implementation
    protected synchronized void stop() {
        if (output == null) {
            throw new IllegalStateException("stop called in an invalid state");
        }
        pause();
        if (outputFormat == MediaRecorder.OutputFormat.AMR_NB) {
            byte[] silence = new byte[(int) (TimeUnit.NANOSECONDS.toMillis(recordedNanos) / AMR_FRAME_MS)];
            Arrays.fill(silence, AMR_NO_DATA);
            write(silence);
        } else {
            write(moov(TimeUnit.NANOSECONDS.toMillis(recordedNanos)));
            try {
                output.write(ByteBuffer.allocate(4).putInt(0, (int) mdatSize), FTYP.length);
            } catch (IOException e) {
                throw new IllegalStateException("writing the recording failed", e);
            }
        }
        closeOutput();
    }

    @Implementation
    protected synchronized void native_reset() {
        if (maxDurationTimer != null) {
            maxDurationTimer.cancel(false);
        }
        recording = false;
        closeOutput();
    }

    @Implementation
    protected synchronized void release() {
        native_reset();
        if (inputSurface != null) {
            inputSurface.release();
            inputTexture.release();
            inputSurface = null;
            inputTexture = null;
        }
    }

    /** The time recorded, pauses left out, up to the max duration. */
    private long recordedNanos() {
        long recorded = recordedNanos + (recording ? System.nanoTime() - resumedAt : 0);
        return maxDurationMs > 0 ? Math.min(recorded, TimeUnit.MILLISECONDS.toNanos(maxDurationMs)) : recorded;
    }

    /** A camera frame has reached the input surface: it is written while recording. */
    private synchronized void frameAvailable(SurfaceTexture texture) {
        if (!recording || output == null || videoWidth == 0 || videoHeight == 0
                || (maxDurationMs > 0 && recordedNanos() >= TimeUnit.MILLISECONDS.toNanos(maxDurationMs))) {
            return;
        }
        String camera = ShadowHardwareSurfaceTexture.cameraOf(texture);
        String key = camera + ":" + videoWidth + "x" + videoHeight;
        byte[] frame;
        synchronized (FRAMES) {
            frame = FRAMES.get(key);
            if (frame == null) {
                frame = HardwareFrames.jpeg(camera, videoWidth, videoHeight);
                FRAMES.put(key, frame);
            }
        }
        // Every frame of one camera at one size is the same cached JPEG, where a phone encodes
        // each frame's own pixels.
        write(frame);
        mdatSize += frame.length;
    }

    /** The movie box: its movie header (version 0) with a time scale of 1000 a second and the duration. */
    private static byte[] moov(long durationMs) {
        ByteBuffer box = ByteBuffer.allocate(116);
        box.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108)
                .put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(1000)
                .putInt((int) durationMs).putInt(0x10000).putShort((short) 0x100);
        // The unity matrix and the next track's id.
        box.putInt(52, 0x10000).putInt(68, 0x10000).putInt(84, 0x40000000).putInt(112, 1);
        return box.array();
    }

    private void maxDurationReached() {
        Handler eventHandler = ReflectionHelpers.getField(realRecorder, "mEventHandler");
        eventHandler.post(() -> {
            MediaRecorder.OnInfoListener listener = ReflectionHelpers.getField(realRecorder, "mOnInfoListener");
            if (listener != null) {
                listener.onInfo(realRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
            }
        });
    }

    private void write(byte[] bytes) {
        try {
            output.write(ByteBuffer.wrap(bytes));
        } catch (IOException e) {
            throw new IllegalStateException("writing the recording failed", e);
        }
    }

    private void closeOutput() {
        if (output == null) {
            return;
        }
        try {
            if (ownsOutput) {
                output.close();
            } else {
                output.force(false);
            }
        } catch (IOException e) {
            throw new IllegalStateException("closing the recording failed", e);
        }
        output = null;
    }
}
