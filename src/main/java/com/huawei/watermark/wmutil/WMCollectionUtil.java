/*
 * Emptiness check for any collection that also accepts null.
 */
package com.huawei.watermark.wmutil;

import java.util.Collection;

public class WMCollectionUtil {
    /**
     * True for a null or an empty collection.
     */
    public static boolean isEmptyCollection(Collection<?> collection) {
        // The null test comes first, so isEmpty is never called on null.
        return collection == null || collection.isEmpty();
    }
}
