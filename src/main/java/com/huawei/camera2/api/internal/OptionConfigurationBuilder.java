package com.huawei.camera2.api.internal;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Size;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration.Option;
import com.huawei.camera2.api.plugin.configuration.OptionData;
import com.huawei.camera2.api.plugin.constant.LockStatus;
import com.huawei.camera2.api.uicontroller.Location;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Builder of {@link OptionConfiguration}.
 */
public class OptionConfigurationBuilder extends ConfigurationBuilderBase {
    /**
     * A new builder starts enabled, rotating, ranked 0, with an empty option list and
     * "persist_forever" as the persist type. Fields left unset are passed to the configuration as
     * their defaults or as null.
     */
    protected boolean enable = true;
    /**
     * rank can only be set through rank(). Every factory method passes it as the first constructor
     * argument.
     */
    private int rank = 0;
    protected boolean rotation = true;
    protected Drawable icon;
    protected String title;
    protected int scaleStep;
    /**
     * option() and options() append to this list. describedToggle() and toggle() assign a new
     * two-entry list to this field.
     */
    protected List<Option> options = new LinkedList<>();
    protected String defaultValue;
    /**
     * This is the value used unless persistType() is called. A null passed to persistType()
     * replaces it.
     */
    protected String persistType = "persist_forever";
    protected MenuConfiguration.ValueChangedListener valueChangedListener;

    private MenuConfigurationService menuConfigurationService;

    protected String remark;

    /**
     * Default constructor of {@link OptionConfigurationBuilder}.
     */
    public OptionConfigurationBuilder() {
    }

    // ****************************************************************************************************
    // builder methods
    // ****************************************************************************************************

    /**
     * Builder of an {@link OptionConfiguration}.
     */
    public static OptionConfigurationBuilder builder() {
        return new OptionConfigurationBuilder();
    }

    /**
     * Set the current entry type.
     *
     * @param currentEntryType the current entry type.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder currentEntryType(int currentEntryType) {
        this.currentEntryType = currentEntryType;
        return this;
    }

    /**
     * Set the default value set.
     *
     * @param defaultValue the value of default setting.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder defaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public OptionConfiguration describedToggle(Location location) {
        // This replaces the whole option list, so options added earlier through option() or
        // options() are dropped. Only the fixed "on" and "off" entries reach a described toggle.
        // Unlike toggle(), this variant also passes remark.
        options = new ArrayList<>();
        options.add(new OptionImpl("on", "on", null, (String)null, true));
        options.add(new OptionImpl("off", "off", null, (String)null, false));
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, location, OptionConfiguration.Type
                .DESCRIBED_TOGGLE_ITEM, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, remark, icon, enable, rotation, options, defaultValue,
                valueChangedListener, menuConfigurationService);
        // Every factory method calls updateSelection(false) on the new configuration before
        // returning it. A caller always gets back an object whose selection has already been
        // resolved from the options, the default value and the preferences.
        configuration.updateSelection(false);
        return configuration;
    }

    /**
     * Decide whether it is used for distinguishing dual mode.
     *
     * @param distinguishMode whether the mode is distinguish mode.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder distinguishMode(boolean distinguishMode) {
        this.distinguishMode = distinguishMode;
        return this;
    }

    /**
     * Set enable flag for current menu.
     *
     * @param enable the state of current entry
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder enable(boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * Set the entry icon.
     *
     * @param icon the image that will be displayed in main menu
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder icon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Set menu configuration service.
     *
     * @param menuConfigurationService menu configuration service.
     * @return this object.
     */
    public OptionConfigurationBuilder menuConfigurationService(MenuConfigurationService menuConfigurationService) {
        this.menuConfigurationService = menuConfigurationService;
        return this;
    }

    public OptionConfiguration multiButtonGroup(Location location) {
        // The multi-button, popup, switch, toggle and toggle-button factories do not pass remark
        // or scaleStep. Setting them has no effect on those types.
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, location, OptionConfiguration.Type
                .MULTI_BUTTON_ITEM, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, rotation, options, defaultValue,
                valueChangedListener, menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }

    /**
     * Set the name of the MenuConfiguration to be generated.
     *
     * @param name name of the MenuConfiguration to be generated.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder name(String name) {
        this.name = name;
        return this;
    }

    /**
     * Set the option data.
     *
     * @param option the options data information
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(OptionData option) {
        // Options are appended in call order, and no duplicate values are checked. The order of
        // the option() and options() calls is the order of the built list.
        Option opt = new OptionImpl(option);
        options.add(opt);
        return this;
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue) {
        // The chain resolves to the overload that takes value, title, icon and remark, so the
        // resulting option has a null icon and a null remark.
        return option(value, titleValue, (Drawable)null);
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @param icon the icon of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue, Drawable icon) {
        // The untyped null can only match the four-argument String remark overload, so this adds
        // an option with no remark.
        return option(value, titleValue, icon, null);
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @param icon normal status icon of current option entry.
     * @param activeIcon active status icon of current option entry.
     * @param selectedIcon selected status icon of current option entry.
     * @param disabledIcon disable status icon of current option entry.
     * @param dlgremark dialog remark of current option entry.
     * @param lockStatus lock status of current option entry.
     * @param subConfiguration sub menu configuration of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue, Drawable icon,
                                             Drawable activeIcon, Drawable selectedIcon,
                                             Drawable disabledIcon, String dlgremark,
                                             LockStatus lockStatus,
                                             MenuConfiguration subConfiguration) {
        Option opt = new OptionImpl(value, titleValue, icon, activeIcon, selectedIcon, disabledIcon, dlgremark,
                lockStatus, true, subConfiguration);
        options.add(opt);
        return this;
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @param icon normal status icon of current option entry.
     * @param activeIcon active status icon of current option entry.
     * @param dlgremark dialog remark of current option entry.
     * @param selectedIcon selected status icon of current option entry.
     * @param disabledIcon disabled status icon of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue, Drawable icon,
                                             Drawable activeIcon, String dlgremark,
                                             Drawable selectedIcon, Drawable disabledIcon) {
        Option opt = new OptionImpl(value, titleValue, icon, activeIcon, dlgremark, true,
                selectedIcon, disabledIcon);
        options.add(opt);
        return this;
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @param icon the icon of current option entry.
     * @param remark the top remark of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue, Drawable icon, String remark) {
        Option opt = new OptionImpl(value, titleValue, icon, remark, true);
        options.add(opt);
        return this;
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @param icon the icon of current option entry.
     * @param remark the remark of current option entry.
     * @param dlgremark dialog remark of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue,
                                             Drawable icon, String remark, String dlgremark) {
        Option opt = new OptionImpl(value, titleValue, icon, remark, dlgremark, true);
        options.add(opt);
        return this;
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @param lockStatus the lock status of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue, LockStatus lockStatus) {
        // The option is created with null for both of the middle arguments; only the lock status
        // is supplied.
        Option opt = new OptionImpl(value, titleValue, null, null, lockStatus);
        options.add(opt);
        return this;
    }

    /**
     * Set the option data.
     *
     * @param value the value of option entry.
     * @param titleValue the text name of current option entry.
     * @param dlgremark dialog remark of current option entry.
     * @param lockStatus lock status of current option entry.
     * @param subConfiguration sub menu configuration of current option entry.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder option(String value, String titleValue, String dlgremark,
                                             LockStatus lockStatus, MenuConfiguration subConfiguration) {
        Option opt = new OptionImpl(value, titleValue, dlgremark, lockStatus, subConfiguration, true);
        options.add(opt);
        return this;
    }

    /**
     * Set the value changed listener.
     *
     * @param optionChangeListener the ValueChangedListener object.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder optionChangeListener(MenuConfiguration.ValueChangedListener optionChangeListener) {
        this.valueChangedListener = optionChangeListener;
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param options the list include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(List<OptionData> options) {
        // Each element goes through option(OptionData), so the entries are appended after any
        // options already added rather than replacing them.
        for (int i = 0; i < options.size(); ++i) {
            option(options.get(i));
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param options the array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(OptionData[] options) {
        // This behaves the same as the List overload: every element is appended in array order.
        for (int i = 0; i < options.length; ++i) {
            option(options[i]);
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param optionValues the value array include multiple option data.
     * @param optionIntValues the integer int array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(String[] optionValues, int[] optionIntValues) {
        // The loop runs over optionIntValues. optionValues must be at least that long or an
        // ArrayIndexOutOfBoundsException is thrown partway, after the earlier entries were already
        // appended. Extra optionValues are ignored. For example, {"a", "b", "c"} with {1, 2} adds
        // two options: "a" titled "1" and "b" titled "2".
        for (int i = 0; i < optionIntValues.length; ++i) {
            option(optionValues[i], Integer.toString(optionIntValues[i]));
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param optionValues the value array include multiple option data.
     * @param optionSizeValues the size array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(String[] optionValues, Size[] optionSizeValues) {
        // The loop is driven by optionSizeValues, so optionValues must be at least as long. Each
        // title is width, "x", height with no padding. For example, a 1920 by 1080 Size becomes
        // the title "1920x1080".
        for (int i = 0; i < optionSizeValues.length; ++i) {
            int widthValue = optionSizeValues[i].getWidth();
            int heightValue = optionSizeValues[i].getHeight();
            String sizeValue = widthValue + "x" + heightValue;
            option(optionValues[i], sizeValue);
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param optionValues the value array include multiple option data.
     * @param optionTitles the titleValue array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(String[] optionValues, String[] optionTitles) {
        // The length of optionTitles sets the count. A shorter optionValues throws, and a longer
        // one has its tail ignored.
        for (int i = 0; i < optionTitles.length; i++) {
            option(optionValues[i], optionTitles[i]);
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param optionValues the value array include multiple option data.
     * @param optionTitles the titleValue array include multiple option data.
     * @param normalIcons normal icon array include multiple option data.
     * @param activeIcons active icon array include multiple option data.
     * @param selectedIcons selected icon array include multiple option data.
     * @param disableIcons disabled icon array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(String[] optionValues, String[] optionTitles,
                                              Drawable[] normalIcons, Drawable[] activeIcons,
                                              Drawable[] selectedIcons, Drawable[] disableIcons) {
        // Every array must be at least as long as optionTitles. The dialog remark is always null
        // here, and the icon order passed on follows the seven-argument option() overload, not
        // this method's parameter order.
        for (int i = 0; i < optionTitles.length; i++) {
            option(optionValues[i], optionTitles[i],
                    normalIcons[i], activeIcons[i], null, selectedIcons[i], disableIcons[i]);
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param optionValues the value array include multiple option data.
     * @param optionTitles the titleValue array include multiple option data.
     * @param normalIcons normal icon array include multiple option data.
     * @param activeIcons active icon array include multiple option data.
     * @param selectedIcons selected icon array include multiple option data.
     * @param disabledIcons disabled icon array include multiple option data.
     * @param lockStatusArray lock status array include multiple option data.
     * @param subConfigurations sub menu configuration array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(String[] optionValues, String[] optionTitles,
                                              Drawable[] normalIcons, Drawable[] activeIcons,
                                              Drawable[] selectedIcons, Drawable[] disabledIcons,
                                              LockStatus[] lockStatusArray,
                                              MenuConfiguration[] subConfigurations) {
        // All eight arrays must be at least as long as optionTitles. Entries may be null, and each
        // one is passed through unchanged. The dialog remark is always null.
        for (int i = 0; i < optionTitles.length; i++) {
            option(optionValues[i], optionTitles[i], normalIcons[i], activeIcons[i],
                    selectedIcons[i], disabledIcons[i], null, lockStatusArray[i], subConfigurations[i]);
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param optionValues the value array include multiple option data.
     * @param optionTitles the titleValue array include multiple option data.
     * @param lockStatusArray lockStatusArray array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(String[] optionValues, String[] optionTitles,
                                              LockStatus[] lockStatusArray) {
        // lockStatusArray and optionValues must each cover every index of optionTitles.
        for (int i = 0; i < optionTitles.length; i++) {
            option(optionValues[i], optionTitles[i], lockStatusArray[i]);
        }
        return this;
    }

    /**
     * Set the option data set.
     *
     * @param optionValues the value array include multiple option data.
     * @param optionTitles the titleValue array include multiple option data.
     * @param lockStatusArray lockStatusArray array include multiple option data.
     * @param subConfigurations sub menu configuration array include multiple option data.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder options(String[] optionValues, String[] optionTitles,
                                              LockStatus[] lockStatusArray, MenuConfiguration[] subConfigurations) {
        // Each option gets a null dialog remark. The other three arrays must be at least as long
        // as optionTitles.
        for (int i = 0; i < optionTitles.length; i++) {
            option(optionValues[i], optionTitles[i], null, lockStatusArray[i], subConfigurations[i]);
        }
        return this;
    }

    /**
     * The value persist type.
     *
     * @param persistType the value persist type.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder persistType(String persistType) {
        this.persistType = persistType;
        return this;
    }

    /**
     * Create a popup button group.
     *
     * @param location the location of the Configuration.
     * @return the created {@code OptionConfiguration}.
     */
    public OptionConfiguration popupButtonGroup(Location location) {
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, location, OptionConfiguration.Type
                .POP_UP_ITEM, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, rotation, options, defaultValue,
                valueChangedListener, menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }

    /**
     * Set the shared preferences.
     *
     * @param preferences SharedPreferences object.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder preferences(SharedPreferences preferences) {
        this.preferences = preferences;
        return this;
    }

    public OptionConfiguration proRootMenu() {
        // The pro menu factories pass scaleStep but not rotation or remark. The location is always
        // Location.PRO_MENU, and here the type is always PRO_MENU_ITEM.
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, Location.PRO_MENU, OptionConfiguration
                .Type.PRO_MENU_ITEM, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, options, defaultValue, valueChangedListener, scaleStep,
                menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }

    public OptionConfiguration proScaleBar(OptionConfiguration.Type type) {
        // This uses the same arguments as proRootMenu(), but the caller chooses the type, so one
        // builder setup can produce different pro scale bars.
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, Location.PRO_MENU, type, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, options, defaultValue, valueChangedListener, scaleStep,
                menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }

    /**
     * Set the rank relative.
     *
     * @param rank Rank value.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder rank(int rank) {
        // Factory methods read this value when they are called, so rank() must come before them to
        // take effect.
        this.rank = rank;
        return this;
    }

    /**
     * Set the remark of current menu item.
     *
     * @param remark The remark of current menu item.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder remark(String remark) {
        this.remark = remark;
        return this;
    }

    /**
     * Set the rotation flag of current menu item.
     *
     * @param rotation whether the menu item rotates.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder rotation(boolean rotation) {
        this.rotation = rotation;
        return this;
    }

    /**
     * Set the scale step value to be generated.
     *
     * @param scaleStep the Scale step value to be generated.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder scaleStep(int scaleStep) {
        // Only proRootMenu(), proScaleBar() and scrollBar() read scaleStep. Its default is 0.
        this.scaleStep = scaleStep;
        return this;
    }

    /**
     * Create a scroll bar.
     *
     * @param scrollBarType the type of the scroll bar.
     * @return the created {@code OptionConfiguration}.
     */
    public OptionConfiguration scrollBar(OptionConfiguration.Type scrollBarType) {
        // Scroll bars are always placed at Location.EFFECT_BAR, whatever location the other
        // factories would use. They carry scaleStep but not rotation.
        OptionConfiguration subConfiguration = new OptionConfigurationImpl(rank, Location.EFFECT_BAR, scrollBarType,
                name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, options, defaultValue, valueChangedListener, scaleStep,
                menuConfigurationService);
        subConfiguration.updateSelection(false);
        return subConfiguration;
    }

