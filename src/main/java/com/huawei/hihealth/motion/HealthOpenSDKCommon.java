/*
 * Empty abstract base class whose only member is a public no-argument constructor.
 */
package com.huawei.hihealth.motion;

public abstract class HealthOpenSDKCommon {
    public HealthOpenSDKCommon() {
    }
}
