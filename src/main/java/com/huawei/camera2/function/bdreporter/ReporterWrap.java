/*
 * Turns camera user actions and measurements into numbered events with short brace-wrapped text
 * payloads, and passes them to the Reporter library together with the application context. Most
 * public methods format their arguments with Locale.US and call one of two private report
 * overloads at once. The aperture and beauty-level reporters instead post delayed messages to a
 * main-looper Handler, so a burst of adjustments collapses into one event. Two static counters,
 * photo count and accumulated video time, are filled by atCapture and atVideoTimeAccumulate and
 * read by atCameraDuring. Only initialize clears them, so a summary covers everything since the
 * last initialize call.
 */
package com.huawei.camera2.function.bdreporter;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.bd.Reporter;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.api.plugin.core.CaptureParameter;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Log;

import java.util.Locale;

/**
 * provide service to report data to Bigdata
 *
 */
public class ReporterWrap {
    private static final String TAG = "ReporterWrap";
    /**
     * Sum of recorded clip lengths in milliseconds, added by atVideoTimeAccumulate and reported in
     * whole seconds by atCameraDuring.
     */
    private static long sVideoTime;
    /**
     * Number of single or multi capture shots counted by atCapture since the last initialize.
     */
    private static int sPhotoCount;
    /**
     * Runs on the main thread, where message what is the event id and an optional String obj is
     * the payload; keying by id lets a pending report be cancelled with removeMessages.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages with a String payload go to the two-argument report, for example what 1081
            // with {beautyLevel:5}, while empty messages such as 1068 use the id-only overload.
            if (msg.obj != null && msg.obj instanceof String) {
                report(msg.what, (String) msg.obj);
            } else {
                report(msg.what);
            }
        }
    };

    /**
     * initialization
     */
    public static void initialize() {
        // Clears both counters so the next atCameraDuring only reflects activity after this call.
        sVideoTime = 0;
        sPhotoCount = 0;
    }

    /**
     * Id-only overload: logs at verbose level and returns whatever Reporter.c returns for the
     * context and id, which some public wrappers pass on and others discard.
     */
    private static boolean report(int eventID) {
        Log.v(TAG, "report eventID:" + eventID);
        return Reporter.c(AppUtil.getContext(), eventID);
    }

    /**
     * Payload overload: logs both values and returns the boolean result of Reporter.e.
     */
    private static boolean report(int eventID, String eventMsg) {
        Log.v(TAG, "report eventID:" + eventID + " eventMsg:" + eventMsg);
        return Reporter.e(AppUtil.getContext(), eventID, eventMsg, 20);
    }

    /**
     * AT_CaptureWhenRecording
     * @param focusUnlockTime camera id
     * @return boolean
     */
    public static boolean atCaptureWhenRecording(int focusUnlockTime) {
        // The int argument is written as the cameraId field, so 0 gives {cameraId:0}.
        return report(1014, String.format(Locale.US, "{cameraId:%d}", focusUnlockTime));
    }

    /**
     * AT_PauseOnRecording
     * @return boolean
     */
    public static boolean atPauseOnRecording() {
        return report(1019);
    }

    /**
     * AT_CameraIDSwitch
     * @param cameraId int
     * @return boolean
     */
    public static boolean atCameraIdSwitch(int cameraId) {
        return report(1018, String.format(Locale.US, "{cameraId:%d}", cameraId));
    }

    /**
     * AT_ExitBlackScreen
     * @return boolean
     */
    public static boolean atExitBlackScreen() {
        return report(1062);
    }

    /**
     * AT_BackPressed
     * @return boolean
     */
    public static boolean atBackPressed() {
        return report(1040);
    }

    /**
     * reportCameraFrontAndBackSwitch
     * @param cm String
     */
    public static void reportCameraFrontAndBackSwitch(String cm) {
        // A null direction is formatted as the text null rather than throwing.
        report(1028, String.format(Locale.US, "{direction:%s}", cm));
    }

    /**
     * reportWideApertureLensCovered
     */
    public static void reportWideApertureLensCovered() {
        report(1067);
    }

