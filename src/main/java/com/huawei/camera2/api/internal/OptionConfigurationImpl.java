/*
 * Backs one camera menu setting: a list of options, the currently chosen value and its default.
 * The value is read from and written to SharedPreferences through PreferencesUtil unless the
 * persist type is "persist_never". The key is the plain name, or a per-mode name when
 * distinguishMode is set. Values not present among the options fall back to the default. Each
 * option's selected flag is kept in line with the value by updateSelection. Changes are reported
 * to registered MenuConfigurationChangeListeners through update(). They are also reported to the
 * service when it implements MenuConfigurationListener, with event type 1 for changeValue, 2 for
 * refreshValue and 3 for rebuilt options.
 */
package com.huawei.camera2.api.internal;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Size;
import android.view.View;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionData;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.LinkedList;
import java.util.List;

public class OptionConfigurationImpl implements OptionConfiguration {
    private static final String TAG = "osgi NCAM_" + OptionConfigurationImpl.class.getSimpleName();
    private String name;
    private boolean visible = true;
    private boolean enable;
    private boolean gray;
    private boolean rotation;
    private OptionConfiguration.Type type;
    private final Location location;
    private int rank;
    private Drawable icon;
    /**
     * Listeners called in insertion order by update(); addConfigurationChangeListener keeps out
     * entries already present.
     */
    private List<MenuConfiguration.MenuConfigurationChangeListener> menuConfigurationChangeListeners = new LinkedList();
    private UiElement uiElement;
    private String title;
    private List<OptionConfiguration.Option> options;
    private MenuConfiguration.ValueChangedListener valueChangedListener;
    private View view;
    private String persistType;
    private SharedPreferences preferences;
    /**
     * May be null after changeValue(null) or setValue(null, ...); updateSelection then leaves
     * every option unselected.
     */
    private String value;
    private String defaultValue;
    private String remark;
    private int supportedCamera;
    private int supportedEntryType;
    private boolean distinguishMode;
    private int currentEntryType;
    private View secondView;
    private boolean showSingleOption = false;
    private int scaleStep;
    private MenuConfigurationService menuConfigurationService;

    /**
     * The value is resolved through getValue(defaultValue) using the parameter, so it works before
     * the defaultValue field is assigned. The options list must be non-null because getValue
     * iterates it. This constructor leaves rotation false.
     */
    public OptionConfigurationImpl(final int rank, final Location location,
            final OptionConfiguration.Type type, final String name,final String persistType,
            int supportedCamera,int supportedEntryType,boolean distinguishMode,int currentEntryType,
            SharedPreferences preferences, final String title, final Drawable icon, final boolean enable,
            final List<OptionConfiguration.Option> options, final String defaultValue,
            final MenuConfiguration.ValueChangedListener listener, int scaleStep,final MenuConfigurationService service) {
        this.rank = rank;
        this.location = location;
        this.type = type;
        this.name = name;
        this.title = title;
        this.icon = icon;
        this.enable = enable;
        this.options = options;
        this.valueChangedListener = listener;
        this.view = null;
        this.persistType = persistType;
        this.preferences = preferences;
        this.supportedCamera = supportedCamera;
        this.supportedEntryType = supportedEntryType;
        this.distinguishMode = distinguishMode;
        this.currentEntryType = currentEntryType;
        this.value = getValue(defaultValue);
        this.defaultValue = defaultValue;
        this.scaleStep = scaleStep;
        // The remark comes from the selected flags already set on the passed options, not from the
        // resolved value; if none is flagged, a NullOption supplies the name.
        this.remark = getSelectedOption().getName();
        menuConfigurationService = service;
    }

    public OptionConfigurationImpl(final int rank,  final Location location,
           final OptionConfiguration.Type type, final String name,final String persistType,
           int supportedCamera,int supportedEntryType,boolean distinguishMode,int currentEntryType,
           SharedPreferences preferences, final String title, final Drawable icon, final boolean enable, final boolean rotation,
           final List<OptionConfiguration.Option> options, final String defaultValue,
           final MenuConfiguration.ValueChangedListener listener,final MenuConfigurationService service) {
        // Delegates with a null remark. The options list is stored as passed without copying, and
        // scaleStep stays 0.
        this(rank, location, type, name,persistType,supportedCamera,supportedEntryType,distinguishMode,currentEntryType,preferences, title, null, icon, enable, rotation, options, defaultValue, listener, service);
    }

    /**
     * Unlike the first constructor, the remark is taken as given rather than from a selected
     * option, and rotation is set.
     */
    public OptionConfigurationImpl(final int rank,  final Location location,
           final OptionConfiguration.Type type, final String name,final String persistType,
           int supportedCamera,int supportedEntryType,boolean distinguishMode,int currentEntryType,
           SharedPreferences preferences, final String title, final String remark,final Drawable icon, final boolean enable, final boolean rotation,
           final List<OptionConfiguration.Option> options, final String defaultValue,
           final MenuConfiguration.ValueChangedListener listener,final MenuConfigurationService service) {
        this.rank = rank;
        this.location = location;
        this.type = type;
        this.name = name;
        this.title = title;
        this.remark = remark;
        this.icon = icon;
        this.enable = enable;
        this.rotation = rotation;
        this.options = options;
        this.valueChangedListener = listener;
        this.view = null;
        this.persistType = persistType;
        this.preferences = preferences;
        this.supportedCamera = supportedCamera;
        this.supportedEntryType = supportedEntryType;
        this.distinguishMode = distinguishMode;
        this.currentEntryType = currentEntryType;
        this.defaultValue = defaultValue;
        this.value = getValue(defaultValue);
        menuConfigurationService = service;
    }

