/*
 * Drives face-based continuous autofocus and a face-rectangle indicator over the preview.
 * preAttach turns on full face and smile statistics. attach registers a per-frame preview callback
 * that runs processCaptureResult and records the face count, which a pre-capture handler adds to
 * single captures. Each frame filters faces by score, picks the biggest, reports its UI rect,
 * counts face-less frames, moves the CAF region when the face has moved or resized and then
 * settled, checks smiles, and shows or hides the indicator. Shared flags, set by listeners for
 * target tracking, flow capture, full-screen pages and countdowns, pause this work. init must run
 * before attach, because attach uses the focus service.
 */
package com.huawei.camera2.function.facedetection;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.huawei.camera2.api.internal.VideoFlow;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.service.CountDownService;
import com.huawei.camera2.api.platform.service.FaceRectService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.FullScreenPageService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.SmileFaceService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CameraCaptureProcessCallback;
import com.huawei.camera2.api.plugin.core.CaptureFailure;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.plugin.core.Promise;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.mode.timelapse.mode.TimeLapseFlowImpl;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Coordinate;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2ex.CaptureRequestEx;
import com.huawei.camera2ex.CaptureResultEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;

public class FaceDetectionExtension extends FunctionBase {
    private static final String TAG = ("osgi NCAM_" + FaceDetectionExtension.class.getSimpleName());
    /**
     * Matches the literal 5 that processCaptureResult compares faceLostFrameCount against.
     */
    private final int MIN_FACE_LOST_FRAME_COUNT = 5;
    private Runnable alphaOneRunnable;
    private Runnable alphaZeroRunnable;
    private int cameraId;
    private MenuConfigurationService.MenuConfigurationListener conflictListener;
    private Coordinate coordinateCalculator;
    private final CountDownService.CountDownCallback countDownCallback;
    private CountDownService countDownService;
    private int currentFaceCount;
    /**
     * Consecutive frames without a usable face; it climbs to 6 and stops there until a face
     * returns.
     */
    private int faceLostFrameCount;
    private FaceRectService.FaceRectChangedCallback faceRectChangedCallback;
    /**
     * Driver-coordinate bounds last sent as the CAF region, the reference that needAutoFocus
     * measures movement from.
     */
    private RectF faceRectF;
    private FocusService focusService;
    private FocusService.FocusStateCallback focusStateCallback;
    private FullScreenPageService.FullScreenPageCallBack fullScreenPageCallBack;
    private boolean fullScreenPageOn;
    private FullScreenPageService fullScreenPageService;
    private Handler handler;
    private Indicator indicator;
    /**
     * Wall-clock millis at which the indicator appeared; 0 means no showing is being timed.
     */
    private long indicatorStartShowTime;
    /**
     * True once a CAF region has been requested, whether or not the request was accepted;
     * exitFaceDetecting only clears the region while this is set.
     */
    private boolean isCafRegionSetted;
    private boolean isFlowCapturing;
    /**
     * True only after setCafRegion returned true; while false, the next frame with a face re-sends
     * the region unconditionally.
     */
    private boolean isFocusOnFace;
    private boolean isFrontTimerCounting;
    private boolean isIndicatorShown;
    private final boolean mNofacedetection;
    /**
     * Recent face centres, newest first, capped at four entries, used for the stability check in
     * needAutoFocus.
     */
    private LinkedList<Point> points;
    private SmileFaceService.SmileFaceCallback smileFaceCallback;
    /**
     * Number of consecutive smiling frames already counted toward the next smile callback.
     */
    private int smileRepeatCount;
    private boolean targetTrackingOn;