    /**
     * atCamera_dure
     * @param milliseconds long
     */
    public static void atCameraDuring(long milliseconds) {
        // Nothing is sent when there are no photos and no video, and the counters are not reset
        // here, so callers use initialize to start a new period.
        if (sPhotoCount > 0 || sVideoTime > 0) {
            // Both durations are truncated to whole seconds by integer division, e.g. 3 photos,
            // 65900 ms of video and 90500 ms in camera give
            // {sPhotoCount:3,sVideoTime:65s,cameraDuring:90s}.
            String metaInfo = String.format(Locale.US, "{sPhotoCount:%d,sVideoTime:%ds,cameraDuring:%ds}",
                    sPhotoCount, (sVideoTime / 1000), (milliseconds / 1000));
            report(1017, metaInfo);
        }
    }

    /**
     * atVideoTimeAccumulate
     * @param milliseconds long
     */
    public static void atVideoTimeAccumulate(long milliseconds) {
        // Reports this clip's raw milliseconds first, then adds them to the running total read by
        // atCameraDuring.
        report(1038, String.format(Locale.US, "{recordingTime:%d}", milliseconds));
        sVideoTime += milliseconds;
    }

    /**
     * atPhotoVideoQuickSwitch
     * @param milliseconds boolean
     */
    public static void atPhotoVideoQuickSwitch(boolean milliseconds) {
        // The boolean is printed as true or false under switchToPhoto.
        report(1065, String.format(Locale.US, "{switchToPhoto:%s}", milliseconds));
    }

    /**
     * reportDRAutoMode
     * @param modeStr String
     */
    public static void reportDRAutoMode(String modeStr) {
        report(1066, String.format(Locale.US, "{autoMode:%s}", modeStr));
    }

    /**
     * reportRapidCapturePicture
     * @param milliseconds long
     * @param iso string
     * @param shutterTime long
     * @param supportOIS boolean
     */
    public static void reportRapidCapturePicture(long milliseconds, String iso, long shutterTime, boolean supportOIS) {
        // OIS support is sent as 1 or 0, while the ISO string is inserted unchanged.
        report(1041,
                String.format(Locale.US, "{time:%dms,iso:%s,shutterTime:%dms,supportOIS:%d}", milliseconds, iso,
                        shutterTime, supportOIS ? 1 : 0));
    }

    /**
     * reportFocusMeterSeparateWhenCapture
     */
    public static void reportFocusMeterSeparateWhenCapture() {
        report(1013);
    }

    /**
     * atFocused
     * @param cm String
     * @param sourceMode String
     * @param milliseconds long
     * @return boolean
     */
    public static boolean atFocused(String cm, String sourceMode, long milliseconds) {
        return report(1037,
                String.format(Locale.US, "{cm:%s,result:%s,focusingTime:%dms}", cm, sourceMode, milliseconds));
    }

    /**
     * atZoom
     * @param cm String
     * @param sourceMode String
     * @return boolean
     */
    public static boolean atZoom(String cm, String sourceMode) {
        return report(1012, String.format(Locale.US, "{zoomMode:%s,cm:%s}", cm, sourceMode));
    }

    /**
     * atMeiwoEditUserInfo
     */
    public static void atMeiwoEditUserInfo() {
        report(1035);
    }

    /**
     * atMeiwoEffectParametersChanged
     */
    public static void atMeiwoEffectParametersChanged(int smoothing, int skinToning, int eyeEnlargment, int eyeEnhancement, int faceSlimming) {
        report(1036, String.format(Locale.US, "{smoothing:%d,skinToning:%d,eyeEnlargment:%d,eyeEnhancement:%d,faceSlimming:%d}", smoothing, skinToning, eyeEnlargment, eyeEnhancement, faceSlimming));
    }

    /**
     * atORDrawCircleFinished
     */
    public static void atORDrawCircleFinished() {
        report(1030);
    }

    /**
     * atOREraseCircle
     */
    public static void atOREraseCircle() {
        report(1031);
    }

