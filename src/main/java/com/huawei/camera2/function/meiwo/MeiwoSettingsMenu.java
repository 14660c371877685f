/*
 * Builds the meiwo settings entry: a single-line item showing on or off, plus a sub-menu inflated
 * from a layout and set up with the host context, services and user-action callback.
 * provideUiElements rebuilds both on each call and wraps them in one settings-menu element.
 * refresh updates the text of the latest item and sub-menu.
 */
package com.huawei.camera2.function.meiwo;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.SingleLineMenuItem;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.PluginContext;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.ArrayList;
import java.util.List;

public class MeiwoSettingsMenu {
    private boolean isSecureCamera;
    private Context mContext;
    private SingleLineMenuItem mMainMenu;
    private IMeiwoContext mMeiwoContext;
    private PluginContext mPluginContext;

    private List<UiElement> mSettingsMenu;

    private MeiwoSettingsSubMenu mSubMenu;
    private MeiwoSwitchParameter mSwitchParam;

    private final MenuConfigurationService menuConfigurationService;
    private final UserActionService.Callback userActionCallback;

    public MeiwoSettingsMenu(CameraEnvironment cameraEnvironment, IMeiwoContext context,
                             MenuConfigurationService menuConfigurationService,
                             UserActionService.Callback userActionCallback, boolean isSecureCamera) {
        mMeiwoContext = context;
        mContext = cameraEnvironment.get(Context.class);
        mPluginContext = mMeiwoContext.getPluginContext();
        mSwitchParam = mMeiwoContext.getSwitchParameter();
        this.menuConfigurationService = menuConfigurationService;
        this.userActionCallback = userActionCallback;
        this.isSecureCamera = isSecureCamera;
    }

    /**
     * Shows the on label only when the switch value is exactly "on"; any other value, including
     * null, reads as off.
     */
    private String getCurrentValue() {
        return getString(isChecked(mSwitchParam.get()) ? R.string.menu_on : R.string.menu_off);
    }

    private String getString(int i) {
        return mPluginContext.getString(i);
    }

    private void initMainMenu() {
        mMainMenu = new SingleLineMenuItem(mContext); // Create MenuItem with the environment context
        mMainMenu.setIcon(mPluginContext.getDrawable(R.drawable.ic_camera_setting_beauty_me)); // get the setting icon
        mMainMenu.setTitle(getString(R.string.ActionBar_Beauty_Meiwo_Title)); // set the setting title

        // The arrow is built with the plugin context and rotated 180 degrees in right-to-left
        // layouts.
        ImageView indicator = new ImageView(mPluginContext);
        if (UIUtil.isLayoutDirectionRTL(mPluginContext)) {
            indicator.setRotation(180);
        }
        indicator.setImageDrawable(mPluginContext.getDrawable(R.drawable.ic_arrow));
        mMainMenu.setIndicator(indicator);

        // in secure camera the menu item is disabled and grayed out
        if (isSecureCamera) {
            mMainMenu.setRemark(mPluginContext.getString(R.string.secure_camera_meiwo_disabled_info));
            mMainMenu.setEnabled(false);
            mMainMenu.setGray(true);
        }
    }

    private boolean isChecked(String str) {
        return "on".equals(str);
    }

    /**
     * Both update methods do nothing until provideUiElements has created the views, so refresh may
     * be called earlier.
     */
    private void updateMainMenu() {
        if (mMainMenu != null) {
            mMainMenu.setCurrentValue(getCurrentValue());
        }
    }

    private void updateSubMenu() {
        if (mSubMenu != null) {
            mSubMenu.update();
        }
    }

    public List<UiElement> provideUiElements() {
        // Each call creates a new list, item and sub-menu and replaces the old references, so
        // refresh affects only the latest elements.
        mSettingsMenu = new ArrayList();
        initMainMenu();

        // Inflated with the main item as parent for layout parameters but not attached to it; the
        // layout root must be a MeiwoSettingsSubMenu for the cast to work.
        mSubMenu = (MeiwoSettingsSubMenu) LayoutInflater.from(mContext).inflate(R.layout.beauty_me_menu_layout, mMainMenu, false);
        mSubMenu.init(mMeiwoContext, menuConfigurationService, userActionCallback);
        TextView mMenuTitle = (TextView) mSubMenu.findViewById(R.id.menu_voice_capture_title);
        // The title typeface changes only when CustomConfigurationUtil.isDMSupported() holds.
        if (CustomConfigurationUtil.isDMSupported()) {
            Util.setLKTypeFace(mContext, mMenuTitle);
        }
        // Values are filled in after the sub-menu is set up, so the first display already shows
        // the current setting.
        updateMainMenu();
        updateSubMenu();
        // Placed in the settings menu at the MEIWO ordinal rank, pairing the single-line item with
        // the sub-menu view.
        UiElementImpl FilterMenu = new UiElementImpl(UiRankConstant.SettingsMenu.MEIWO.ordinal(),
                Location.SETTINGS_MENU,
                mMainMenu,
                null,
                mSubMenu);
        mSettingsMenu.add(FilterMenu);
        return mSettingsMenu;
    }

    public void refresh() {
        updateMainMenu();
        updateSubMenu();
    }
}
