/*
 * Builds the voice capture entry in the settings menu and its sub-page, and keeps the on/off
 * switch and the detail mode list in step with the values stored in the parameters. The
 * constructor loads stored values in initData before initView builds the views, because the main
 * item's label is taken from the loaded switch state. A user change updates the fields and views
 * at once and then posts the parameter write to a handler on the looper from HandlerThreadUtil.
 * attach re-reads the mode and refreshes both views, and onCameraIdChanged re-reads the switch
 * value.
 */
package com.huawei.camera2.function.voicecapture.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.function.voicecapture.parameter.VoiceCaptureModeParameter;
import com.huawei.camera2.function.voicecapture.parameter.VoiceCaptureParameter;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.SingleLineMenuItem;
import com.huawei.camera2.ui.menu.list.RadioListMenu;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings menu of voice capture.
 */
public class VoiceCaptureMenu implements VoiceCaptureParameter.OnCameraIdChanged {

    private VoiceCaptureParameter mParam;
    private SingleLineMenuItem mMainMenu;
    private LinearLayout mSubMenu;
    private RadioListMenu mExtendedSubMenu;
    private UiElement mVoiceCaptureMenu;
    private UiElement mVoiceCaptureShutterButton;
    private VoiceCaptureSwitch mVoiceCaptureSwitchButton;
    private VoiceCaptureModeParameter mModeParam;
    private List<UiElement> mUIElements;
    /**
     * Switch state as "on" or "off"; isChecked treats any other value, null included, as off.
     */
    private String mVoiceCaptureSwitch;
    /**
     * Mode value of the selected detail option; getCaptureModeIndex maps it back to a list
     * position.
     */
    private String mVoiceCaptureSwitchDetail;
    private ShutterButton mShutterButtonView;
    private Context mContext;
    private PluginContext mPluginContext;
    /**
     * Handler on the looper from HandlerThreadUtil; every parameter write from a user action is
     * posted here.
     */
    private Handler mHandler;
    private CompoundButton.OnCheckedChangeListener mVoiceCaptureSwitchButtonCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            // The button ignores clicks until the posted write below has run, so a second toggle
            // cannot queue another write first.
            buttonView.setClickable(false);
            mVoiceCaptureSwitch = isChecked ? "on" : "off";
            // The mode list shows only when there is more than one supported value and the switch
            // is on; with a single supported value it stays hidden even when on.
            setVisibility(mExtendedSubMenu, mModeParam.getSupportedValues().size() > 1 && isChecked);
            mMainMenu.setCurrentValue(getCurrentValue());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mParam.writeValue(mVoiceCaptureSwitch);
                    // Turning the switch off also sets the start failure toast flag to "true".
                    if ("off".equals(mVoiceCaptureSwitch)) {
                        mParam.writeShowStartFailureToastValue("true");
                    }
                    buttonView.setClickable(true);
                }
            });

        }
    };

    /**
     * constructor of VoiceCaptureMenu
     */
    public VoiceCaptureMenu(
            CameraEnvironment environment, VoiceCaptureParameter parameter,
            VoiceCaptureModeParameter modeParameter,
            ShutterButton shutterButton, PluginContext pluginContext,
            MenuConfigurationService service, TipsPlatformService tipsService) {
        // Also used to inflate the sub-page and, in the list click handler, cast to Activity to go
        // back.
        mContext = environment.get(Context.class);

        mPluginContext = pluginContext;
        mParam = parameter;
        mModeParam = modeParameter;
        // Registers this menu so the parameter calls onCameraIdChanged.
        mParam.setCameraIdChangedListener(this);
        mHandler = new Handler(HandlerThreadUtil.getLooper());
        mShutterButtonView = shutterButton;
        // Must run before initView, since initMenu reads mVoiceCaptureSwitch for the main item's
        // value text.
        initData();
        initView();
    }

    /**
     * Scans getSupportMode in order and returns the index whose mode value equals modeValue; e.g.
     * a value that matches the second supported mode gives 1.
     */
    private int getCaptureModeIndex(String modeValue) {
        for (int i = 0; i < mModeParam.getSupportMode().size(); i++) {
            if (VoiceCaptureModeParameter.getModeValue(mPluginContext, mModeParam.getSupportMode().get(i))
                    .equals(modeValue)) {
                return i;
            }
        }
        // No match, null included, selects the first item.
        return 0;
    }

    private String getCurrentValue() {
        return getString(isChecked(mVoiceCaptureSwitch) ? R.string.menu_on : R.string.menu_off);
    }

    private String getString(int resourceId) {
        return mPluginContext.getString(resourceId);
    }

    private void initData() {
        mVoiceCaptureSwitch = mParam.readValue();

        // With several modes the saved mode is read, passing the RECOGNITION mode value. With one
        // mode its only supported value is used and written back; getSupportedValues must then
        // hold at least one value.
        if (mModeParam.getSupportMode().size() > 1) {
            mVoiceCaptureSwitchDetail = mParam.readModeValue(VoiceCaptureModeParameter.getModeValue(mPluginContext,
                    VoiceCaptureModeParameter.VoiceCaptureMode.RECOGNITION));
        } else {
            mVoiceCaptureSwitchDetail = mModeParam.getSupportedValues().get(0);
            mParam.writeModeValue(mVoiceCaptureSwitchDetail);
        }
    }

    private void initExtendSubView() {

        mExtendedSubMenu = (RadioListMenu) mSubMenu.findViewById(R.id.menu_voice_capture_list_view);

        // The click handler uses each position as an index into getSupportMode, so the items added
        // here must keep that list's order.
        if (mModeParam.getSupportMode().contains(VoiceCaptureModeParameter.VoiceCaptureMode.RECOGNITION)) {
            // The recognition label has one wording for simplified Chinese and another for all
            // other languages.
            if (Util.isSimplifiedChinese()) {
                mExtendedSubMenu.addItem(getString(R.string.voice_capture_by_recognition_with_cheese), false);
            } else {
                mExtendedSubMenu.addItem(getString(R.string.voice_capture_by_recognition_only_cheese), false);
            }
        }
        mExtendedSubMenu.addItem(getString(R.string.ListViewFirstLine_AudioControl_VoiceDecibelLevel), false);

        mExtendedSubMenu.setOnItemClickListener(new RadioListMenu.OnItemClickListener() {
            @Override
            public boolean onClicked(int position, String title) {
                // Checks the row, stores its mode value, posts the write, then goes back to close
                // the sub-page; returning true reports the click as handled.
                mExtendedSubMenu.checkItem(position);

                mVoiceCaptureSwitchDetail = VoiceCaptureModeParameter.getModeValue(mPluginContext,
                        mModeParam.getSupportMode().get(position));
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mParam.writeModeValue(mVoiceCaptureSwitchDetail);
                    }
                });

                ((Activity) mContext).onBackPressed();
                return true;
            }
        });
    }

    private void initMenu() {
        mMainMenu = new SingleLineMenuItem(mContext);
        mMainMenu.setIcon(mPluginContext.getDrawable(R.drawable.ic_camera_setting_voicecapture));
        mMainMenu.setTitle(getString(R.string.ActionBar_AudioControlSettings_Title));
        ImageView indicator = new ImageView(mPluginContext);
        // In right-to-left layouts the arrow is turned 180 degrees so it points the other way.
        if (UIUtil.isLayoutDirectionRTL(mPluginContext)) {
            indicator.setRotation(180.0f);
        }
        indicator.setImageDrawable(mPluginContext.getDrawable(R.drawable.ic_arrow));
        mMainMenu.setIndicator(indicator);
        mMainMenu.setCurrentValue(getCurrentValue());
    }

    private void initSubMenu() {
        // mMainMenu supplies layout params only; the layout is not attached to it, since the
        // sub-page is handed over separately in the UiElementImpl.
        mSubMenu = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.voice_capture_menu_layout, mMainMenu, false);
        mVoiceCaptureSwitchButton = (VoiceCaptureSwitch) mSubMenu.findViewById(R.id.voice_capture_enable_switch);
        mVoiceCaptureSwitchButton.setTitle(getString(R.string.ActionBar_AudioControlSettings_Title));

        TextView title = (TextView) mSubMenu.findViewById(R.id.menu_voice_capture_title);
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(mContext, title);
        }
        mVoiceCaptureSwitchButton.setOnCheckedChangeListener(mVoiceCaptureSwitchButtonCheckedChangeListener);
    }


    private void initView() {
        initMenu();
        initSubMenu();
        initExtendSubView();

        // Settings menu element ranked by the VOICE_CAPTURE ordinal, with the main item as its
        // view and the sub-page as its extra view.
        mVoiceCaptureMenu = new UiElementImpl(UiRankConstant.SettingsMenu.VOICE_CAPTURE.ordinal(),
                Location.SETTINGS_MENU,
                mMainMenu,
                null,
                mSubMenu);
        // Shutter button element at rank 1 in the center button area, with no other views.
        mVoiceCaptureShutterButton = new UiElementImpl(1,
                Location.CENTER_BUTTON_AREA,
                mShutterButtonView,
                null,
                null);
    }


    private boolean isChecked(String value) {
        return "on".equals(value);
    }

    private void setVisibility(View view, boolean visible) {
        // GONE also frees the view's space in the layout, unlike INVISIBLE.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private void updateExtendedSubMenu() {
        // Refreshes the list, checks the row for the current mode, and applies the same visibility
        // rule as the switch listener.
        mExtendedSubMenu.showTitle(false);
        mExtendedSubMenu.update();
        mExtendedSubMenu.checkItem(getCaptureModeIndex(mVoiceCaptureSwitchDetail));
        setVisibility(mExtendedSubMenu, mModeParam.getSupportedValues().size() > 1 && isChecked(mVoiceCaptureSwitch));
    }

    private void updateSubMenu() {
        mVoiceCaptureSwitchButton.setChecked(isChecked(mVoiceCaptureSwitch));
    }

    /**
     * interface
     */
    public void attach() {
        // Re-enables a switch that may still be disabled by a toggle, then reloads the mode so
        // both views reflect stored values.
        resetClickable();
        mVoiceCaptureSwitchDetail = mParam.readModeValue(VoiceCaptureModeParameter.getModeValue(mPluginContext,
                VoiceCaptureModeParameter.VoiceCaptureMode.RECOGNITION));
        // The switch is updated first, because updateExtendedSubMenu reads mVoiceCaptureSwitch for
        // the list visibility.
        updateSubMenu();
        updateExtendedSubMenu();
    }

    public void detach() {

    }


    public boolean isVoiceCaptureTurnOn() {
        return isChecked(mVoiceCaptureSwitch);
    }

    @Override
    public void onCameraIdChanged(int newId) {
        // Reloads the switch state from the parameter and applies it to the switch button.
        mVoiceCaptureSwitch = mParam.readValue();
        mVoiceCaptureSwitchButton.setChecked(isChecked(mVoiceCaptureSwitch));
    }

    /**
     * interface
     *
     * @return UIElement
     */
    public List<UiElement> provideUiElements() {
        // Built once on first call; later calls return the same list, holding the menu element
        // then the shutter element.
        if (mUIElements == null) {
            mUIElements = new ArrayList<UiElement>();
            mUIElements.add(mVoiceCaptureMenu);
            mUIElements.add(mVoiceCaptureShutterButton);
        }
        return mUIElements;
    }

    /**
     * Reset voice capture switch button clickable to true.
     */
    public void resetClickable() {
        mVoiceCaptureSwitchButton.setClickable(true);
        mVoiceCaptureSwitchButton.setClickable(true);
    }

}
