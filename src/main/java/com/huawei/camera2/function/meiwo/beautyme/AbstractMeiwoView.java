/*
 * Base for the full-screen beauty pages. It supplies defaults for the FullScreenView contract and
 * turns a back press into a confirmation dialog. onBackPressed builds that dialog from
 * getMessageResId and getPositiveButtonResId, which subclasses may override. The dialog's buttons
 * reach positiveBackPressed and negativeBackPressed through two fixed Runnables. The shared
 * IMeiwoContext gives access to the Android context and to the command sender.
 */
package com.huawei.camera2.function.meiwo.beautyme;

import android.app.AlertDialog;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.function.meiwo.IMeiwoContext;
import com.huawei.camera2.ui.element.DialogRotate;
import com.huawei.camera2.utils.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMeiwoView implements FullScreenView {

    protected IMeiwoContext mMeiwoContext;
    protected int orientation;
    private AlertDialog mDialog;
    protected DialogRotate mDialogRotate;
    /**
     * The Runnable calls back through the overridable method when the button is clicked, so
     * subclasses can change the positive action without touching the dialog setup.
     */
    private Runnable mPositiveRunnable = new Runnable() {
        @Override
        public void run() {
            positiveBackPressed();
        }
    };
    private Runnable mNegativeRunnable = new Runnable() {
        @Override
        public void run() {
            negativeBackPressed();
        }
    };


    protected AbstractMeiwoView(IMeiwoContext context) {
        this.mMeiwoContext = context;
        this.mDialogRotate = new DialogRotate();
    }

    @Override
    public boolean canAcceptEvent() {
        return false;
    }

    public int getMessageResId() {
        return R.string.beauty_me_dialog_message_1;
    }

    public int getPositiveButtonResId() {
        return 0;
    }

    @Override
    public boolean isNeedDisableFlash() {
        return false;
    }

    public void negativeBackPressed() {
    }

    @Override
    public List<FullScreenView.MainUiAears> needHideAreas() {
        // A fresh list is built on each call, and it holds only MAIN_UI_AEARS.
        List<MainUiAears> allHide = new ArrayList<MainUiAears>();
        allHide.add(FullScreenView.MainUiAears.MAIN_UI_AEARS);
        return allHide;
    }

    @Override
    public boolean onBackPressed() {
        mDialog = DialogUtil.initializeDialog(mMeiwoContext.getContext(), getPositiveButtonResId(),
                0, 0, getMessageResId(), mPositiveRunnable, mNegativeRunnable);
        // The dialog is handed to DialogRotate before it is shown. Its rotation is set from the
        // current screen orientation once it is on screen, and returning true marks the back press
        // as consumed.
        mDialogRotate.setDialog(mDialog);
        mDialog.show();
        mDialogRotate.setOrientation(mDialogRotate.getScreenOrientation(), true);
        return true;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    public void pause() {
    }

    public void positiveBackPressed() {
        // The default positive action sends the "None" command through the context's commander.
        mMeiwoContext.getCommander().sendCommand("None");
    }

    public void resume() {
    }
}
