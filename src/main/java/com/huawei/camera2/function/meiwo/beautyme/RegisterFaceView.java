/*
 * Full-screen page hosting RegisterFaceComponent. It inflates the component, gives it the context,
 * and forwards show, hide, pause and resume to it. Unlike the tips page it accepts events. A back
 * press goes through the base dialog, which here uses its own positive button text.
 */
package com.huawei.camera2.function.meiwo.beautyme;

import android.view.LayoutInflater;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.function.meiwo.IMeiwoContext;

public class RegisterFaceView extends AbstractMeiwoView {

    private RegisterFaceComponent mRegisterFaceComponent;

    public RegisterFaceView(IMeiwoContext context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getContext().getSystemService("layout_inflater");
        this.mRegisterFaceComponent = (RegisterFaceComponent) inflater.inflate(R.layout.beauty_me_register_face_page, null);
        // setContext creates the component's RegisterFaceService, which the component's pause and
        // resume need.
        this.mRegisterFaceComponent.setContext(context);
    }

    @Override
    public boolean canAcceptEvent() {
        return true;
    }

    @Override
    public int getPositiveButtonResId() {
        return R.string.beauty_me_dialog_message_1_ok;
    }

    public View getView() {
        return this.mRegisterFaceComponent;
    }

    @Override
    public boolean hasPreview() {
        return false;
    }

    public void hide() {
        if (this.mRegisterFaceComponent != null) {
            this.mRegisterFaceComponent.onHide();
        }
    }

    public boolean isHideOnPause() {
        return false;
    }

    @Override
    public void onVisibilityChanged(int visibility) {
    }

    public void pause() {
        // The page is hidden before the component pauses. On resume it is shown first, so it is
        // visible when the first tip loads.
        hide();
        if (this.mRegisterFaceComponent != null) {
            this.mRegisterFaceComponent.pause();
        }
    }

    public void resume() {
        show();
        if (this.mRegisterFaceComponent != null) {
            this.mRegisterFaceComponent.resume();
        }
    }

    public void setOrientation(int orientation, boolean animation) {
        this.orientation = orientation;
        if (this.mDialogRotate != null) {
            // Orientation changes rotate only the back-press dialog; the component layout is not
            // rotated here.
            this.mDialogRotate.setOrientation(orientation, animation);
        }
    }

    public void show() {
        if (this.mRegisterFaceComponent != null) {
            this.mRegisterFaceComponent.onShow();
        }
    }
}