    /**
     * Create a single choice group.
     *
     * @param location the location of the Configuration.
     * @return the created {@code OptionConfiguration}.
     */
    public OptionConfiguration singleChoice(Location location) {
        // A single choice carries remark and rotation but not scaleStep.
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, location, OptionConfiguration.Type
                .SINGLE_CHOICE_ITEM, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, remark, icon, enable, rotation, options, defaultValue, valueChangedListener,
                menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }

    /**
     * Set the supported camera for current menu.
     *
     * @param supportedCamera the supported camera ID.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder supportedCamera(int supportedCamera) {
        this.supportedCamera = supportedCamera;
        return this;
    }

    /**
     * Set supported entry type.
     *
     * @param supportedEntryType supported entry types.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder supportedEntryType(int supportedEntryType) {
        this.supportedEntryType = supportedEntryType;
        return this;
    }

    /**
     * Create a switch button.
     *
     * @param location the location of the Configuration.
     * @return the created {@code OptionConfiguration}.
     */
    public OptionConfiguration switchButton(Location location) {
        // The switch uses the options added so far. An empty list is passed through unchanged.
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, location, OptionConfiguration.Type
                .SWITCH_ITEM, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, rotation, options, defaultValue,
                valueChangedListener, menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }

    /**
     * Set the title of the MenuConfiguration to be generated.
     *
     * @param title the title of the MenuConfiguration to be generated.
     * @return this {@code OptionConfigurationBuilder} object.
     */
    public OptionConfigurationBuilder title(String title) {
        this.title = title;
        return this;
    }

    public OptionConfiguration toggle(Location location) {
        // Like describedToggle(), this throws away any options added earlier. The toggle always
        // gets exactly the "on" and "off" entries, in that order.
        options = new ArrayList<>();
        options.add(new OptionImpl("on", "on", null, (String)null, true));
        options.add(new OptionImpl("off", "off", null, (String)null, false));
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, location, OptionConfiguration.Type
                .TOGGLE_ITEM, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, rotation, options, defaultValue,
                valueChangedListener, menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }

    public OptionConfiguration toggleButton(Location location) {
        // The options are passed as added, so the caller must add them before building a toggle
        // button. Nothing here creates them, unlike toggle().
        OptionConfiguration configuration = new OptionConfigurationImpl(rank, location, OptionConfiguration.Type
                .TOGGLE_BUTTON, name,
                persistType, supportedCamera, supportedEntryType, distinguishMode, currentEntryType,
                preferences, title, icon, enable, rotation, options, defaultValue,
                valueChangedListener, menuConfigurationService);
        configuration.updateSelection(false);
        return configuration;
    }
}