    public FaceDetectionExtension(BundleContext pluginContext, FunctionConfiguration functionConfiguration, boolean nofacedtection) {
        super(pluginContext, functionConfiguration);
        this.points = new LinkedList<>();
        this.isFlowCapturing = false;
        this.smileFaceCallback = null;
        this.targetTrackingOn = false;
        this.isFrontTimerCounting = false;
        this.alphaZeroRunnable = new Runnable() {
            public void run() {
                FaceDetectionExtension.this.indicator.setAlpha(0.0f);
            }
        };
        this.alphaOneRunnable = new Runnable() {
            public void run() {
                FaceDetectionExtension.this.indicator.setAlpha(1.0f);
            }
        };
        this.focusStateCallback = new FocusService.FocusStateCallback() {
            public boolean onFocused(boolean focusSuccess, boolean focusLock) {
                return false;
            }

            public void onUnLocked() {
            }

            public void onManualFocusDistanceChanged(float distance) {
            }

            public void onStart(Point point, boolean isTouch) {
            }

            // Clearing both flags makes the next frame with a face re-send the CAF region under
            // the new focus mode.
            public void onFocusModeChanged(FocusService.FocusMode focusMode) {
                FaceDetectionExtension.this.hideIndicator();
                FaceDetectionExtension.this.isCafRegionSetted = false;
                FaceDetectionExtension.this.isFocusOnFace = false;
            }

            public void onEnterMeteringSeparate(boolean isTouch) {
            }
        };
        this.fullScreenPageOn = false;
        this.fullScreenPageCallBack = new FullScreenPageService.FullScreenPageCallBack() {
            public void onShow(FullScreenView Id) {
                FaceDetectionExtension.this.fullScreenPageOn = true;
                FaceDetectionExtension.this.hideIndicator();
                FaceDetectionExtension.this.isFocusOnFace = false;
            }

            public void onHide() {
                FaceDetectionExtension.this.fullScreenPageOn = false;
            }
        };
        this.countDownCallback = new CountDownService.CountDownCallback() {
            public void onCountDownStart(int second) {
                // Only a countdown reaching one second sets the flag; any stop clears it.
                if (1 == second) {
                    FaceDetectionExtension.this.isFrontTimerCounting = true;
                }
            }

            public void onCountDownStop(int second) {
                FaceDetectionExtension.this.isFrontTimerCounting = false;
            }
        };
        // Show and hide are posted to this main-looper handler, so isIndicatorShown is only read
        // and written inside those posted runnables.
        this.handler = new Handler(Looper.getMainLooper());
        this.conflictListener = new MenuConfigurationService.MenuConfigurationListener() {
            public void onConfigurationChanged(int configurationMode, String key, String value) {
                boolean trackingOn = true;
                if ("target_tracking_extension_photo".equals(key) || "target_tracking_extension_video".equals(key)) {
                    // Tracking counts as on only for the exact value "on"; turning it on hides the
                    // indicator, and processCaptureResult then skips frames.
                    if (!"on".equals(value)) {
                        trackingOn = false;
                    }
                    FaceDetectionExtension.this.targetTrackingOn = trackingOn;
                    if (FaceDetectionExtension.this.targetTrackingOn) {
                        FaceDetectionExtension.this.hideIndicator();
                    }
                }
            }
        };
        this.faceRectF = new RectF();
        this.mNofacedetection = nofacedtection;
    }

    public void preAttach(Mode mode) {
        super.preAttach(mode);
        // Enables face statistics before attach registers the frame callbacks.
        startFaceDetect();
    }

