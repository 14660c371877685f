/*
 * Broadcasts user actions and key events to registered callbacks, on top of the barrier operations
 * inherited from the executor. Each action reaches a callback as a UserAction value paired with a
 * parameter typed only as Object. DialogAction names the steps a dialog passes through, and
 * MeiwoEffectParams groups five immutable integer ratios into one value.
 */
package com.huawei.camera2.api.platform.service;

import android.view.KeyEvent;

/**
 * Abstracts a user action interface needed in most of the camera and provides camera method implementation.
 * @see UserActionExecutor
 *
 */
public interface UserActionService extends UserActionExecutor {

    /**
     * Actions that listeners receive through onAction; the enum carries no data of its own, so any
     * detail travels in the accompanying parameter.
     */
    enum UserAction {
        ACTION_ENTER_GALLERY,
        ACTION_SWITCH_TO_PHOTO,
        ACTION_SWITCH_TO_VIDEO,
        ACTION_DRAG_TO_PRO,
        ACTION_DRAG_TO_NORMAL,
        ACTION_CLICK_PRO_LEVEL_1_MENU,
        ACTION_MEIWO_EDIT_USER_INFO,
        ACTION_MEIWO_SAVE_EFFECT_PARAMS,
        ACTION_PRESS_BACK_KEY,
        ACTION_RESTORE_DEFAULT_DIALOG,
        ACTION_SCROLL_MODE_MENU,
        ACTION_RESTORE_EXPOSURE_PARAMS_DIALOG,
        ACTION_LIGHTING_PAINTING_HELP_DIALOG,
        ACTION_OBJECT_RECOGNITION_UPLOAD_DIALOG,
        ACTION_SWIPE_PAGE,
        ACTION_ADJUST_EXPOSURE_BALL,
        ACTION_EFFECT_BAR_VISIBILITY_CHANGED,
        ACTION_CURVE_BAR_VISIBILITY_CHANGED,
        ACTION_CAMERA_MORE,
        ACTION_CAMERA_DR_AUTO,
        ACTION_VOICE_PHOTO_STOP,
        ACTION_CAMERA_WIDE_APERTURE_COVERED,
        ACTION_REQUEST_GPS_DIALOG,
        ACTION_GPS_DIALOG_DISAPPEAR,
        ACTION_WATERMARK_MOVED,
        ACTION_FOLD_SCROLL_BAR,
        ACTION_UNFOLD_SCROLL_BAR,
        ACTION_FACE_APPEAR,
        ACTION_OBJECT_RECOGNITION_DRAW_CIRCLE_FINSHED,
        ACTION_OBJECT_RECOGNITION_ERASE_CIRCLE,
        ACTION_OBJECT_RECOGNITION_SEARCH,
        ACTION_MUTE_MUSIC_AND_FM_START,
        ACTION_MUTE_MUSIC_AND_FM_STOP
    }

    /**
     * Stages of a dialog: it is shown, then either confirmed or cancelled.
     */
    enum DialogAction {
        SHOW, CONFIRM, CANCEL
    }

    /**
     * Immutable holder: every ratio is final and set once in the constructor, so changing any
     * value means building a new instance.
     */
    class MeiwoEffectParams {
        public MeiwoEffectParams(int smoothingRatio, int skinToningRatio, int eyeEnlargmentRatio, int eyeEnhancementRatio,
                                 int faceSlimmingRatio){
            this.smoothingRatio = smoothingRatio;
            this.skinToningRatio = skinToningRatio;
            this.eyeEnlargmentRatio = eyeEnlargmentRatio;
            this.eyeEnhancementRatio = eyeEnhancementRatio;
            this.faceSlimmingRatio = faceSlimmingRatio;
        }
        final public int smoothingRatio;
        final public int skinToningRatio;
        final public int eyeEnlargmentRatio;
        final public int eyeEnhancementRatio;
        final public int faceSlimmingRatio;
    }

    interface Callback {

        void onKeyEvent(KeyEvent event);

        /**
         * param is typed as Object, so a receiver must check and cast it according to which action
         * arrived.
         */
        void onAction(UserAction action, Object param);
    }

    void addCallback(Callback callback);

    void removeCallback(Callback callback);
}