    private void addOption(String name,String value){
        final OptionConfiguration.Option option =
                new OptionImpl(name, value, null, (String)null, true);
        this.options.add(option);
    }

    private void addOption(String name,String value,Drawable drawable){
        final OptionConfiguration.Option option =
                new OptionImpl(name, value, drawable, null,true);
        this.options.add(option);
    }

    /**
     * Returns defaultValue without touching storage for "persist_never". Otherwise it reads the
     * stored string and keeps it only if some option has that exact value. For example, a stored
     * "on" with options "off" and "auto" yields defaultValue.
     */
    private String getValue(String defaultValue) {
        if ("persist_never".equals(persistType)) {
            return defaultValue;
        }
        String value = PreferencesUtil.readString(
                preferences,
                persistType,
                distinguishMode ? PreferencesUtil.getPersistNameByMode(name, currentEntryType) : name,
                supportedCamera,
                supportedEntryType,
                defaultValue);
        return isValidValue(value) ? value : defaultValue;
    }

    /**
     * Null, or a value not matching any option's value by equals, is rejected; an empty options
     * list rejects everything.
     */
    private boolean isValidValue(String value) {
        if (value == null) {
            return false;
        }
        for (OptionConfiguration.Option option : options) {
            if (value.equals(option.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The instanceof check decides whether the service hears about changes; eventType
     * distinguishes the caller (1 changeValue, 2 refreshValue, 3 options rebuilt).
     */
    private void notifyConfigurationChange(int eventType) {
        if (menuConfigurationService != null && menuConfigurationService instanceof MenuConfigurationService.MenuConfigurationListener) {
            MenuConfigurationService.MenuConfigurationListener menuConfigurationListener = (MenuConfigurationService.MenuConfigurationListener)menuConfigurationService;
            menuConfigurationListener.onConfigurationChanged(eventType,name,value);
        }

    }

    /**
     * Writes under the same key getValue reads, so a later getValue or refreshValue sees this
     * value if it matches an option.
     */
    private void persist(String value) {
        if ("persist_never".equals(persistType)) {
            return;
        }
        PreferencesUtil.writeString(
                preferences,
                persistType,
                distinguishMode ? PreferencesUtil.getPersistNameByMode(name, currentEntryType) : name,
                supportedCamera,
                supportedEntryType,
                value);
    }

    /**
     * Shared tail of the public updateOptions overloads, run after the option list is rebuilt. The
     * new default replaces the old one, and the stored value is revalidated against the new
     * options.
     */
    private void updateOptions(String defaultValue) {
        this.defaultValue = defaultValue;

        value = getValue(defaultValue);
        // Must follow the getValue call so the selected flags match the revalidated value. Passing
        // true also notifies the change listeners before the service is told.
        updateSelection(true);
        notifyConfigurationChange(3);
    }

    @Override
    public void addConfigurationChangeListener(final MenuConfiguration.MenuConfigurationChangeListener configurationChangeListener) {
        if(menuConfigurationChangeListeners.contains(configurationChangeListener)){
            return;
        }
        menuConfigurationChangeListeners.add(configurationChangeListener);
    }

    @Override
    public boolean canRotation() {
        return rotation;
    }

    /**
     * Only the fallback changes; the current value, the option flags and storage are untouched
     * until the next getValue-based call.
     */
    @Override
    public void changeDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * For example, if value is "off" and "on" is passed, the flags move to "on", "on" is
     * persisted, the listener gets "on" and event 1 is sent. Passing the same value skips only the
     * persist step. Passing null clears every flag and skips both persist and the listener, but
     * event 1 is still sent.
     */
    @Override
    public void changeValue(String newValue) {
        boolean changed = newValue != null && !newValue.equals(value);
        this.value = newValue;

        updateSelection(false);

        if(changed) {
            persist(value);
        }

        if (valueChangedListener != null && newValue != null) {
            valueChangedListener.onValueChanged(newValue);
        }
        notifyConfigurationChange(1);
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Drawable getIcon() {
        return icon;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<OptionConfiguration.Option> getOptions() {
        return options;
    }

    /**
     * Reads storage on every call, so it can differ from getValue() when setValue was called
     * without persisting.
     */
    @Override
    public String getPersistedValue() {
        return getValue(defaultValue);
    }

    @Override
    public int getRank() {
        return rank;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public int getScaleStep() {
        return scaleStep;
    }

    @Override
    public View getSecondView() {
        return secondView;
    }

    /**
     * Returns the first flagged option, so with several flagged only the earliest counts. If none
     * is flagged it returns a fresh NullOption.
     */
    @Override
    public OptionConfiguration.Option getSelectedOption() {
        for (final OptionConfiguration.Option option : options) {
            if (option.isSelected()) {
                return option;
            }
        }
        return new OptionConfiguration.NullOption();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public OptionConfiguration.Type getType() {
        return type;
    }

    @Override
    public UiElement getUiElement() {
        return uiElement;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public boolean isEnabled() {
        return enable;
    }

    @Override
    public boolean isGray() {
        return gray;
    }

    @Override
    public boolean isShowSingleOption() {
        return showSingleOption;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns true only when storage (after validation) differs from the in-memory value. Event 2
     * is sent on both paths.
     */
    @Override
    public boolean refreshValue() {
        String persistValue = getValue(defaultValue);
        if (persistValue.equals(value)) {
            notifyConfigurationChange(2);
            return false;
        } else {
            Log.d(TAG, String.format("refreshValue,name: %s, value: %s, persistValue: %s", name, value, persistValue));
            // Only the old value's option is cleared and the persisted value's option is set;
            // other flags are left as they were.
            for (final OptionConfiguration.Option option : options) {
                if (option.getValue().equals(value)) {
                    option.setSelected(false);
                } else if (option.getValue().equals(persistValue)) {
                    option.setSelected(true);
                }
            }
            value = persistValue;
            notifyConfigurationChange(2);
            return true;
        }
    }

    @Override
    public void setEnable(final boolean enable, final boolean gray) {
        this.enable = enable;
        this.gray = gray;
    }

    /**
     * change the remark in menu item view
     */
    @Override
    public void setRemark(String remark){
        this.remark = remark;
    }

    @Override
    public void setSecondView(View secondView) {
        this.secondView = secondView;
    }

    @Override
    public void setShowSingleOption(boolean showSingleOption) {
        this.showSingleOption = showSingleOption;
    }

    @Override
    public void setUiElement(UiElement uiElement) {
        this.uiElement = uiElement;
    }

    /**
     * Unlike changeValue, this updates no option flags and calls no listener; persisting is
     * optional.
     */
    @Override
    public void setValue(String newValue,boolean persist) {
        this.value = newValue;
        if (persist) {
            persist(value);
        }
    }

    @Override
    public void setView(final View view) {
        this.view = view;
    }


    @Override
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Pushes this configuration to each change listener; the private updateOptions reaches it
     * through updateSelection(true).
     */
    @Override
    public void update() {
        if(!CollectionUtil.isEmptyCollection(menuConfigurationChangeListeners)){
            for(MenuConfiguration.MenuConfigurationChangeListener changeListener : menuConfigurationChangeListeners){
                changeListener.changed(this);
            }
        }
    }

    @Override
    public void updateOptions(List<OptionData> data,String value) {
        this.options.clear();
        for(int i = 0;i<data.size();i++){
            // Every new option starts flagged as selected. The later updateSelection call clears
            // all but the one matching the resolved value.
            OptionImpl optionImpl = new OptionImpl(data.get(i).name, data.get(i).value,
                    data.get(i).icon, (String) null, true);
            this.options.add(optionImpl);
        }
        updateOptions(value);
    }

    @Override
    public void updateOptions(List<String> desc, List<String> names, List<Drawable> icons,
                              List<String> backIcons,List<String> values, String value) {
        this.options.clear();
        // The loop runs to icons.size(), so the other lists need at least as many entries.
        // Arguments fill OptionImpl's (name, value, icon, desc, contentDesc, selected) positions,
        // which makes each entry of names the option value used for matching.
        for(int i = 0;i<icons.size();i++){
            OptionImpl optionImpl = new OptionImpl(desc.get(i),names.get(i),icons.get(i), backIcons.get(i), values.get(i),true);
            this.options.add(optionImpl);
        }
        updateOptions(value);
    }

    @Override
    public void updateOptions(String[] names, String[] values, Drawable[] drawables) {
        this.options.clear();
        // names and values need at least drawables.length entries. The current defaultValue field
        // is reused, since no new default is passed in.
        for(int i = 0;i<drawables.length;i++){
            addOption(names[i], values[i], drawables[i]);
        }
        updateOptions(defaultValue);

    }

    @Override
    public void updateOptions(String[] names, String[] values, String defaultValue) {
        this.options.clear();
        for (int i = 0;i<values.length;i++) {
            addOption(names[i],values[i]);
        }
        updateOptions(defaultValue);
    }

    @Override
    public void updateOptions(String[] values, Size[] sizes, String value) {
        this.options.clear();
        for (int i = 0;i<sizes.length;i++) {
            int width = sizes[i].getWidth();
            int height = sizes[i].getHeight();
            // A Size of 1920 by 1080 gives the option value "1920x1080". The entry of values
            // becomes its display name.
            String size = width + "x" + height;
            addOption(values[i],size);
        }
        updateOptions(value);
    }

    /**
     * Sets each option's flag to whether its value equals the current value; passing true also
     * calls update().
     */
    @Override
    public void updateSelection(boolean update) {
        for (final OptionConfiguration.Option option : options) {
            option.setSelected(value != null && value.equals(option.getValue()));
        }

        if (update) {
            update();
        }
    }
}
