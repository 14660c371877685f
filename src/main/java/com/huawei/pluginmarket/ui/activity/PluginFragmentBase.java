/*
 * Tracks whether the fragment is resumed: isUserVisible is true between onResume and onPause, and
 * isVisibleForUser reports it.
 */
package com.huawei.pluginmarket.ui.activity;

import android.app.Fragment;

/**
 * PluginFragmentBase.
 */

public class PluginFragmentBase extends Fragment {
    protected boolean isUserVisible = false;

    public boolean isVisibleForUser() {
        return isUserVisible;
    }

    @Override
    public void onPause() {
        super.onPause();
        isUserVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isUserVisible = true;
    }
}
