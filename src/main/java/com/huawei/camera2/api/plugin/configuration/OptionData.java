package com.huawei.camera2.api.plugin.configuration;

import android.graphics.drawable.Drawable;

/**
 * option data
 */
public class OptionData {
    /**
     * Fields are public and non-final, so they can change after construction. The constructor
     * stores the arguments as given, without null checks.
     */
    public Drawable icon;
    public String name;
    public String value;
    public MenuConfiguration nextLevelConfiguration;

    /**
     * Constructor.
     * @param icon icon of the option
     * @param name name of the option
     * @param value value of the option
     * @param nextConfig next level configuration of the option
     */
    public OptionData(Drawable icon, String name, String value, MenuConfiguration nextConfig) {
        this.icon = icon;
        this.name = name;
        this.value = value;
        this.nextLevelConfiguration = nextConfig;
    }
}
