/*
 * Immutable pair of a built-in plugin's symbolic name and version, set once in the constructor and
 * only read through the getters; null values are accepted unchecked.
 */
package com.huawei.camera2.api.builtin;

/**
 * Name and version under which a built-in plugin is registered; the loader wraps the plugin
 * with both.
 */
public class PluginConfig {
    private String symbolicName;
    private String version;

    public PluginConfig(String symbolicName, String version) {
        this.symbolicName = symbolicName;
        this.version = version;
    }

    public String getSymbolicName() {
        return symbolicName;
    }

    public String getVersion() {
        return version;
    }
}
