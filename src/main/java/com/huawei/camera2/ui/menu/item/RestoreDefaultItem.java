/*
 * Shows a button that, after the user confirms in a rotatable dialog, resets all preferences but
 * keeps the persisted camera id and its mode. The dialog holder exists only while the view is
 * attached, and the bus registration follows the same lifecycle. Opening, confirming or cancelling
 * the dialog is reported to the UserActionService callback, so initialize must be called before
 * the button is pressed. On confirm, the listener's onPreRestoreDefault runs first, then the
 * reset, then onRestoreDefault. The context must be both an Activity and a BusController.
 */
package com.huawei.camera2.ui.menu.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.BusController;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.DialogUtil;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

/**
 * Restore default item
 */
public class RestoreDefaultItem extends LinearLayout {
    /**
     * Created on attach and dropped on detach. While it is null, the button opens no dialog.
     */
    private DialogRotate mDialogRotate;
    private OrientationChangeListener orientationChangeListener = new OrientationChangeListener();
    private UserActionService.Callback userActionCallback;
    private OnRestoreDefaultListener onRestoreDefaultListener;
    /**
     * Stops the orientation listener from being registered twice on the bus. It stays true after a
     * detach that is skipped because a dialog is open.
     */
    private boolean hasRegister;
    private Bus bus;

    public interface OnRestoreDefaultListener {

        /**
         * restore default
         */
        void onPreRestoreDefault();

        void onRestoreDefault();
    }

    /**
     * Camera setting menu restore default view
     * @param context
     */
    public RestoreDefaultItem(Context context) {
        this(context, null);
    }

    public RestoreDefaultItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RestoreDefaultItem(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public RestoreDefaultItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.menu_item_restore_default, this);
        Button button = (Button) view.findViewById(R.id.restore_default_button);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(getContext(), button);
        }
        button.setBackgroundResource(R.drawable.ic_camera_button_emui);
        initBus();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestoreDefaultDialog();
            }
        });
    }

    /**
     * Reads the camera id and its mode before the reset, because restore clears them, then writes
     * them back. Camera id "0" uses type 2 and defaults to the photo mode class. Any other id uses
     * type 1 and the beauty mode class.
     */
    private void restoreDefault() {
        int entryType = ActivityUtil.getCameraEntryType((Activity) getContext());
        String cameraId = PreferencesUtil.readPersistCameraId(entryType, "0");
        int cameraType = "0".equals(cameraId) ? 2 : 1;
        String modeName = "0".equals(cameraId) ? "com.huawei.camera2.mode.photo.PhotoMode"
                : "com.huawei.camera2.mode.beauty.BeautyMode";
        String modeId = PreferencesUtil.readPersistMode(cameraType, entryType, modeName);
        PreferencesUtil.restore(getContext());
        PreferencesUtil.writePersistCameraId(entryType, cameraId);
        PreferencesUtil.writeLastCameraId(entryType, cameraId);
        cameraType = "0".equals(cameraId) ? 2 : 1;
        PreferencesUtil.writePersistMode(cameraType, entryType, modeId);
        // Saves the string "true" under "restore_without_pause" in the "persist_forever" store
        // after the restored values are written back.
        PreferencesUtil.writeString("persist_forever", "restore_without_pause", "true");
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
    private void showRestoreDefaultDialog() {
        // Calls the listener before and after the reset. The listener is optional, but the user
        // action callback must already be set by initialize.
        Runnable confirmRunnable = new Runnable() {
            @Override
            public void run() {
                userActionCallback.onAction(UserActionService.UserAction.ACTION_RESTORE_DEFAULT_DIALOG, UserActionService.DialogAction.CONFIRM);
                if (onRestoreDefaultListener != null) {
                    onRestoreDefaultListener.onPreRestoreDefault();
                }
                restoreDefault();
                if (onRestoreDefaultListener != null) {
                    onRestoreDefaultListener.onRestoreDefault();
                }
            }
        };
        Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                userActionCallback.onAction(UserActionService.UserAction.ACTION_RESTORE_DEFAULT_DIALOG, UserActionService.DialogAction.CANCEL);
            }
        };
        Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        // No dialog opens while the view is detached or while a dialog is already showing, so
        // repeated taps can't stack dialogs.
        if (mDialogRotate == null || (mDialogRotate.getDialog() != null && mDialogRotate.getDialog().isShowing())) {
            return;
        }

        mDialogRotate.setDialog(DialogUtil.initDialog(getContext(), R.string.confirm_restore_message, 0, confirmRunnable, cancelRunnable,
                dismissRunnable, null));
        int screenOrientation = mDialogRotate.getScreenOrientation();
        // Sets the new dialog to the current screen orientation at once, instead of waiting for
        // the next orientation event.
        setOrientation(screenOrientation, true);
        userActionCallback.onAction(UserActionService.UserAction.ACTION_RESTORE_DEFAULT_DIALOG, UserActionService.DialogAction.SHOW);
    }

    public void initBus() {
        if (bus == null) {
            // Casts the context to BusController. The constructor calls this, so
            // onAttachedToWindow and onDetachedFromWindow can rely on a bus being present.
            bus = ((BusController) this.getContext()).getBus();
        }
    }

    /**
     * initialize user action callback
     * @param service user action service
     */
    public void initialize(UserActionService service) {
        // The service object itself is cast to the callback type, so it must implement that
        // interface.
        userActionCallback = (UserActionService.Callback) service;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!hasRegister) {
            if (mDialogRotate == null) {
                mDialogRotate = new DialogRotate();
            }
            bus.register(orientationChangeListener);
            hasRegister = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Skips cleanup while the dialog is showing, so the dialog keeps rotating. Registration is
        // then kept and is not repeated on the next attach.
        if (mDialogRotate == null || (mDialogRotate.getDialog() != null && mDialogRotate.getDialog().isShowing())) {
            return;
        }
        mDialogRotate.setDialog(null);
        mDialogRotate = null;
        bus.unregister(orientationChangeListener);
        hasRegister = false;
    }

    public void setOnRestoreDefaultListener(OnRestoreDefaultListener listener) {
        onRestoreDefaultListener = listener;
    }

    public void setOrientation(int orientationDegree, boolean isAnimate) {
        if (mDialogRotate != null) {
            mDialogRotate.setOrientation(orientationDegree, isAnimate);
        }
    }

    public class OrientationChangeListener {
        public OrientationChangeListener() {
        }

        @Subscribe
        public void onOrientationChanged(GlobalChangeEvent.OrientationChanged changed) {
            //CHECKSTYLE:OFF
            if (!CustomConfigurationUtil.isSupportRotation()) {
                return;
            }

            if (changed == null || changed.orientationChanged == -1) {
                return;
            }
            //CHECKSTYLE:ON
            setOrientation(changed.orientationChanged, true);
        }
    }
}
