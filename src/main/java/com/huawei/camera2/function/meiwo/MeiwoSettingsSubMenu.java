/*
 * Settings submenu view for the Meiwo feature: a toggle that turns it on or off, plus a control
 * area with a register-face action and a parameter action. init must run before update or any
 * click, because the listeners read the context, switch parameter, state parameter and commander
 * that init stores. onFinishInflate binds the child views. update then syncs the toggle, the
 * control area's visibility, and the text colour and labels from the stored switch value and the
 * beauty-me state. Turning the toggle on before a face is registered sends a tips command and
 * reverts the toggle; otherwise the new value is stored and a configuration listener is told.
 */
package com.huawei.camera2.function.meiwo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.ui.menu.item.ToggleButtonMenuItem;
import com.huawei.camera2.utils.Log;

public class MeiwoSettingsSubMenu extends LinearLayout {
    private View mControlView;
    private TextView mSetSFBParameterView;
    private MeiwoSwitchParameter mSwitchParam;
    // Beauty-me state settings.
    private BeautyMeStateParameter mStateParam;
    private BeautyMeCommand mCommander;
    // Beauty-me enable settings.
    private ToggleButtonMenuItem mToggleItem;
    private IMeiwoContext mMeiwoContext;
    private TextView mRegisterFaceView;
    private MenuConfigurationService menuConfigurationService;
    private UserActionService.Callback userActionCallback;
    /**
     * When the camera is not the front one, this only asks to switch to front and returns, so
     * registration starts only on a tap made while on the front camera.
     */
    private OnClickListener mRegisterFaceListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!mMeiwoContext.isFrontCamera()) {
                mMeiwoContext.getCommander().sendCommand("Switch2Front");
                return;
            }
            mMeiwoContext.getCommander().sendCommand("RegisterFace");
            // Reports the edit-user-info action through the callback supplied to init.
            userActionCallback.onAction(UserActionService.UserAction.ACTION_MEIWO_EDIT_USER_INFO, null);
        };
    };
    private OnClickListener mSetSFBParameterListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // States below 2 are the ones hasNotRegisterFace treats as having no registered face,
            // so the button does nothing then; update dims its text for the same states.
            if (mStateParam.getBeautyMeState() < 2) {
                return;
            }
            mCommander.sendCommand("SetMeiwoParameter");
        };
    };
    private OnCheckedChangeListener mEnableOnCheckedChangeListener = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.i("MeiwoExtension", "isChecked:" + isChecked);
            // Example: with beauty-me supported, state 0 and a current command other than
            // RegisterFace, the tips page opens. With state 2, hasShowTips is true and the else
            // branch runs. When beauty-me is unsupported, hasNotRegisterFace is false, so the else
            // branch always runs.
            if (isChecked && (!hasShowTips() && hasNotRegisterFace()) && !isRegisteringFace()) {
                gotoMeiWoTipsPage();
                // The listener is detached while unchecking so that setChecked(false) does not
                // re-enter this method and take the else branch with false, which would persist
                // "off".
                mToggleItem.setOnCheckedChangeListener(null);
                mToggleItem.setChecked(false);
                mToggleItem.setOnCheckedChangeListener(mEnableOnCheckedChangeListener);
            } else {
                if (mControlView != null) {
                    // INVISIBLE rather than GONE keeps the control area's layout space reserved.
                    mControlView .setVisibility(isChecked ? View.VISIBLE: View.INVISIBLE);
                }

                // set ignores a value equal to the current one, so toggling to the same state
                // writes and notifies nothing.
                mSwitchParam.set(isChecked ? "on": "off");
                // The configuration listener is only told when the service object also implements
                // that interface.
                if(menuConfigurationService instanceof MenuConfigurationService.MenuConfigurationListener) {
                    ((MenuConfigurationService.MenuConfigurationListener)menuConfigurationService).onConfigurationChanged(1,
                            "meiwo_extension", isChecked ? "on" : "off");
                }
            }
        }
    };

    private void gotoMeiWoTipsPage() {
        mCommander.sendCommand("MeiwoTips");
    }

    /**
     * Check whether Meiwo tips page has been checked.
     *
     * @return true if Meiwo tips page has been checked
     */
    private boolean hasShowTips() {
        // Returns false when beauty-me is unsupported.
        if (!BeautyMeImpl.instance().isBeautyMeSupported()) {
            return false;
        }
        int state = mStateParam.getBeautyMeState();
        return state > 1;
    }

    private boolean isRegisteringFace() {
        // Compares the commander's current command with the register command, so turning the
        // toggle on while registration is in progress skips the tips page.
        return "RegisterFace".equals(mCommander.getCommand());
    }

    /**
     * Check whether face has been registered.
     *
     * @return true if REGISTERED face has not existed
     */
    protected boolean hasNotRegisterFace() {
        // Returns false when beauty-me is unsupported, which keeps the tips path in the toggle
        // listener from ever triggering.
        if (!BeautyMeImpl.instance().isBeautyMeSupported()) {
            return false;
        }
        int state = mStateParam.getBeautyMeState();
        return state < 2;
    }

    public MeiwoSettingsSubMenu(Context context) {
        super(context);
    }

    public MeiwoSettingsSubMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeiwoSettingsSubMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MeiwoSettingsSubMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only stores references; no views are touched, so this may run before or after inflation.
     */
    public void init(IMeiwoContext meiwoContext, MenuConfigurationService object,
                     UserActionService.Callback callback) {
        mMeiwoContext = meiwoContext;
        mSwitchParam = mMeiwoContext.getSwitchParameter();
        mStateParam = meiwoContext.getStateParameter();
        mCommander = mMeiwoContext.getCommander();
        menuConfigurationService = object;
        userActionCallback = callback;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // update returns early unless all four of these views were found.
        mControlView = findViewById(R.id.menu_meiwo_settings_control_layout);
        mRegisterFaceView = (TextView) findViewById(R.id.menu_meiwo_settings_control_register_face);
        mSetSFBParameterView = (TextView) findViewById(R.id.menu_meiwo_settings_control_set_sfbparameter);
        mToggleItem = (ToggleButtonMenuItem) findViewById(R.id.beauty_me_switch);
        mToggleItem.setIcon(null);
        mToggleItem.setTitle(getContext().getString(R.string.ActionBar_Beauty_Meiwo_Title));
    }

    public void update() {
        if ((mToggleItem==null)|| (mControlView==null) || (mSetSFBParameterView==null)|| mRegisterFaceView==null) {
            return;
        }

        // The listener is detached during this sync so that the programmatic setChecked does not
        // run the tips or persist logic.
        mToggleItem.setOnCheckedChangeListener(null);
        mToggleItem.setChecked("on".equals(mSwitchParam.get()));
        mToggleItem.setOnCheckedChangeListener(mEnableOnCheckedChangeListener);
        mControlView.setVisibility(mToggleItem.isChecked() ? View.VISIBLE : View.INVISIBLE);
        int state = mStateParam.getBeautyMeState();
        // Alpha 85 of 255 shows white text at about one third opacity while no face is registered
        // (state below 2); otherwise it is fully opaque.
        mSetSFBParameterView.setTextColor(Color.argb(state < 2 ? 85 : 255,255,255,255));
        mRegisterFaceView.setOnClickListener(mRegisterFaceListener);
        // The same string is set as the content description, so accessibility reads the register
        // or edit label that matches the state.
        int stringId = state < 2 ? R.string.ActionBar_Beauty_Meiwo_register_face : R.string.ActionBar_Beauty_Meiwo_edit_register_face;
        mRegisterFaceView.setText(stringId);
        mRegisterFaceView.setContentDescription(mRegisterFaceView.getResources().getString(stringId));
        mSetSFBParameterView.setOnClickListener(mSetSFBParameterListener);
    }
}
