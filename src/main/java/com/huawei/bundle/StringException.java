/*
 * Checked exception carrying a plain message, used for bundle lookup and stop failures.
 */
package com.huawei.bundle;

public class StringException extends Exception {
    private String reason;

    public StringException(String message) {
        super(message);
        this.reason = message;
    }
}
