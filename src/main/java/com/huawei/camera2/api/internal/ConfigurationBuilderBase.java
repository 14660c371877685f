package com.huawei.camera2.api.internal;

import android.content.SharedPreferences;

/**
 * Base state shared by configuration builders.
 */

public class ConfigurationBuilderBase {


    /**
     * An int represents the location is applicable on camera.
     */
    protected int supportedCamera = 3;
    /**
     * An int represents camera entry is applicable on.
     */
    protected int supportedEntryType = 63;
    /**
     * The mode name.
     */
    protected String name;
    /**
     * A boolean value represents whether to distinguish the mode.
     */
    protected boolean distinguishMode;
    /**
     * Shared preferences.
     */
    protected SharedPreferences preferences;
    /**
     * An int represents the camera entry that camera app currently on.
     */
    protected int currentEntryType;
}
