/*
 * Carries one installed bundle's identity and version as public mutable fields, with no logic.
 */
package com.huawei.bundle;

/**
 * Plain holder of an installed bundle's id, location, name, symbolic name and version.
 */
public class BundleData {
    public long id;
    public String location;
    public String name;
    public String symbolName;
    public String version;
}
