/*
 * Turns a fraction into a percent text by handing it to the camera's own LocalizeUtil with 0 as
 * the second argument. That class has the same simple name as this one, hence the full package
 * name in the call.
 */
package com.huawei.pluginmarket.util;

/**
 * Localized number texts of the plugin market.
 */
public class LocalizeUtil {
    private LocalizeUtil() {
    }

    /**
     * A fraction as a whole percent in the user's locale, for example 0.45 gives "45%".
     *
     * @param value fraction
     * @return percent text
     */
    public static String getPercentString(double value) {
        return com.huawei.camera2.utils.LocalizeUtil.getPercentString(value, 0);
    }
}