    /**
     * atORSearch
     */
    public static void atORSearch() {
        report(1032);
    }

    /**
     * atEnterGallery
     */
    public static boolean atEnterGallery() {
        return report(1039);
    }

    /**
     * atRestoreDefault
     */
    public static boolean atRestoreDefault() {
        return report(1026);
    }

    /**
     * atExposureBallAdjust
     */
    public static void atExposureBallAdjust() {
        report(1048);
    }

    /**
     * atFaceAppear
     */
    public static void atFaceAppear() {
        report(1050);
    }

    /**
     * atCameraStartTime
     * @param milliseconds long
     */
    public static void atCameraStartTime(long milliseconds) {
        report(1049, String.format(Locale.US, "{cameraStartTime:%dms}", milliseconds));
    }

    /**
     * atCamera
     * @param mode modeName
     */
    public static void atCameraEntryFrom(String mode, String entry) {
        report(1021, String.format(Locale.US, "{mode:%s,package:%s}", mode, entry));
    }

    /**
     * atEnterMode
     * @param mode modeName
     */
    public static void atEnterMode(String mode) {
        report(1020, String.format(Locale.US, "{mode:%s}", mode));
    }

    /**
     * atSettingsChanged
     * @param key String
     * @param value String
     * @param cameraId int
     */
    public static void atSettingsChanged(String key, String value, int cameraId) {
        // Only keys known to ConfigurationMap are reported, under its report name for the key; for
        // example, value on with camera 1 becomes {name:on,cameraId:1}. Unknown keys are only
        // logged at debug level and no event is sent.
        if (ConfigurationMap.isSettingefined(key)) {
            String message = String.format(Locale.US, "{%s:%s,cameraId:%d}", ConfigurationMap.getReportSettingName(key), value, cameraId);
            report(1004, message);
        } else {
            Log.d(TAG, "Undefined setting change: " + key + ", " + value);
        }
    }

    /**
     * atScrollModeMenu
     */
    public static void atScrollModeMenu() {
        report(1071);
    }

    /**
     * atSwipePage
     * @param modeName modeName
     */
    public static void atSwipePage(String modeName) {
        report(1061, String.format(Locale.US, "{type:%s}", modeName));
    }

    /**
     * at_LightPaintingHelpDialog_Action
     * @param action DialogAction
     */
    public static void atLightPaintingHelpDialogAction(UserActionService.DialogAction action) {
        // The action is sent as its enum ordinal, so reordering DialogAction constants changes the
        // reported numbers. All four dialog reporters share id 1070 and differ only in the dialog
        // name.
        report(1070, String.format(Locale.US, "{dialog:%s,action:%d}", "LightPaintingHelpDialog", action.ordinal()));
    }

    /**
     * at_AdjustAperture
     */
    public static void atAdjustAperture() {
        // Debounce: dropping any pending 1068 before posting a new one means a series of
        // adjustments yields one report 2000 ms after the last. For example, calls at 0 ms and
        // 1500 ms give a single report near 3500 ms.
        handler.removeMessages(1068);
        handler.sendEmptyMessageDelayed(1068, 2000);
    }

    /**
     * at_AdjustBeauty
     * @param beauty value for bd report
     */
    public static void atAdjustBeautyLevel(int beauty) {

        // Same debounce as aperture, but the pending message carries the level, so only the last
        // value in a burst is sent. For example, levels 3 then 5 within two seconds report only
        // {beautyLevel:5}.
        handler.removeMessages(1081);
        Message message = Message.obtain();
        message.what = 1081;
        message.obj = String.format(Locale.US, "{beautyLevel:%d}", beauty);
        handler.sendMessageDelayed(message, 2000);
    }

    /**
     * at_modeintroduce_status
     * @param status status for bd report
     */
    public static void atModeIntroduceStatus(String status) {
        report(1080, String.format(Locale.US, "{actionName:%s}", status));
    }

    /**
     * atFoldScrollBar
     * @param str String
     */
    public static void atFoldScrollBar(String str) {
        report(1074, String.format(Locale.US, "{name:%s}", str));
    }

