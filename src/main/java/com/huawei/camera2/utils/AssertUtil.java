package com.huawei.camera2.utils;

/**
 * AssertUtil.
 *<br> Raises an AssertionError if the result is false.
 *
 */
public class AssertUtil {
    /**
     * Assert.
     *
     * @param result result
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
    public static void Assert(boolean result) {
        // Throws whether or not JVM assertions are enabled, unlike the assert keyword.
        if (!result) {
            throw new AssertionError();
        }
    }

    /**
     * Assert.
     *
     * @param result           result
     * @param msgWhenException msgWhenException
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings("NM_METHOD_NAMING_CONVENTION")
    public static void Assert(boolean result, String msgWhenException) {
        // Same as above, with the message attached to the error.
        if (!result) {
            throw new AssertionError(msgWhenException);
        }
    }

}
