/*
 * Keeps the beauty-me register state in memory and writes changes to SharedPreferences. Each real
 * change is reported to registered listeners. Values are stored as strings under keys prefixed
 * with persist_forever|.
 */
package com.huawei.camera2.function.meiwo;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class BeautyMeStateParameter {
    private int mState;

    private List<ParameterChangedListener> mParameterListener;
    private SharedPreferences mPreferences;

    public BeautyMeStateParameter(SharedPreferences preferences) {
        // -1 means the value has not been loaded yet; getBeautyMeState reads preferences on first
        // use and falls back to 0.
        mState = -1;
        mPreferences = preferences;
        mParameterListener = new ArrayList();
    }

    private void notifyParameterChanged(String key, String see) {
        for (ParameterChangedListener listener : mParameterListener) {
            listener.onParameterChanged(key, see);
        }
    }

    public void addParameterChangedListener(ParameterChangedListener listener) {
        // Duplicate listeners, compared by equals, are ignored, so repeated attaches register a
        // listener only once.
        if (!mParameterListener.contains(listener)) {
            mParameterListener.add(listener);
        }
    }

    public int getBeautyMeState() {
        if (mState == -1) {
            mState = getIntPersist("beauty_me_register_state", 0);
        }
        return mState;
    }

    public int getIntPersist(String key, int defaultValue) {
        if (mPreferences == null) {
            return 0;
        }
        String persistKey = "persist_forever|" + key;
        return Integer.parseInt(mPreferences.getString(persistKey, String.valueOf(defaultValue)));
    }

    public void init() {
        mState = getIntPersist("beauty_me_register_state", 0);
    }

    public void setBeautyMeState(int state) {
        // Setting the same value again neither writes nor notifies; listeners receive the key and
        // a null second argument.
        if (mState != state) {
            mState = state;
            setIntPersist("beauty_me_register_state", state);
            notifyParameterChanged("beauty_me_register_state", null);
        }
    }

    public void setIntPersist(String key, int value) {
        if (mPreferences == null) {
            return;
        }
        String persistKey = "persist_forever|" + key;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(persistKey, String.valueOf(value));
        // apply() writes asynchronously, but readers already see the new value in mState.
        editor.apply();
    }
}