    /**
     * atUnFoldScrollBar
     * @param str String
     */
    public static void atUnFoldScrollBar(String str) {
        report(1075, String.format(Locale.US, "{name:%s}", str));
    }

    /**
     * atCapture
     * @param lable modeName
     * @param cParam capture parameter
     */
    public static void atCapture(String lable, CaptureParameter cParam) {
        // A null parameter is ignored entirely: nothing is reported and the photo count is
        // unchanged.
        if (cParam == null) {
            return;
        }

        // rearCamera is true only when getCameraType returns 1, and it only affects which event id
        // a defined mode label maps to.
        boolean rearCamera = cParam.getCameraType() == 1;
        // The photo count grows for single and multi capture before the mode lookup, so captures
        // under undefined labels still count toward atCameraDuring.
        if (cParam.getModeType() == ModeType.SINGLE_CAPTURE || cParam.getModeType() == ModeType.MULTI_CAPTURE) {
            sPhotoCount++;
        }

        // Defined labels send the parameter string under a mode- and camera-specific id from
        // ConfigurationMap. Other labels get the mode name added as cm before toString and are
        // sent under the shared id 1300.
        if (ConfigurationMap.isModeDefined(lable)) {
            report(ConfigurationMap.getReportModeEventId(lable, rearCamera), cParam.toString());
        } else {
            cParam.addParameter("cm", ConfigurationMap.getReportModeName(lable));
            report(1300, cParam.toString());
        }
    }

    /**
     * at_AtActionMode
     * @param i event int
     */
    public static void atModeAction(int i) {
        report(1076, String.format(Locale.US, "{actionName:%d}", i));
    }

    /**
     * at_AtActionEdit
     * @param i event int
     */
    public static void atEditAction(int i) {
        report(1077, String.format(Locale.US, "{actionName:%d}", i));
    }

    /**
     * at_AtModeClose
     */
    public static void atModeClose() {
        report(1078);
    }

    /**
     * atMore
     * @param more modeName
     */
    public static void atCameraMore(String more) {
        report(1079, String.format(Locale.US, "{moreMode:%s}", more));
    }

    /**
     * AT_Watermark_Moved
     */
    public static void atWatermarkMoved() {
        report(1072);
    }

    /**
     * AT_Pro_Menu_Drag
     * @param onoff true when dragged up
     */
    public static void atProMenuDrag(boolean onoff) {
        // true maps to up and false to down.
        report(1063, String.format(Locale.US, "{to:%s}", onoff ? "up" : "down"));
    }

    /**
     * AT_Pro_Menu_Level_I_Clicked
     * @param onoff boolean
     */
    public static void atProMenuLevel1Clicked(boolean onoff) {
        report(1064, String.format(Locale.US, "{showLevel2:%s}", onoff));
    }

    /**
     * atRestoreExposureParamsDialogAction
     * @param action DialogAction
     */
    public static void atRestoreExposureParamsDialogAction(UserActionService.DialogAction action) {
        report(1070, String.format(Locale.US, "{dialog:%s,action:%d}", "RestoreExposureParamsDialog", action.ordinal()));
    }

    /**
     * atRestoreDefaultDialogAction
     * @param action DialogAction
     */
    public static void atRestoreDefaultDialogAction(UserActionService.DialogAction action) {
        report(1070, String.format(Locale.US, "{dialog:%s,action:%d}", "RestoreDefaultDialog", action.ordinal()));
    }

    /**
     * atObjectRecognitionUploadDialogAction
     * @param action DialogAction
     */
    public static void atObjectRecognitionUploadDialogAction(UserActionService.DialogAction action) {
        report(1070, String.format(Locale.US, "{dialog:%s,action:%d}", "ObjectRecognitionUploadDialog", action.ordinal()));
    }

    /**
     * at_VoicePhotoStopRecordingAudio
     */
    public static void reportVoicePhotoStopRecordingAudio() {
        report(1047);
    }
}
