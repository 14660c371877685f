/*
 * Full-screen help panel for light painting, inflated from a layout, with typefaces applied to its
 * texts and OK button. Pressing OK stores a read flag when the checkbox is ticked, hides the
 * full-screen view through the UI controller, unticks the box and reports a confirm action. isRead
 * reads the flag back from preferences with the same scope, key and camera entry type as the
 * write.
 */
package com.huawei.camera2.mode.lightpainting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.ui.element.OrientationLinearLayout;
import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2.utils.Util;

public class LightPaintingHelpComponent extends RelativeLayout {

    private Button mOKBtn;

    private CheckBox mChecker;

    private final SharedPreferences preferences;

    private final int cameraEntryType;

    private int orientation;

    public LightPaintingHelpComponent(Context context, final UIController uiController, final SharedPreferences preferences, final int cameraEntryType, final UserActionService.Callback userActionCallback) {
        super(context);
        this.preferences = preferences;
        this.cameraEntryType = cameraEntryType;
        LayoutInflater.from(context).inflate(R.layout.light_painting_help_layout, this);
        mChecker = (CheckBox) findViewById(R.id.light_painting_help_checkbox);
        mOKBtn = (Button) findViewById(R.id.light_painting_help_btn_ok);

        Util.setLKTypeFace(context, (TextView)findViewById(R.id.light_painting_help_tip),
                        (TextView)findViewById(R.id.light_painting_help_des),
                        (TextView)findViewById(R.id.light_painting_help_no_flash),
                        (TextView)findViewById(R.id.light_painting_help_flash),
                        (TextView)findViewById(R.id.light_painting_help_ask));
        Typeface face = Util.getLKTypeFace(context);
        // The button keeps its default typeface when none is returned.
        if (null != face) {
            mOKBtn.setTypeface(face);
        }

        mOKBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unticked box hides the panel without saving anything, so isRead stays false.
                if (mChecker != null && mChecker.isChecked()) {
                    LightPaintingHelpComponent.this.hasRead();
                }
                uiController.hideFullScreenView();
                if(mChecker != null) {
                    // Unticked so the box starts clear the next time the panel shows.
                    mChecker.setChecked(false);
                }
                userActionCallback.onAction(UserActionService.UserAction.ACTION_LIGHTING_PAINTING_HELP_DIALOG, UserActionService.DialogAction.CONFIRM);

            }
        });
    }

    private void hasRead() {
        // Stores the string "true"; isRead has to pass the same scope, key, 2 and entry type to
        // find it.
        PreferencesUtil.writeString(this.preferences, "persist_forever", "light_painting_help_read", 2, this.cameraEntryType, "true");
    }

    public boolean isRead() {
        String result = PreferencesUtil.readString(this.preferences, "persist_forever", "light_painting_help_read", 2, this.cameraEntryType, "false");
        // A missing entry reads as "false", and any stored value other than "true" counts as
        // unread.
        return "true".equals(result);
    }

    public void setOrientation(int degree, boolean isUpdate) {
        this.orientation = degree;
        // At 180 degrees the angle is stored but the layout keeps its current rotation.
        if (this.orientation == 180) {
            return;
        }
        OrientationLinearLayout rootView = (OrientationLinearLayout) findViewById(R.id.light_painting_help_layout);
        // The rotation is applied only when the inflated layout contains the root view id.
        if (rootView != null) {
            rootView.setOrientation(this.orientation, isUpdate);
        }
    }
}
