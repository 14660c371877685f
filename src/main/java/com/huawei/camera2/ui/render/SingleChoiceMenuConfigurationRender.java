/*
 * Renders an option configuration as a settings row showing the selected option's name, paired
 * with a radio list used as the second-level view. render creates both views on the first call,
 * storing them on the configuration and registering this renderer as a listener. On later calls it
 * reuses them. Each call refreshes the row and installs a click handler that changes the value.
 * changed rebuilds the radio list from the current options and checks the selected one. The views
 * live in fields, so one instance carries the views of its latest render.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.SingleLineMenuItem;
import com.huawei.camera2.ui.menu.list.RadioListMenu;
import com.huawei.camera2.utils.UIUtil;

import java.util.List;

/**
 * render a MenuConfiguration to SingleLineMenuItem.
 */
public class SingleChoiceMenuConfigurationRender implements MenuConfigurationRender, MenuConfiguration.MenuConfigurationChangeListener {
    /**
     * Set by render. changed dereferences it, so render must run before any change notification.
     */
    private SingleLineMenuItem singleLineMenu = null;
    private RadioListMenu secondLevelSettingMenu = null;

    /**
     * update the UI of the singleLineMenu after the model data is changed.
     * @param menuConfiguration the configuration that have changed.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void changed(MenuConfiguration menuConfiguration) {
        // Only option configurations carry the option list this view is built from; anything else
        // is ignored.
        if (!(menuConfiguration instanceof OptionConfiguration)) {
            return;
        }
        OptionConfiguration configuration = (OptionConfiguration) menuConfiguration;
        RadioListMenu secondLevelSettingMenu = (RadioListMenu) configuration.getSecondView();
        singleLineMenu.setCurrentValue(configuration.getSelectedOption().getName());
        // The list is cleared before refilling; without this every change would append a second
        // copy of all options.
        secondLevelSettingMenu.removeItems();
        for (int i = 0; i < configuration.getOptions().size(); i++) {
            OptionConfiguration.Option oValue = configuration.getOptions().get(i);
            secondLevelSettingMenu.addItem(oValue.getName(), oValue.isSelected());
        }
        // This is the position of the selected option in getOptions. It is passed to checkItem
        // after update has run on the rebuilt list.
        int selectItem = configuration.getOptions().indexOf(configuration.getSelectedOption());
        secondLevelSettingMenu.update();
        secondLevelSettingMenu.checkItem(selectItem);
        setSingleLineMenuVisibility(configuration);
    }

    private void setSingleLineMenuVisibility(OptionConfiguration optionConfiguration) {
        if (singleLineMenu == null || optionConfiguration == null) {
            return;
        }
        // A lone option is hidden unless isShowSingleOption is true. For example, one option with
        // isShowSingleOption false gives GONE even when isVisible is true. In every other case
        // visibility follows isVisible.
        int visibility = (optionConfiguration.getOptions().size() == 1 && !optionConfiguration.isShowSingleOption())
                ? View.GONE : (optionConfiguration.isVisible() ? View.VISIBLE : View.GONE);
        singleLineMenu.setVisibility(visibility);
    }

    /**
     * initialize the singleLineMenu and update the corresponding data after initialization.
     * @param context the application context
     * @param configuration the configuration that have changed.
     * @return the UiElement that used by the UI controller
     */
    @Override
    public UiElement render(Context context, final OptionConfiguration configuration) {
        // Options are added to the radio list only on creation; later option changes reach the
        // list through changed.
        if (configuration.getView() == null) {
            singleLineMenu = new SingleLineMenuItem(context);
            configuration.setView(singleLineMenu);
            configuration.addConfigurationChangeListener(this);
            secondLevelSettingMenu = new RadioListMenu(context);
            configuration.setSecondView(secondLevelSettingMenu);

            for (int i = 0; i < configuration.getOptions().size(); i++) {
                OptionConfiguration.Option oValue = configuration.getOptions().get(i);
                secondLevelSettingMenu.addItem(oValue.getName(), oValue.isSelected());
            }
        } else {
            singleLineMenu = (SingleLineMenuItem) configuration.getView();
            secondLevelSettingMenu = (RadioListMenu) configuration.getSecondView();
        }

        singleLineMenu.setTitle(configuration.getTitle());
        singleLineMenu.setIcon(configuration.getIcon());
        singleLineMenu.setRemark(configuration.getRemark());
        // getSelectedOption must not be null here or in changed, since its name is read directly.
        singleLineMenu.setCurrentValue(configuration.getSelectedOption().getName());
        singleLineMenu.setDividerVisibility(true);
        setSingleLineMenuVisibility(configuration);

        // A new indicator image is built on every render and rotated 180 degrees in right-to-left
        // layouts.
        ImageView imageView = new ImageView(context);
        if (UIUtil.isLayoutDirectionRTL(context)) {
            imageView.setRotation(180.0F);
        }
        Drawable drawable = context.getDrawable(R.drawable.ic_arrow);
        imageView.setImageDrawable(drawable);
        singleLineMenu.setIndicator(imageView);
        singleLineMenu.setEnabled(configuration.isEnabled());
        singleLineMenu.setGray(configuration.isGray());

        secondLevelSettingMenu.setTitle(configuration.getTitle());
        // The click handler is replaced on each render. A position beyond the option list returns
        // false and leaves the value unchanged. A valid position changes the value and sets the
        // row text directly.
        secondLevelSettingMenu.setOnItemClickListener(new RadioListMenu.OnItemClickListener() {
            @Override
            public boolean onClicked(int position, String name) {
                List<OptionConfiguration.Option> options = configuration.getOptions();
                if (options != null && position < options.size()) {
                    configuration.changeValue(options.get(position).getValue());
                    singleLineMenu.setCurrentValue(options.get(position).getName());
                    secondLevelSettingMenu.update();
                    return true;
                }
                return false;
            }
        });

        secondLevelSettingMenu.update();

        // The location is always SETTINGS_MENU here; the title and the radio list are passed as
        // the element's extra parts.
        UiElementImpl uiElement = new UiElementImpl(configuration.getRank(), Location.SETTINGS_MENU, singleLineMenu, configuration.getTitle(), secondLevelSettingMenu);
        configuration.setUiElement(uiElement);
        return uiElement;
    }
}
