/*
 * Holds one range menu item's display settings and its current string value, keeping that value in
 * step with SharedPreferences through PreferencesUtil. getValue(String) returns the given default
 * when persistType is "persist_never". Otherwise it reads under nameString, or under a per-mode
 * key derived from nameString when distinguishMode is true. The value is read during construction
 * and reread by refreshValue. changeValue stores the new value, persists it unless it is
 * persist_never, calls valueChangedListener, then informs the MenuConfigurationService if it also
 * implements MenuConfigurationListener. setValue only stores the value and optionally persists it.
 * Registered MenuConfigurationChangeListeners are called only through update() or
 * updateSelection(true).
 */
package com.huawei.camera2.api.internal;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class RangeConfigurationImpl implements RangeConfiguration {
    private static final String TAG = ("osgi NCAM_" + RangeConfigurationImpl.class.getSimpleName());
    private boolean alwaysShow;
    private RangeConfiguration.AnimationChangedListener animationChangedListener;
    private int currentEntryType;
    private String defaultValue;
    private boolean distinguishMode = false;
    private String extraInfo;
    private Location location;
    /**
     * Duplicates are kept out by a contains check in addConfigurationChangeListener. Listeners are
     * called in the order they were added.
     */
    private List<MenuConfiguration.MenuConfigurationChangeListener> menuConfigurationChangeListeners = new LinkedList<>();
    private MenuConfigurationService menuConfigurationService;
    private String minusDescription;
    private String minusString;
    private String name;
    /**
     * This is the name plus "_" and extraInfo when extraInfo is non-null. It is the key base for
     * persist and getValue, while getName returns the plain name. It is rebuilt whenever extraInfo
     * changes.
     */
    private String nameString;
    private String persistType;
    private String plusDescription;
    private String plusString;
    private SharedPreferences preferences;
    private final int rank;
    private String seekBarDiffValue;
    private boolean seekBarFadeAbility;
    private boolean seekBarLevelVisibility;
    private String seekBarMaxSize;
    private String seekBarMidSize;
    private int seekBarMinMaxUiType;
    private String seekBarMinSize;
    private Drawable seekBarMinusDrawable;
    private Drawable seekBarPlusDrawable;
    private Drawable seekBarProgressDrawable;
    private String seekBarStepValue;
    private Drawable seekBarThumbDrawable;
    private boolean seekBarTipVisibility;
    private RangeConfiguration.ShownValueListener shownValueListener;
    private boolean stretchByWidth;
    private int supportedCamera;
    private int supportedEntryType;
    private String title;
    private RangeConfiguration.Type type;
    private UiElement uiElement;
    /**
     * This is the cached current value. getValue() returns it without touching preferences, and
     * only the constructor, refreshValue, changeValue and setValue change it.
     */
    private String value;
    private MenuConfiguration.ValueChangedListener valueChangedListener;
    private String valueDescription;
    private int valueDescriptionType;
    private boolean valueVisible;
    private View view;
    private boolean visible = true;

    @Override
    public boolean canRotation() {
        return true;
    }

    public RangeConfigurationImpl(int rank, Location location, RangeConfiguration.Type type, String name,
            String extraInfo, String persistType, int supportedCamera, int supportedEntryType, boolean distinguishMode,
            int currentEntryType, SharedPreferences preferences, String title, String defaultValue,
            MenuConfiguration.ValueChangedListener valueChangedListener,
            RangeConfiguration.AnimationChangedListener animationChangedListener,
            RangeConfiguration.ShownValueListener shownValueListener, String seekBarMinSize, String seekBarMidSize,
            String seekBarMaxSize, String seekBarStepValue, String seekBarDiffValue, Drawable seekBarProgressDrawable,
            Drawable seekBarMinusDrawable, Drawable seekBarPlusDrawable, String minusString, String plusString,
            String minusDescription, String plusDescription, String valueDescription, int valueDescriptionType,
            Drawable seekBarThumbDrawable, int seekBarMinMaxUiType, boolean seekBarTipVisibility,
            boolean seekBarLevelVisibility, boolean seekBarFadeAbility, boolean stretchByWidth,
            MenuConfigurationService menuConfigurationService, boolean valueVisible, boolean alwaysShow) {
        // distinguishMode is false during the first getValue call below, so that read uses the
        // plain nameString key. The value 48 plays no part in that read, since currentEntryType
        // matters only when distinguishMode is true.
        this.distinguishMode = false;
        this.currentEntryType = 48;
        this.rank = rank;
        this.location = location;
        this.type = type;
        this.name = name;
        this.extraInfo = extraInfo;
        // This must run after name and extraInfo are assigned and before the first read, because
        // the key depends on nameString.
        constructNameString();
        this.title = title;
        this.view = null;
        this.defaultValue = defaultValue;
        this.persistType = persistType;
        this.preferences = preferences;
        // preferences and persistType are assigned just above because getValue needs both.
        // supportedCamera and supportedEntryType are still 0 at this point.
        this.value = getValue(defaultValue);
        this.supportedCamera = supportedCamera;
        this.supportedEntryType = supportedEntryType;
        this.distinguishMode = distinguishMode;
        this.currentEntryType = currentEntryType;
        // Read again now that the camera, entry type and mode settings are known.
        this.value = getValue(defaultValue);
        this.valueChangedListener = valueChangedListener;
        this.animationChangedListener = animationChangedListener;
        this.shownValueListener = shownValueListener;
        this.seekBarMinSize = seekBarMinSize;
        this.seekBarMidSize = seekBarMidSize;
        this.seekBarMaxSize = seekBarMaxSize;
        this.seekBarStepValue = seekBarStepValue;
        this.seekBarDiffValue = seekBarDiffValue;
        this.seekBarProgressDrawable = seekBarProgressDrawable;
        this.seekBarMinusDrawable = seekBarMinusDrawable;
        this.seekBarPlusDrawable = seekBarPlusDrawable;
        this.minusString = minusString;
        this.plusString = plusString;
        this.minusDescription = minusDescription;
        this.plusDescription = plusDescription;
        this.valueDescription = valueDescription;
        this.valueDescriptionType = valueDescriptionType;
        this.seekBarThumbDrawable = seekBarThumbDrawable;
        this.seekBarMinMaxUiType = seekBarMinMaxUiType;
        this.seekBarTipVisibility = seekBarTipVisibility;
        this.seekBarLevelVisibility = seekBarLevelVisibility;
        this.seekBarFadeAbility = seekBarFadeAbility;
        this.extraInfo = extraInfo;
        this.stretchByWidth = stretchByWidth;
        this.menuConfigurationService = menuConfigurationService;
        this.valueVisible = valueVisible;
        this.alwaysShow = alwaysShow;
    }

    /**
     * For example, name "level" with extraInfo "2" gives "level_2", and with null extraInfo gives
     * "level". A null name is appended by StringBuffer as the text "null".
     */
    private void constructNameString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(this.name);
        if (this.extraInfo != null) {
            buffer.append("_").append(this.extraInfo);
        }
        this.nameString = buffer.toString();
    }

    /**
     * The key is chosen exactly as in getValue(String), so a value written here is found by the
     * next read with the same settings.
     */
    private void persist(String value) {
        PreferencesUtil.writeString(this.preferences, this.persistType, this.distinguishMode ? PreferencesUtil.getPersistNameByMode(this.nameString, this.currentEntryType) : this.nameString, this.supportedCamera, this.supportedEntryType, value);
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * This rereads preferences on each call and leaves the cached value unchanged, unlike
     * refreshValue.
     */
    @Override
    public String getPersistedValue() {
        return getValue(this.defaultValue);
    }

    @Override
    public int getRank() {
        return this.rank;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public RangeConfiguration.Type getType() {
        return this.type;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public View getView() {
        return this.view;
    }

    @Override
    public boolean isGray() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return this.visible;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setUiElement(UiElement uiElement) {
        this.uiElement = uiElement;
    }

    @Override
    public void setView(View view) {
        this.view = view;
    }

    @Override
    public UiElement getUiElement() {
        return this.uiElement;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * The cached value is replaced only when the stored value differs. For example, cached "5" and
     * stored "7" sets value to "7" and returns true, while equal values return false. No listeners
     * are notified either way.
     */
    @Override
    public boolean refreshValue() {
        String persistedValue = getValue(this.defaultValue);
        if (persistedValue.equals(this.value)) {
            return false;
        }
        String str = TAG;
        Log.d(str, String.format("refreshValue,name: %s, value: %s, persistValue: %s", this.name, this.value, persistedValue));
        this.value = persistedValue;
        return true;
    }

    /**
     * The key changes at once, but the cached value stays the one read under the old key until
     * refreshValue is called.
     */
    @Override
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
        constructNameString();
    }

    @Override
    public String getSeekBarMinSize() {
        return this.seekBarMinSize;
    }

    @Override
    public String getSeekBarMidSize() {
        return this.seekBarMidSize;
    }

    @Override
    public String getSeekBarMaxSize() {
        return this.seekBarMaxSize;
    }

    @Override
    public String getSeekBarStepValue() {
        return this.seekBarStepValue;
    }

    @Override
    public String getSeekBarDiffValue() {
        return this.seekBarDiffValue;
    }

    /**
     * Locale.US fixes the decimal separator as a period, whatever the device locale.
     */
    @Override
    public String getShowValue(float curValue) {
        RangeConfiguration.ShownValueListener listener = this.shownValueListener;
        if (listener != null) {
            return listener.getShowValue(curValue);
        }
        return String.format(Locale.US, "%1$.1f", Float.valueOf(curValue));
    }

    @Override
    public Drawable getProgressDrawable() {
        return this.seekBarProgressDrawable;
    }

    @Override
    public Drawable getMinusDrawable() {
        return this.seekBarMinusDrawable;
    }

    @Override
    public Drawable getPlusDrawable() {
        return this.seekBarPlusDrawable;
    }

    @Override
    public String getMinusString() {
        return this.minusString;
    }

    @Override
    public String getPlusString() {
        return this.plusString;
    }

    @Override
    public String getMinusDescription() {
        return this.minusDescription;
    }

    @Override
    public String getPlusDescription() {
        return this.plusDescription;
    }

    @Override
    public Drawable getThumbDrawable() {
        return this.seekBarThumbDrawable;
    }

    @Override
    public String getValueDescription() {
        return this.valueDescription;
    }

    @Override
    public int getValueDescriptionType() {
        return this.valueDescriptionType;
    }

    @Override
    public int getMinMaxUiType() {
        return this.seekBarMinMaxUiType;
    }

    @Override
    public boolean getTipVisibility() {
        return this.seekBarTipVisibility;
    }

    @Override
    public boolean getLevelVisibility() {
        return this.seekBarLevelVisibility;
    }

    public boolean getFadeAbility() {
        return this.seekBarFadeAbility;
    }

    @Override
    public boolean getStretchByWidth() {
        return this.stretchByWidth;
    }

    /**
     * This affects only later reads that fall back to the default. The cached value is left as it
     * is.
     */
    @Override
    public void changeDefaultValue(String defaultValueStr) {
        this.defaultValue = defaultValueStr;
    }

    /**
     * The order is: cache the value, persist it, call the value listener, then notify the service.
     * Each step after the first sees the new value.
     */
    @Override
    public void changeValue(String value) {
        this.value = value;
        updateSelection(false);
        // Only "persist_never" skips writing. Any other persistType, including null, writes.
        if (!"persist_never".equals(this.persistType)) {
            persist(this.value);
        }
        MenuConfiguration.ValueChangedListener listener = this.valueChangedListener;
        if (listener != null) {
            listener.onValueChanged(value);
        }
        notifyConfigurationChange();
    }

    /**
     * contains uses equals, so a listener equal to one already registered is not added again.
     */
    @Override
    public void addConfigurationChangeListener(MenuConfiguration.MenuConfigurationChangeListener listener) {
        if (!this.menuConfigurationChangeListeners.contains(listener)) {
            this.menuConfigurationChangeListeners.add(listener);
        }
    }

    @Override
    public boolean getIsAlwaysShow() {
        return this.alwaysShow;
    }

    /**
     * With "persist_never", the argument is returned as is and preferences are not touched.
     */
    public String getValue(String defaultValueStr) {
        if ("persist_never".equals(this.persistType)) {
            return defaultValueStr;
        }
        return PreferencesUtil.readString(this.preferences, this.persistType, this.distinguishMode ? PreferencesUtil.getPersistNameByMode(this.nameString, this.currentEntryType) : this.nameString, this.supportedCamera, this.supportedEntryType, defaultValueStr);
    }

    @Override
    public boolean getValueVisible() {
        return this.valueVisible;
    }

    /**
     * This forwards startIndex to the animation listener, and does nothing when no listener was
     * supplied.
     */
    @Override
    public void onSeekBarAnimationChanged(int startIndex) {
        RangeConfiguration.AnimationChangedListener listener = this.animationChangedListener;
        if (listener != null) {
            listener.onAnimationChanged(startIndex);
        }
    }

    @Override
    public void setEnable(boolean enable, boolean visible) {
    }

    /**
     * Unlike changeValue, persistType is not checked here, so isNeedPersist true writes even for
     * "persist_never". No listeners or service are notified.
     */
    @Override
    public void setValue(String valueStr, boolean isNeedPersist) {
        this.value = valueStr;
        if (isNeedPersist) {
            persist(this.value);
        }
    }

    /**
     * Listeners are called in registration order. A listener that registers a new listener during
     * changed() breaks the LinkedList iteration with ConcurrentModificationException.
     */
    @Override
    public void update() {
        if (!CollectionUtil.isEmptyCollection(this.menuConfigurationChangeListeners)) {
            for (MenuConfiguration.MenuConfigurationChangeListener listener : this.menuConfigurationChangeListeners) {
                listener.changed(this);
            }
        }
    }

    /**
     * Passing false does nothing. Only true calls update().
     */
    @Override
    public void updateSelection(boolean refresh) {
        if (refresh) {
            update();
        }
    }

    /**
     * The plain name is passed here, not nameString, together with the cached value. The service
     * is notified only if it implements MenuConfigurationListener.
     */
    private void notifyConfigurationChange() {
        MenuConfigurationService service = this.menuConfigurationService;
        if (service != null && (service instanceof MenuConfigurationService.MenuConfigurationListener)) {
            ((MenuConfigurationService.MenuConfigurationListener) service).onConfigurationChanged(1, this.name, this.value);
        }
    }
}
