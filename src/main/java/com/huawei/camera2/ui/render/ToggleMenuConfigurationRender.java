/*
 * Renders an on/off option configuration as a ToggleButtonMenuItem in the settings menu. render
 * reuses or creates the item, registering this renderer as a listener on creation. It then syncs
 * title, icon, checked, enabled and visible state. Finally it installs a listener that writes "on"
 * or "off" back to the configuration. changed syncs the same state again later. Only a selected
 * value of "on" counts as checked.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.huawei.camera2.api.internal.OptionConfigurationImpl;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.ToggleButtonMenuItem;
import com.huawei.camera2.utils.Log;

/**
 * render a MenuConfiguration to ToggleButtonMenuItem.
 */
public class ToggleMenuConfigurationRender implements MenuConfigurationRender, MenuConfiguration.MenuConfigurationChangeListener {
    private static final String TAG = ToggleMenuConfigurationRender.class.getSimpleName();
    protected ToggleButtonMenuItem switchMenuItem;

    protected OptionConfigurationImpl item;

    /**
     * Writes back only while the configuration is enabled; toggling a disabled item changes the
     * switch but not the value.
     */
    protected static class OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        private OptionConfigurationImpl item;

        public OnCheckedChangeListener(OptionConfigurationImpl item) {
            this.item = item;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!item.isEnabled()) {
                return;
            }
            item.changeValue(isChecked ? "on" : "off");
        }
    }

    /**
     * Changed menu, set state.
     *
     * @param item menu item
     */
    @Override
    public void changed(MenuConfiguration item) {
        // Enabled and checked state are read from the configuration stored by the latest render,
        // while visibility comes from the argument.
        if (switchMenuItem != null) {
            switchMenuItem.setEnable(this.item.isEnabled(), this.item.isGray());
            switchMenuItem.setChecked(isSelected(this.item));
            switchMenuItem.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public UiElement render(Context context, OptionConfiguration item) {
        Log.i(TAG, "Enter render.");
        this.item = (OptionConfigurationImpl) item;
        if (this.item != null) {
            initToggleButtonMenuItem(context);
            if (this.switchMenuItem != null) {
                switchMenuItem.setTitle(this.item.getTitle());
                switchMenuItem.setIcon(item.getIcon());
                switchMenuItem.setDividerVisibility(true);

                // The listener is detached so that the setChecked below, which syncs the switch to
                // the model, does not call changeValue. It is attached again afterwards.
                this.switchMenuItem.setOnCheckedChangeListener(null);
                // A mismatch is only logged; the setChecked below brings the switch back in line
                // with the configuration.
                if (this.switchMenuItem.isChecked() != isSelected(this.item)) {
                    Log.e(TAG, "Unexpected toggling of switchMenuItem!");
                }

                this.switchMenuItem.setChecked(isSelected(this.item));
                switchMenuItem.setEnable(this.item.isEnabled(), this.item.isGray());
                this.switchMenuItem.setOnCheckedChangeListener(new OnCheckedChangeListener(this.item));

                switchMenuItem.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
                UiElementImpl uiElement = new UiElementImpl(this.item.getRank(), Location.SETTINGS_MENU, switchMenuItem,
                        null, null);
                this.item.setUiElement(uiElement);
                return uiElement;
            }
        }
        // null is returned when the configuration is null.
        return null;
    }

    /**
     * Initialize menu item.
     *
     * @see com.huawei.camera2.ui.menu.item.ToggleButtonMenuItem
     */
    protected void initToggleButtonMenuItem(Context context) {
        // The existing view is reused; the listener is registered only when the item is first
        // created, so each configuration gets one registration.
        if (item != null) {
            if (item.getView() != null) {
                switchMenuItem = (ToggleButtonMenuItem) item.getView();
            } else {
                switchMenuItem = new ToggleButtonMenuItem(context);
                item.setView(switchMenuItem);
                item.addConfigurationChangeListener(this);
            }
        }
    }

    protected boolean isSelected(OptionConfigurationImpl optionConfigurationImpl) {
        // Any other value, including null, counts as unchecked; a null selected option throws.
        return "on".equals(optionConfigurationImpl.getSelectedOption().getValue());
    }

}
