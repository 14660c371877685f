/*
 * Stand-in for the camera hardware's request pipeline behind
 * android.hardware.camera2.impl.CameraCaptureSessionImpl (Robolectric's own session accepts
 * requests and answers none). The sensor runs at 30 frames a second while a request is queued or
 * repeating; for each frame it reports onCaptureStarted and onCaptureCompleted with a result that
 * echoes the request's settings plus the 3A states a camera reports, writes the frame into every
 * ImageReader and SurfaceTexture the request targets, and ends each capture sequence with
 * onCaptureSequenceCompleted (after an all-focus burst, its JPEG streams get the burst's focus
 * contrast table). When the app stops the repeating request, its frames stop: none that has not
 * reached the app yet is handed out. Each submitted request is printed as one line with the
 * settings that changed since the camera's previous request.
 */
package com.huawei.camera.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.PhysicalCaptureResultInfo;
import android.hardware.camera2.params.Face;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.huawei.camera2ex.CaptureRequestEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowHardwareCaptureSession extends ShadowCameraCaptureSessionImpl {
    private static final long FRAME_INTERVAL_MS = 33;
    // How long after its capture result the image of the RAW stream comes.
    private static final long RAW_STALL_MS = 3 * FRAME_INTERVAL_MS;
    // The long exposure the sensor meters for a dark scene, in seconds.
    private static final int METERED_EXPOSURE_SECONDS = 4;
    // The zoom from which a shaking hand blurs the picture.
    private static final float FAR_ZOOM = 4;
    // The settings of each camera's previous request, to print only what changed.
    private static final Map<String, Map<String, String>> LAST_SETTINGS = new HashMap<>();
    // Every request submitted to each camera, in order.
    static final Map<String, List<CaptureRequest>> SUBMITTED = new HashMap<>();
    private static int nextSequenceId = 1;
    // The cameras whose sensor is streaming for a configured session.
    static final Set<String> STREAMING = Collections.synchronizedSet(new TreeSet<>());

    @RealObject
    private CameraCaptureSessionImpl realSession;

    private CameraCaptureSession publicSession;
    private String cameraId;
    private Executor stateExecutor;
    private CameraCaptureSession.StateCallback stateCallback;
    private ScheduledExecutorService sensor;
    private final Deque<Capture> pending = new ArrayDeque<>();
    private Sequence repeating;
    private int repeatingIndex;
    // The frame numbers of the device, which go on across its sessions while it stays open.
    java.util.concurrent.atomic.AtomicLong frameNumbers = new java.util.concurrent.atomic.AtomicLong();
    private boolean closed;
    private boolean afLocked;

    /** One submitted capture sequence: its requests, its callback and where the callback runs. */
    private static final class Sequence {
        final int id;
        final List<CaptureRequest> requests;
        final CameraCaptureSession.CaptureCallback callback;
        final Executor executor;
        long lastFrame = -1;

        Sequence(int id, List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
                Executor executor) {
            this.id = id;
            this.requests = requests;
            this.callback = callback;
            this.executor = executor;
        }
    }

    /** One request of a queued (non-repeating) sequence. */
    private static final class Capture {
        final Sequence sequence;
        final CaptureRequest request;
        final boolean last;

        Capture(Sequence sequence, CaptureRequest request, boolean last) {
            this.sequence = sequence;
            this.request = request;
            this.last = last;
        }
    }

    /** Forgets what an earlier run in the same JVM left behind. */
    static void reset() {
        STREAMING.clear();
        synchronized (LAST_SETTINGS) {
            LAST_SETTINGS.clear();
        }
        synchronized (SUBMITTED) {
            SUBMITTED.clear();
        }
    }

    /** Called by the device when it configures this session; the sensor starts streaming. */
    void start(String id, CameraCaptureSession.StateCallback callback, Executor executor) {
        cameraId = id;
        stateCallback = callback;
        stateExecutor = executor;
        publicSession = realSession;
        STREAMING.add(id);
        sensor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "CameraSensor-" + id);
            thread.setDaemon(true);
            return thread;
        });
        sensor.scheduleAtFixedRate(this::frame, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** The session the app sees in callbacks, when it wraps this one (high-speed sessions). */
    void setPublicSession(CameraCaptureSession session) {
        publicSession = session;
    }

    /** The device closed or replaced this session: the sensor stops and the app is told. */
    void stop(boolean notify) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            // Queued captures are dropped here and onClosed is posted at once, unlike Android's
            // session, where closing only stops the repeating request and captures already
            // submitted still complete before onClosed is sent.
            pending.clear();
            repeating = null;
        }
        if (sensor != null) {
            sensor.shutdownNow();
        }
        STREAMING.remove(cameraId);
        if (notify && stateCallback != null) {
            stateExecutor.execute(() -> stateCallback.onClosed(publicSession));
        }
    }

    @Override
    @Implementation(minSdk = 28)
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        return submit(Collections.singletonList(request), callback, executorOf(handler), false);
    }

    @Override
    @Implementation(minSdk = 28)
    protected int captureSingleRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(Collections.singletonList(request), callback, executor, false);
    }

    @Implementation(minSdk = 28)
    protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        return submit(requests, callback, executorOf(handler), false);
    }

    @Implementation(minSdk = 28)
    protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(requests, callback, executor, false);
    }

    @Override
    @Implementation(minSdk = 28)
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        return submit(Collections.singletonList(request), callback, executorOf(handler), true);
    }

    @Override
    @Implementation(minSdk = 28)
    protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(Collections.singletonList(request), callback, executor, true);
    }

    @Implementation(minSdk = 28)
    protected int setRepeatingBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Handler handler) throws CameraAccessException {
        return submit(requests, callback, executorOf(handler), true);
    }

    @Implementation(minSdk = 28)
    protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
            CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        return submit(requests, callback, executor, true);
    }

    @Implementation(minSdk = 28)
    protected void stopRepeating() throws CameraAccessException {
        checkOpen();
        Sequence stopped;
        synchronized (this) {
            stopped = repeating;
            repeating = null;
        }
        if (stopped != null) {
            for (CaptureRequest request : stopped.requests) {
                for (Surface target : request.getTargets()) {
                    ShadowHardwareImageReader.stopFrames(target, stopped);
                }
            }
            endSequence(stopped);
        }
    }

    @Implementation(minSdk = 28)
    protected void abortCaptures() throws CameraAccessException {
        checkOpen();
        List<Sequence> aborted = new ArrayList<>();
        synchronized (this) {
            for (Capture capture : pending) {
                if (capture.last) {
                    aborted.add(capture.sequence);
                }
            }
            pending.clear();
            if (repeating != null) {
                aborted.add(repeating);
                repeating = null;
            }
        }
        for (Sequence sequence : aborted) {
            if (sequence.callback != null) {
                sequence.executor.execute(() -> sequence.callback.onCaptureSequenceAborted(publicSession, sequence.id));
            }
        }
    }

    @Implementation(minSdk = 28)
    protected void prepare(Surface surface) throws CameraAccessException {
        checkOpen();
        // This stub checks neither that the surface is one of the session's outputs nor allocates
        // buffers; it posts onSurfacePrepared at once. Android's session hands the surface to the
        // device, which throws IllegalArgumentException for a surface that is not part of the
        // session.
        stateExecutor.execute(() -> stateCallback.onSurfacePrepared(publicSession, surface));
    }

    @Implementation(minSdk = 28)
    protected void prepare(int maxCount, Surface surface) throws CameraAccessException {
        // maxCount is ignored in this stub, unlike Android's session, which passes it on to the
        // device as the number of buffers to preallocate.
        prepare(surface);
    }

    @Implementation(minSdk = 28)
    protected boolean isReprocessable() {
        // Always false in this stub, unlike Android's session, which reports whether it was
        // created with an input configuration for reprocessing.
        return false;
    }

    @Implementation(minSdk = 28)
    protected Surface getInputSurface() {
        // Always null in this stub, unlike Android's session, which returns the input surface of a
        // reprocessable session.
        return null;
    }

    @Override
    @Implementation(minSdk = 28)
    protected void close() {
        stop(true);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("Session has been closed; further changes are illegal.");
        }
    }

    private static Executor executorOf(Handler handler) {
        Handler target = handler;
        if (target == null) {
            Looper looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalArgumentException("No handler given, and current thread has no looper!");
            }
            target = new Handler(looper);
        }
        Handler callbackHandler = target;
        return runnable -> callbackHandler.post(runnable);
    }

    private int submit(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback,
            Executor executor, boolean repeat) {
        checkOpen();
        if (requests == null || requests.isEmpty()) {
            throw new IllegalArgumentException("At least one request must be given");
        }
        Sequence sequence;
        Sequence replaced = null;
        synchronized (ShadowHardwareCaptureSession.class) {
            sequence = new Sequence(nextSequenceId++, new ArrayList<>(requests), callback, executor);
        }
        for (CaptureRequest request : requests) {
            print(sequence.id, request, repeat);
        }
        synchronized (SUBMITTED) {
            SUBMITTED.computeIfAbsent(cameraId, id -> new ArrayList<>()).addAll(requests);
        }
        synchronized (this) {
            if (repeat) {
                replaced = repeating;
                repeating = sequence;
                repeatingIndex = 0;
            } else {
                for (int i = 0; i < requests.size(); i++) {
                    pending.addLast(new Capture(sequence, requests.get(i), i == requests.size() - 1));
                }
            }
        }
        if (replaced != null) {
            endSequence(replaced);
        }
        return sequence.id;
    }

    private void endSequence(Sequence sequence) {
        if (sequence.callback == null) {
            return;
        }
        if (sequence.lastFrame < 0) {
            sequence.executor.execute(() -> sequence.callback.onCaptureSequenceAborted(publicSession, sequence.id));
        } else {
            long last = sequence.lastFrame;
            sequence.executor.execute(() -> sequence.callback.onCaptureSequenceCompleted(publicSession, sequence.id, last));
        }
    }

    /** One sensor frame: the next queued capture, else the repeating request, else nothing. */
    private void frame() {
        Sequence sequence;
        CaptureRequest request;
        boolean endsSequence;
        long number;
        synchronized (this) {
            if (closed) {
                return;
            }
            Capture capture = pending.pollFirst();
            if (capture != null) {
                sequence = capture.sequence;
                request = capture.request;
                endsSequence = capture.last;
            } else if (repeating != null) {
                sequence = repeating;
                request = repeating.requests.get(repeatingIndex);
                repeatingIndex = (repeatingIndex + 1) % repeating.requests.size();
                endsSequence = false;
            } else {
                return;
            }
            number = frameNumbers.getAndIncrement();
            sequence.lastFrame = number;
        }
        try {
            long timestamp = System.nanoTime();
            TotalCaptureResult result = result(request, sequence.id, number, timestamp);
            CameraCaptureSession.CaptureCallback callback = sequence.callback;
            if (callback != null) {
                sequence.executor.execute(() -> callback.onCaptureStarted(publicSession, request, timestamp, number));
            }
            for (Surface target : request.getTargets()) {
                ImageReader reader = ShadowHardwareImageReader.readerOf(target);
                if (reader != null && reader.getImageFormat() == android.graphics.ImageFormat.RAW_SENSOR) {
                    // The RAW stream stalls: its image comes some frames after the capture result.
                    sensor.schedule(() -> ShadowHardwareImageReader.queueFrame(target, cameraId, timestamp, null, null, sequence),
                            RAW_STALL_MS, TimeUnit.MILLISECONDS);
                } else if (CameraHardware.postProcessing && reader != null
                        && reader.getImageFormat() == android.graphics.ImageFormat.JPEG
                        && Byte.valueOf((byte) 1).equals(request.get(CaptureRequestEx.HUAWEI_IMAGE_POST_PROCESS_MODE))) {
                    // A post-processing camera hands the app the picture's quick thumbnail; the
                    // full picture is the vendor's post-process service's work.
                    ShadowHardwareImageReader.queueQuickThumbnail(target, cameraId, timestamp, number);
                } else if (!ShadowHardwareImageReader.queueFrame(target, cameraId, timestamp,
                        request.get(CaptureRequest.JPEG_ORIENTATION), request.get(CaptureRequest.JPEG_GPS_LOCATION),
                        sequence)) {
                    ShadowHardwareSurfaceTexture.frameAvailable(target, cameraId, timestamp);
                }
            }
            if (endsSequence) {
                contrastTable(sequence, request, timestamp);
            }
            if (callback != null) {
                sequence.executor.execute(() -> callback.onCaptureCompleted(publicSession, request, result));
                if (endsSequence) {
                    sequence.executor.execute(() -> callback.onCaptureSequenceCompleted(publicSession, sequence.id, number));
                }
            }
        } catch (RuntimeException e) {
            System.out.println("[camera " + cameraId + "] frame " + number + " failed: " + e);
        }
    }

    /**
     * The all-focus (refocus) capture: a burst whose requests ask for all-focus mode takes one
     * JPEG a request; a frame after the last one the camera sends the focus contrast table of the
     * burst through the same JPEG streams.
     */
    private void contrastTable(Sequence sequence, CaptureRequest request, long timestamp) {
        Byte allFocus = request.get(com.huawei.camera2ex.CaptureRequestEx.HUAWEI_ALL_FOCUS_MODE);
        if (allFocus == null || allFocus != 1) {
            return;
        }
        for (Surface target : request.getTargets()) {
            ImageReader reader = ShadowHardwareImageReader.readerOf(target);
            if (reader != null && reader.getImageFormat() == android.graphics.ImageFormat.JPEG) {
                byte[] table = HardwareFrames.contrastTable(cameraId, reader.getWidth(), reader.getHeight(),
                        sequence.requests.size());
                sensor.schedule(() -> ShadowHardwareImageReader.queueBlob(target, table, timestamp),
                        FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
            }
        }
    }

    /** The capture result: the request's settings, then what the camera measured and decided. */
    private TotalCaptureResult result(CaptureRequest request, int sequenceId, long number, long timestamp) {
        TotalCaptureResult result = new TotalCaptureResult(cameraId, new CameraMetadataNative(), request,
                sequenceId, number, null, -1, new PhysicalCaptureResultInfo[0]);
        CameraMetadataNative results = ReflectionHelpers.getField(result, "mResults");
        copySettings(request, results);
        Integer afMode = request.get(CaptureRequest.CONTROL_AF_MODE);
        Integer afTrigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        int afState;
        synchronized (this) {
            if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
                afLocked = true;
            } else if (afTrigger != null && afTrigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
                afLocked = false;
            }
            if (afLocked) {
                afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            } else if (afMode != null && (afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                    || afMode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)) {
                afState = CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            } else {
                afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
            }
        }
        results.set(CaptureResult.CONTROL_AF_STATE, afState);
        Integer aeMode = request.get(CaptureRequest.CONTROL_AE_MODE);
        Boolean aeLock = request.get(CaptureRequest.CONTROL_AE_LOCK);
        int aeState = aeMode != null && aeMode == CaptureRequest.CONTROL_AE_MODE_OFF
                ? CaptureResult.CONTROL_AE_STATE_INACTIVE
                : (Boolean.TRUE.equals(aeLock) ? CaptureResult.CONTROL_AE_STATE_LOCKED
                        : CaptureResult.CONTROL_AE_STATE_CONVERGED);
        results.set(CaptureResult.CONTROL_AE_STATE, aeState);
        Boolean awbLock = request.get(CaptureRequest.CONTROL_AWB_LOCK);
        results.set(CaptureResult.CONTROL_AWB_STATE, Boolean.TRUE.equals(awbLock)
                ? CaptureResult.CONTROL_AWB_STATE_LOCKED : CaptureResult.CONTROL_AWB_STATE_CONVERGED);
        Integer flashMode = request.get(CaptureRequest.FLASH_MODE);
        int flashState = !CameraHardware.hasFlash(cameraId) ? CaptureResult.FLASH_STATE_UNAVAILABLE
                : (flashMode != null && flashMode != CaptureRequest.FLASH_MODE_OFF
                        ? CaptureResult.FLASH_STATE_FIRED : CaptureResult.FLASH_STATE_READY);
        results.set(CaptureResult.FLASH_STATE, flashState);
        results.set(CaptureResult.LENS_STATE, CaptureResult.LENS_STATE_STATIONARY);
        if (request.get(CaptureRequest.LENS_FOCUS_DISTANCE) == null) {
            results.set(CaptureResult.LENS_FOCUS_DISTANCE, CameraHardware.hasAutoFocus(cameraId) ? 1.0f : 0f);
        }
        if (request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) == null) {
            // Exposure time and sensitivity the request leaves unset come out as fixed values
            // (16666666 ns, ISO 100), not as what a sensor metered.
            results.set(CaptureResult.SENSOR_EXPOSURE_TIME, 16666666L);
        }
        if (request.get(CaptureRequest.SENSOR_SENSITIVITY) == null) {
            results.set(CaptureResult.SENSOR_SENSITIVITY, 100);
        }
        if (request.get(CaptureRequest.SCALER_CROP_REGION) == null) {
            results.set(CaptureResult.SCALER_CROP_REGION, CameraHardware.activeArray(cameraId));
        }
        longExposure(request, results);
        // The frame duration is always reported as 33333333 ns, whatever the request asks for.
        results.set(CaptureResult.SENSOR_FRAME_DURATION, 33333333L);
        results.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
        faces(request, results);
        // In a dark room the front camera, which has no flash, asks for the screen's light while
        // auto flash is on.
        if (!CameraHardware.hasFlash(cameraId)) {
            Integer aeModeAsked = request.get(CaptureRequest.CONTROL_AE_MODE);
            boolean needLight = CameraHardware.dark && aeModeAsked != null
                    && aeModeAsked == CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
            results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_NEED_LCD_COMPENSATE, (byte) (needLight ? 1 : 0));
        }
        results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_HINT_USER_VALUE, userHint(request));
        Byte makeup = request.get(CaptureRequestEx.HUAWEI_MAKEUP_MODE);
        if (makeup != null && makeup == 1) {
            // The makeup engine's watch of the face: 1, turned aside; 2, too dark to make up; else 0.
            byte abnormal = (byte) (CameraHardware.personSmiling != null && CameraHardware.faceAside ? 1
                    : CameraHardware.dark ? 2 : 0);
            results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_MAKE_UP_ABNORMAL_INFO, abnormal);
        }
        // The ISO the sensor chose (high in the dark); the back camera's dual-sensor watch: a
        // covered second lens, and the thermal request to work on one sensor.
        results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_ISO_STATE, CameraHardware.dark ? 3200 : 100);
        if (CameraHardware.BACK.equals(cameraId)) {
            results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_DUAL_SENSOR_ABORMAL,
                    CameraHardware.secondLensCovered ? 1 : 0);
            results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_THERMAL_DUAL_TO_SINGLE,
                    CameraHardware.overheated ? 1 : 0);
        }
        return result;
    }

    /**
     * The hint the ISP gives the user for the scene: 3, low light for the front camera (its
     * dark mode takes over); 2, a shaking hand while the request zooms far in (FAR_ZOOM or more:
     * keep the phone steady); 1, a backlit scene that wants HDR; else 0.
     */
    private int userHint(CaptureRequest request) {
        if (CameraHardware.dark && !CameraHardware.hasFlash(cameraId)) {
            return 3;
        }
        android.graphics.Rect crop = request.get(CaptureRequest.SCALER_CROP_REGION);
        if (CameraHardware.shaky && crop != null && crop.width() > 0
                && CameraHardware.activeArray(cameraId).width() >= FAR_ZOOM * crop.width()) {
            return 2;
        }
        return CameraHardware.backlit ? 1 : 0;
    }

    /**
     * The face detector: while face detection is on, the face of the person in front of the
     * camera (CameraHardware.personInView), in the middle of the picture, with its id in full
     * mode; while smile detection is on too, its smile score (high for a smile) packed with the id
     * into the vendor face infos.
     */
    private void faces(CaptureRequest request, CameraMetadataNative results) {
        Boolean smiling = CameraHardware.personSmiling;
        Integer detectMode = request.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
        if (smiling == null || detectMode == null || detectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            results.set(CaptureResult.STATISTICS_FACES, new Face[0]);
            return;
        }
        android.graphics.Rect area = CameraHardware.activeArray(cameraId);
        int cx = area.centerX();
        int cy = area.centerY();
        int half = Math.min(area.width(), area.height()) / 8;
        Face.Builder face = new Face.Builder().setBounds(new android.graphics.Rect(cx - half, cy - half, cx + half, cy + half))
                .setScore(99);
        boolean full = detectMode == CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
        if (full) {
            face.setId(1).setLeftEyePosition(new android.graphics.Point(cx - half / 2, cy - half / 3))
                    .setRightEyePosition(new android.graphics.Point(cx + half / 2, cy - half / 3))
                    .setMouthPosition(new android.graphics.Point(cx, cy + half / 2));
        }
        results.set(CaptureResult.STATISTICS_FACES, new Face[] {face.build()});
        Byte smileDetection = request.get(com.huawei.camera2ex.CaptureRequestEx.HUAWEI_SMILE_DETECTION);
        if (full && smileDetection != null && smileDetection == 1) {
            results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_FACE_INFOS, new int[] {(1 << 16) | (smiling ? 90 : 10)});
        }
    }

    /**
     * The long-exposure pipeline (super night, light painting): while it is on, the preview runs
     * (exposure preview state 1), and a try-AE request is answered with the exposure the sensor
     * chose in whole seconds: the manual shutter asked for (codes 14 to 25: 1/4 s to 32 s), else
     * the metered one.
     */
    private static void longExposure(CaptureRequest request, CameraMetadataNative results) {
        Byte lightPainting = request.get(com.huawei.camera2ex.CaptureRequestEx.HUAWEI_LIGHT_PAINTING_MODE);
        if (lightPainting == null || lightPainting == 0) {
            return;
        }
        results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_EXPOSURE_MODE_PREVIEW_STATE, (byte) 1);
        Byte tryAe = request.get(com.huawei.camera2ex.CaptureRequestEx.HUAWEI_LIGHT_PAINTING_TRYAE);
        if (tryAe == null || tryAe != 1) {
            return;
        }
        Byte manual = request.get(com.huawei.camera2ex.CaptureRequestEx.HUAWEI_MANUAL_EXPOSURE_VALUE);
        int[] manualSeconds = {0, 0, 1, 2, 4, 8, 12, 16, 20, 24, 28, 32};
        int seconds = manual != null && manual >= 14 && manual <= 25 ? manualSeconds[manual - 14]
                : METERED_EXPOSURE_SECONDS;
        results.set(com.huawei.camera2ex.CaptureResultEx.HUAWEI_LIGHT_PAINTING_EXPOSURE_TIME, seconds);
    }

    /** Copies every setting of request into metadata. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void copySettings(CaptureRequest request, CameraMetadataNative metadata) {
        for (Map.Entry<Object, Object> entry : settings(request).entrySet()) {
            metadata.set((CameraMetadataNative.Key) entry.getKey(), entry.getValue());
        }
    }

    /** A request's settings as Robolectric's metadata holds them: native key to value. */
    private static Map<Object, Object> settings(CaptureRequest request) {
        CameraMetadataNative metadata = ReflectionHelpers.getField(request, "mLogicalCameraSettings");
        Object shadow = Shadow.extract(metadata);
        Map<Object, Object> values = ReflectionHelpers.getField(shadow, "characteristics");
        synchronized (values) {
            return new HashMap<>(values);
        }
    }

    /** One line for the request: what it targets and the settings that changed. */
    private void print(int sequenceId, CaptureRequest request, boolean repeat) {
        Map<String, String> current = new TreeMap<>();
        for (Map.Entry<Object, Object> entry : settings(request).entrySet()) {
            current.put(((CameraMetadataNative.Key<?>) entry.getKey()).getName(), format(entry.getValue()));
        }
        StringBuilder line = new StringBuilder("[camera ").append(cameraId).append("] ")
                .append(repeat ? "repeating request #" : "capture request #").append(sequenceId).append(" -> ");
        List<String> targets = new ArrayList<>();
        for (Surface target : request.getTargets()) {
            targets.add(describe(target));
        }
        line.append(targets);
        synchronized (LAST_SETTINGS) {
            Map<String, String> previous = LAST_SETTINGS.get(cameraId);
            List<String> changes = new ArrayList<>();
            for (Map.Entry<String, String> entry : current.entrySet()) {
                if (previous == null || !entry.getValue().equals(previous.get(entry.getKey()))) {
                    changes.add(entry.getKey() + "=" + entry.getValue());
                }
            }
            if (previous != null) {
                for (String name : previous.keySet()) {
                    if (!current.containsKey(name)) {
                        changes.add(name + " unset");
                    }
                }
            }
            line.append(changes.isEmpty() ? " (no change)" : " " + String.join(", ", changes));
            LAST_SETTINGS.put(cameraId, current);
        }
        System.out.println(line);
    }

    private static String describe(Surface target) {
        ImageReader reader = ShadowHardwareImageReader.readerOf(target);
        if (reader != null) {
            return formatName(reader.getImageFormat()) + " " + reader.getWidth() + "x" + reader.getHeight();
        }
        return ShadowHardwareSurfaceTexture.textureOf(target) != null ? "SurfaceTexture" : "Surface";
    }

    private static String formatName(int format) {
        switch (format) {
            case 0x100:
                return "JPEG";
            case 0x23:
                return "YUV_420_888";
            case 0x22:
                return "PRIVATE";
            case 0x20:
                return "RAW_SENSOR";
            default:
                return "format 0x" + Integer.toHexString(format);
        }
    }

    private static String format(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < Array.getLength(value); i++) {
            items.add(format(Array.get(value, i)));
        }
        return items.toString();
    }
}
