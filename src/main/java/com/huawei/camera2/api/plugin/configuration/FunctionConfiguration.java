package com.huawei.camera2.api.plugin.configuration;

import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.Set;

/**
 * Configuration for FunctionPlugin
 *
 */

public class FunctionConfiguration implements ConfigurationItem {
    public String name;
    /**
     * Defaults apply until the matching setter is called, so newInstance() yields an object
     * holding exactly these values.
     */
    public int supportedCamera = 3;
    public int supportedEntryType = 63;
    /**
     * Persist type is a plain string and is not checked against any set of allowed values.
     */
    public String persistType = "persist_forever";
    /**
     * Attaching is on by default; mode distinguishing is off unless distinguishMode(true) is
     * called.
     */
    public boolean alwaysAttach = true;
    public boolean distinguishMode = false;
    /**
     * Null until set. Assigning this public field directly skips the copy made by
     * specificSupportedMode().
     */
    public String[] specificSupportedMode;
    /**
     * Stays null, not an empty set, until supportedModeTypes() is called, so readers must handle
     * null.
     */
    public Set<ModeType> supportedModeTypes;

    /**
     * Get new instance for FunctionConfiguration
     *
     * @return FunctionConfiguration instance
     */
    public static FunctionConfiguration newInstance() {
        // Each call returns a new object, and every setter returns this, so calls can be chained.
        return new FunctionConfiguration();
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Set name
     *
     * @param name name
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration name(final String name) {
        this.name = name;
        return this;
    }

    /**
     * Set camera type
     *
     * @param supportedCamera camera type
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration supportedCamera(final int supportedCamera) {
        this.supportedCamera = supportedCamera;
        return this;
    }

    /**
     * Set entry type
     *
     * @param supportedEntryType entry type
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration supportedEntryType(final int supportedEntryType) {
        this.supportedEntryType = supportedEntryType;
        return this;
    }

    /**
     * Set persist type
     *
     * @param persistType persist type
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration persistType(final String persistType) {
        this.persistType = persistType;
        return this;
    }

    /**
     * Set alwaysAttach flag
     *
     * @param alwaysAttach alwaysAttach flag
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration alwaysAttach(final boolean alwaysAttach) {
        this.alwaysAttach = alwaysAttach;
        return this;
    }

    /**
     * Set distinguishMode flag
     *
     * @param distinguishMode distinguishMode flag
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration distinguishMode(final boolean distinguishMode) {
        this.distinguishMode = distinguishMode;
        return this;
    }

    /***
     * Set the mode list that supported
     *
     * @param specSupportedMode specific mode list
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration specificSupportedMode(final String[] specSupportedMode) {
        // Copies element by element, so later writes to the caller's array do not change this
        // configuration. A null argument throws NullPointerException.
        specificSupportedMode = new String[specSupportedMode.length];
        for (int index = 0; index < specSupportedMode.length; index++) {
            specificSupportedMode[index] = specSupportedMode[index];
        }
        return this;
    }

    /**
     * Set specific supported mode type
     *
     * @param modeTypes Mode type
     * @return FunctionConfiguration instance
     */
    public FunctionConfiguration supportedModeTypes(final Set<ModeType> modeTypes) {
        // Stores the caller's set itself, not a copy, so later changes to that set show up here.
        supportedModeTypes = modeTypes;
        return this;
    }
}