    public void attach(Mode mode) {
        Log.d(TAG, "face detection attach");
        super.attach(mode);
        this.focusService.addStateCallback(this.focusStateCallback);
        // Only video and time-lapse flows get this callback: a started capture pauses face
        // processing, drops the CAF region and hides the indicator, and every end, cancel or
        // failure resumes it.
        if ((mode.getCaptureFlow() instanceof VideoFlow) || (mode.getCaptureFlow() instanceof TimeLapseFlowImpl)) {
            mode.getCaptureFlow().addCaptureProcessCallback(new CameraCaptureProcessCallback() {
                public void onCaptureProcessPrepare() {
                    FaceDetectionExtension.this.isFlowCapturing = false;
                }

                public void onCaptureProcessStarted(Mode.UserEventType type) {
                    FaceDetectionExtension.this.isFlowCapturing = true;
                    FaceDetectionExtension.this.exitFaceDetecting();
                    FaceDetectionExtension.this.hideIndicator();
                }

                public void onCaptureProcessCompleted(CaptureParameter captureParameter, TotalCaptureResult result) {
                    FaceDetectionExtension.this.isFlowCapturing = false;
                }

                public void onCapturePostProcessCompleted() {
                    FaceDetectionExtension.this.isFlowCapturing = false;
                }

                public void onCaptureProcessCanceled() {
                    FaceDetectionExtension.this.isFlowCapturing = false;
                }

                public void onCapturePostProcessCanceled() {
                    FaceDetectionExtension.this.isFlowCapturing = false;
                }

                public void onCaptureProcessFailed(CaptureFailure failure) {
                    FaceDetectionExtension.this.isFlowCapturing = false;
                }
            });
        }
        mode.getPreviewFlow().addCaptureCallback(new CameraCaptureSession.CaptureCallback() {
            public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                int faceCount = 0;
                FaceDetectionExtension.this.processCaptureResult(result);
                // This count includes faces of any score, unlike the filtered list in
                // processCaptureResult.
                Face[] faces = (Face[]) result.get(CaptureResult.STATISTICS_FACES);
                if (faces != null) {
                    faceCount = faces.length;
                }
                FaceDetectionExtension.this.currentFaceCount = faceCount;
            }
        });
        mode.getCaptureFlow().addPreCaptureHandler(new Mode.CaptureFlow.PreCaptureHandler() {
            public int getRank() {
                // The rank decides this handler's place among the other pre-capture handlers.
                return 100;
            }

            public void handle(CaptureParameter captureParameter, Promise nextHandler) {
                if (captureParameter.getModeType() == ModeType.SINGLE_CAPTURE) {
                    // Only single captures receive the face count, stored as a decimal string.
                    captureParameter.addParameter("faceCount", String.valueOf(FaceDetectionExtension.this.currentFaceCount));
                }
                nextHandler.done();
            }
        });
        // Front-facing is 0 and back-facing is 1 in camera2, and processCaptureResult shows the
        // indicator only when this value is 1.
        this.cameraId = ((Integer) this.cameraService.getCameraCharacteristics().get(CameraCharacteristics.LENS_FACING)).intValue();
        this.faceLostFrameCount = 0;
        // Each attach starts with tracking off and no lost frames until the menu listener reports
        // otherwise.
        this.targetTrackingOn = false;
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.addMenuConfigurationListener(this.conflictListener, new String[]{"target_tracking_extension_photo", "target_tracking_extension_video"});
        }
        if (this.fullScreenPageService != null) {
            this.fullScreenPageService.addFullScreenPageCallBack(this.fullScreenPageCallBack);
        }
        if (this.countDownService != null) {
            this.countDownService.addCallback(this.countDownCallback);
        }
    }

    public void detach() {
        if (this.countDownService != null) {
            this.countDownService.removeCallback(this.countDownCallback);
        }
        if (this.menuConfigurationService != null) {
            this.menuConfigurationService.removeMenuConfigurationListener(this.conflictListener, new String[]{"target_tracking_extension_photo", "target_tracking_extension_video"});
        }
        if (this.fullScreenPageService != null) {
            this.fullScreenPageService.removeFullScreenPageCallBack(this.fullScreenPageCallBack);
        }
        this.focusService.removeStateCallback(this.focusStateCallback);
        // Drops every runnable still pending on the main-looper handler, then posts the hide.
        this.handler.removeCallbacksAndMessages(null);
        hideIndicator();
        // Clearing these flags lets the next attach start without a stale region or pause state.
        this.isCafRegionSetted = false;
        this.isFocusOnFace = false;
        this.isFlowCapturing = false;
        this.fullScreenPageOn = false;
        super.detach();
    }

    public void init(CameraEnvironment environment) {
        super.init(environment);
        this.coordinateCalculator = environment.get(Coordinate.class);
        // The indicator is created here and getUiElements returns it, so init must come before the
        // UI is built.
        this.indicator = new Indicator(this.context, this.pluginContext);
        // Both the smile and face-rect services are fetched by class and then used directly as
        // callback targets.
        this.smileFaceCallback = (SmileFaceService.SmileFaceCallback) this.platformService.getService(SmileFaceService.class);
        this.focusService = this.platformService.getService(FocusService.class);
        this.fullScreenPageService = this.platformService.getService(FullScreenPageService.class);
        this.faceRectChangedCallback = (FaceRectService.FaceRectChangedCallback) this.platformService.getService(FaceRectService.class);
        this.countDownService = this.platformService.getService(CountDownService.class);
    }

    public List<UiElement> getUiElements() {
        return Collections.singletonList(new UiElementImpl(0, Location.PREVIEW_AREA, this.indicator, null, null));
    }

    private void processCaptureResult(CaptureResult result) {
        // Frames are handled when a front countdown is running, or when face detection is enabled
        // and nothing is blocking it; for example, tracking on with no countdown returns here.
        if ((this.targetTrackingOn || this.isFlowCapturing || this.fullScreenPageOn || !this.mNofacedetection) && !this.isFrontTimerCounting) {
            return;
        }
        Face[] faces = (Face[]) result.get(CaptureResult.STATISTICS_FACES);
        int[] faceInfos = (int[]) result.get(CaptureResultEx.HUAWEI_FACE_INFOS);
        List<Rect> rects = new ArrayList();
        List<Face> fs = new ArrayList();
        Face biggestFace = null;
        if (faces != null) {
            for (Face face : faces) {
                // Camera2 face scores range from 1 to 100, so only faces above the midpoint are
                // drawn or considered for focus.
                if (face.getScore() > 50) {
                    rects.add(getFaceUiCoordinate(face));
                    fs.add(face);
                }
            }
            biggestFace = findBiggestFace(fs);
        }
        if (this.faceRectChangedCallback != null) {
            // A null rect is passed when no face qualifies, since getFaceUiCoordinate maps null to
            // null.
            this.faceRectChangedCallback.onBiggestFaceRectChanged(getFaceUiCoordinate(biggestFace));
        }
        // During a countdown only the biggest-face rect above is reported; focus, smile and
        // indicator work is skipped.
        if (!this.isFrontTimerCounting) {
            if (biggestFace == null) {
                // Trace: empty frames move the count from 0 to 1 (indicator made transparent) and
                // then to 5; the sixth empty frame moves it to 6, clears the CAF region and hides
                // the indicator; later empty frames do nothing.
                if (this.faceLostFrameCount == 5) {
                    this.faceLostFrameCount++;
                    exitFaceDetecting();
                    hideIndicator();
                } else if (this.faceLostFrameCount < 5) {
                    this.faceLostFrameCount++;
                    Log.d(TAG, "can not find face: " + this.faceLostFrameCount);
                    if (this.faceLostFrameCount != 1) {
                        return;
                    }
                    ActivityUtil.runOnUiThread((Activity) this.context, this.alphaZeroRunnable);
                    return;
                }
                return;
            }
            // A face returning after any lost frame restores full opacity and restarts the count.
            if (this.faceLostFrameCount >= 1) {
                this.faceLostFrameCount = 0;
                ActivityUtil.runOnUiThread((Activity) this.context, this.alphaOneRunnable);
            }
            Rect faceBounds = biggestFace.getBounds();
            RectF newRect = new RectF(faceBounds);
            boolean ret = false;
            // The stored rect is updated before the request, so movement is next measured from
            // this face even if the focus service rejects the region.
            if (needAutoFocus(this.faceRectF, newRect) || !this.isFocusOnFace) {
                this.faceRectF.set(newRect);
                Log.d(TAG, "set caf region to " + faceBounds);
                if (this.focusService != null) {
                    // Weight 1000 is the camera2 maximum metering weight.
                    ret = this.focusService.setCafRegion(new MeteringRectangle(faceBounds.left, faceBounds.top, faceBounds.width(), faceBounds.height(), 1000));
                    this.isCafRegionSetted = true;
                    if (ret) {
                        this.isFocusOnFace = true;
                    }
                }
            }
            if (!CollectionUtil.isEmptyCollection(faceInfos)) {
                int smileScore;
                // Each entry packs the face id in the upper bits and the smile score in the lowest byte
                for (int score : faceInfos) {
                    // Example: the entry 0x00030042 gives face id 3 and smile score 0x42 = 66;
                    // bits 8 to 15 are ignored.
                    int faceId = (~0xffff & score) >> 16;
                    smileScore = score & 255;
                    if (faceId == biggestFace.getId()) {
                        checkSmileScore(smileScore);
                    }
                }
            }
            // The indicator appears only on frames where a CAF region was sent and accepted, and
            // only for the lens value 1.
            if (fs.size() > 0 && this.cameraId == 1 && ret) {
                Log.d(TAG, "Show face indicator.");
                showIndicator();
            }
            this.indicator.drawRects(rects);
        }
    }

    /**
     * A smile fires the callback only on the third consecutive call above 50: the count goes 0 to
     * 1 to 2, then the callback runs and the count returns to 0. Any score of 50 or less resets
     * the count.
     */
    private void checkSmileScore(int smileScore) {
        int i;
        if (smileScore > 50) {
            if (this.smileRepeatCount < 2) {
                i = this.smileRepeatCount;
                this.smileRepeatCount = i + 1;
                return;
            }
            this.smileFaceCallback.onSmileFaceDetected();
        }
        this.smileRepeatCount = 0;
    }

    private void showIndicator() {
        // Posting makes repeated calls harmless: only the first shows the indicator and stamps the
        // start time.
        this.handler.post(new Runnable() {
            public void run() {
                if (!FaceDetectionExtension.this.isIndicatorShown) {
                    FaceDetectionExtension.this.isIndicatorShown = true;
                    FaceDetectionExtension.this.indicator.show(true);
                    FaceDetectionExtension.this.indicatorStartShowTime = System.currentTimeMillis();
                }
            }
        });
    }

    private void exitFaceDetecting() {
        if (this.isCafRegionSetted) {
            this.isCafRegionSetted = false;
            this.isFocusOnFace = false;
            if (this.focusService != null) {
                Log.d(TAG, "face lost, reset caf region");
                // A null region clears the face-driven CAF region; nothing is sent unless a region
                // was set earlier.
                this.focusService.setCafRegion(null);
            }
        }
    }

    private void hideIndicator() {
        this.handler.post(new Runnable() {
            public void run() {
                if (FaceDetectionExtension.this.isIndicatorShown) {
                    FaceDetectionExtension.this.isIndicatorShown = false;
                    FaceDetectionExtension.this.indicator.hide(true);
                    // Example: shown at time t and hidden at t+6000 ms, the showing is reported as
                    // a face-appear action; hidden at t+4000 ms, nothing is reported.
                    if (FaceDetectionExtension.this.indicatorStartShowTime > 0) {
                        long showTime = System.currentTimeMillis() - FaceDetectionExtension.this.indicatorStartShowTime;
                        if (showTime >= 5000) {
                            UserActionService.Callback userActionCallback = (UserActionService.Callback) FaceDetectionExtension.this.platformService.getService(UserActionService.class);
                            userActionCallback.onAction(UserActionService.UserAction.ACTION_FACE_APPEAR, null);
                        }
                    }
                    FaceDetectionExtension.this.indicatorStartShowTime = 0;
                }
            }
        });
    }

    private void startFaceDetect() {
        // Mode 2 is STATISTICS_FACE_DETECT_MODE_FULL, which supplies face ids as well as bounds
        // and scores.
        this.mode.getPreviewFlow().setParameter(CaptureRequest.STATISTICS_FACE_DETECT_MODE, Integer.valueOf(2));
        this.mode.getPreviewFlow().setParameter(CaptureRequestEx.HUAWEI_SMILE_DETECTION, Byte.valueOf((byte) 1));
        this.mode.getPreviewFlow().capture(null);
    }

    /**
     * Uses a strict comparison, so a tie keeps the earlier face, a zero-area face is never chosen
     * and an empty list gives null.
     */
    private Face findBiggestFace(List<Face> faces) {
        Face biggestFace = null;
        int maxArea = 0;
        int i = 0;
        while (i < faces.size()) {
            Face face = (Face) faces.get(i);
            int curArea = getFaceArea(face);
            if (curArea > maxArea) {
                maxArea = curArea;
                biggestFace = face;
            }
            i++;
        }
        return biggestFace;
    }

    /**
     * Refocus is needed when Util.distance between the rects exceeds 1/15 of the old rect's
     * shorter side, or when the area ratio in either direction exceeds 4/3, and then only once the
     * recent centres are stable. Example: old 300x300 and new 360x360 give a ratio of 1.44, above
     * 1.333.
     */
    private boolean needAutoFocus(RectF oldRect, RectF newRect) {
        if (newRect == null || newRect.isEmpty()) {
            return false;
        }
        if (oldRect == null || oldRect.isEmpty()) {
            return true;
        }
        float distance = Util.distance(oldRect, newRect);
        float oldArea = Util.getArea(oldRect);
        float newArea = Util.getArea(newRect);
        float SAFE_AREA_THRESHOLD = 1.3333334f;
        float PROPORTION_AREA = 0.06666667f;
        boolean needProcessByArea = false;
        if (distance > PROPORTION_AREA * Math.min(oldRect.width(), oldRect.height())) {
            needProcessByArea = true;
        }
        float safe = oldArea / newArea;
        if (safe < 1.0f) {
            safe = 1.0f / safe;
        }
        if (safe > SAFE_AREA_THRESHOLD) {
            needProcessByArea = true;
        }
        if (!needProcessByArea) {
            return false;
        }
        // Only refocus once the face position has settled over the last few frames
        this.points.addFirst(new Point((int) newRect.centerX(), (int) newRect.centerY()));
        // Only frames that pass the movement test add a centre, so the stability window covers the
        // latest four such frames.
        if (this.points.size() > 4) {
            this.points.removeLast();
        }
        if (!Util.isPointsStable(this.points)) {
            return false;
        }
        // Emptying the window after a refocus means a new run of stable centres is needed before
        // the next one.
        this.points.clear();
        return true;
    }

    private Rect getFaceUiCoordinate(Face face) {
        if (face == null) {
            return null;
        }
        // Face bounds arrive in driver coordinates, and the Coordinate helper maps them to UI
        // coordinates for drawing and reporting.
        return this.coordinateCalculator.driverToUi(face.getBounds());
    }

    private int getFaceArea(Face face) {
        // The area is measured in driver pixels and used only to compare faces.
        return face.getBounds().width() * face.getBounds().height();
    }
}
