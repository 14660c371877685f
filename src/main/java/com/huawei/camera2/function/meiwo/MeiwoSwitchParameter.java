/*
 * Holds the Meiwo on/off switch value. It is cached in memory and persisted under a fixed key in
 * the "persist_forever" preferences, with "off" as the default. get loads the value lazily on
 * first read, while init reloads it unconditionally. set stores a new value, pushes it into the
 * capture request through the context as byte 1 or 0, then notifies the registered listeners.
 */
package com.huawei.camera2.function.meiwo;

import com.huawei.camera2.utils.PreferencesUtil;
import com.huawei.camera2ex.CaptureRequestEx;

import java.util.ArrayList;
import java.util.List;

public class MeiwoSwitchParameter {
    private final static String KEY_MEIWO_SETTINGS = "meiwo_settings_key";
    IMeiwoContext mMeiwoContext;
    private String mSwitchValue;

    /**
     * addParameterChangedListener skips a listener already in the list (by equals), so each is
     * notified at most once per change.
     */
    private List<ParameterChangedListener> mParameterListener;

    public MeiwoSwitchParameter(IMeiwoContext context) {
        mMeiwoContext = context;
        mParameterListener = new ArrayList<ParameterChangedListener>();
    }

    private String getStringPersist(String key, String defaultValue) {
        return PreferencesUtil.readString("persist_forever", key, defaultValue);
    }

    private void notifyParameterChanged(String key, String value) {
        for (ParameterChangedListener listener : mParameterListener) {
            listener.onParameterChanged(key, value);
        }
    }

    private void setStringPersist(String key, String value) {
        PreferencesUtil.writeString("persist_forever", key, value);
    }

    public void addParameterChangedListener(ParameterChangedListener listener) {
        if (!mParameterListener.contains(listener)) {
            mParameterListener.add(listener);
        }
    }

    public String get() {
        if (mSwitchValue == null) {
            mSwitchValue = getStringPersist(KEY_MEIWO_SETTINGS, "off");
        }

        return mSwitchValue;
    }

    public void init() {
        mSwitchValue = getStringPersist(KEY_MEIWO_SETTINGS, "off");
    }

    public void set(String value) {
        if (value == null) {
            return;
        }
        // A null or unchanged value returns early: no preference write, no request update, no
        // notification.
        if (mSwitchValue != null && mSwitchValue.equals(value)) {
            return;
        }

        mSwitchValue = value;
        setStringPersist(KEY_MEIWO_SETTINGS, mSwitchValue);
        setParameter();
        // Listeners receive the key with a null value, so they must call get to read the new
        // setting.
        notifyParameterChanged(KEY_MEIWO_SETTINGS, null);
    }

    public void setParameter() {
        // Any value other than "on", for example "off" or an unexpected string, maps to byte 0.
        mMeiwoContext
                .setParameter(CaptureRequestEx.HUAWEI_FACE_MEIWO, (byte) ("on".equals(get()) ? 1 : 0));
    }
}
