/*
 * Intro page shown before face registration, offering to start the beauty mode or to skip it. The
 * start button records state 1 and switches the mode on. It then asks the commander to move to the
 * front camera or, when the front camera is already in use, to open face registration. The shut
 * button and the back key share onBackPressed, which records state 1, sends "None" and switches
 * the mode off without showing the base dialog. resume sets the shut row's visibility from the
 * value given to setParam, so setParam must come before resume to take effect.
 */
package com.huawei.camera2.function.meiwo.beautyme;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.function.meiwo.IMeiwoContext;
import com.huawei.camera2.ui.element.RotateRelativeLayout;
import com.huawei.camera2.utils.Util;

public class MeiwoTipsView extends AbstractMeiwoView {

    private View mLayout;
    private View mShutBeautyButton;
    private View mStartBeautyButton;
    private String mParam;

    public MeiwoTipsView(IMeiwoContext context) {
        super(context);
        // The layout is inflated once here with no parent, and getView returns this same instance.
        LayoutInflater inflater = (LayoutInflater) context.getContext().getSystemService("layout_inflater");
        this.mLayout = inflater.inflate(R.layout.beauty_me_tip_page, null);
        this.mShutBeautyButton = mLayout.findViewById(R.id.beauty_me_shut_beauty);
        this.mStartBeautyButton = mLayout.findViewById(R.id.beauty_me_start_beauty);
        TextView textView = (TextView) mLayout.findViewById(R.id.beauty_me_capture_mode_title);
        TextView standView = (TextView) mLayout.findViewById(R.id.perfect_self);
        TextView perfection= (TextView) mLayout.findViewById(R.id.standard_beauty);
        Util.setLKTypeFace(context.getContext(), textView,standView,perfection);
        initializeButtonAction();
    }

    private void closeMeiwo() {
        mMeiwoContext.getSwitchParameter().set("off");
    }

    private void confirmBeautyMeTips() {
        mMeiwoContext.getStateParameter().setBeautyMeState(1);
    }

    private void initializeButtonAction() {
        mShutBeautyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mStartBeautyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmBeautyMeTips();
                openMeiwo();
                // Switch2Front goes out only from a rear camera; on the front camera registration
                // is requested directly with RegisterFace.
                if (!mMeiwoContext.isFrontCamera()) {
                    mMeiwoContext.getCommander().sendCommand("Switch2Front");
                } else {
                    mMeiwoContext.getCommander().sendCommand("RegisterFace");
                }
            }
        });
    }

    private void initializeButtonLayout() {
        // Visibility 0 is View.VISIBLE, so the shut row appears only when setParam was given a
        // non-null value.
        this.mLayout.findViewById(R.id.beauty_me_shut_layout).setVisibility(this.mParam != null ? 0: View.GONE);
    }

    private void openMeiwo() {
        mMeiwoContext.getSwitchParameter().set("on");
    }

    @Override
    public View getView() {
        return this.mLayout;
    }

    @Override
    public boolean hasPreview() {
        return false;
    }

    public void hide() {
        if (this.mLayout != null) {
            this.mLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isHideOnPause() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // This replaces the base dialog flow: the state and the switch change at once, and the
        // press is always consumed.
        confirmBeautyMeTips();
        positiveBackPressed();
        closeMeiwo();
        return true;
    }

    @Override
    public void pause() {
        hide();
    }

    @Override
    public void resume() {
        initializeButtonLayout();
        show();
    }

    public void setOrientation(int orientation, boolean animation) {
        this.orientation = orientation;
        // Orientations whose remainder by 360 is 180, such as 180 or 540, are stored but leave the
        // layout's rotation unchanged.
        if (this.orientation % 360 == 180) {
            return;
        }
        RotateRelativeLayout relativeLayout = (RotateRelativeLayout) this.mLayout.findViewById(R.id.beauty_me_tip_page_rotate);
        if (relativeLayout != null) {
            relativeLayout.setOrientation(orientation, animation);
        }
    }

    public void setParam(String param) {
        this.mParam = param;
    }

    public void show() {
        if (this.mLayout != null) {            this.mLayout.setVisibility(View.VISIBLE);
        }
    }
}
