/*
 * Base for the card UI states: keeps the state changer and takes the activity from it at
 * construction. Its default onModeChange and showThumb only log the class name, so states that do
 * not override them ignore these events.
 */
package com.huawei.cardreader.state;

import android.app.Activity;
import android.hardware.Camera.Size;

import com.huawei.camera2.utils.Log;

public abstract class CardUIState implements ICardUIState {
    protected Activity mActivity;
    protected ICardStateChanger mStateChanger;

    public CardUIState(ICardStateChanger changer) {
        this.mStateChanger = changer;
        this.mActivity = this.mStateChanger.getActivity();
    }

    protected String getClassName() {
        return getClass().getSimpleName();
    }

    public void onModeChange(String mode) {
        Log.i("CardUIState", "call onModeChange in wrong state : " + getClassName() + " mode : " + mode);
    }

    public void showThumb(Activity activity, String path, byte[] data, Size size) {
        Log.i("CardUIState", "call showThumb in wrong state : " + getClassName());
    }
}
