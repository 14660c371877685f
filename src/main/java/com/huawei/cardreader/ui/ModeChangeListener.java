/*
 * Whatever Context hosts a CardSwitcher implements this to hear of switches.
 */
package com.huawei.cardreader.ui;

/**
 * Told by the CardSwitcher when the user picks another card mode, "single" or "multiple".
 */
public interface ModeChangeListener {
    void onModeChange(String mode);
}
