/*
 * Stand-in for the launcher's quick-action host API (com.huawei.android.quickaction, not served by any registry):
 * one quick action, its title, icon, target component and the IntentSender fired when it is chosen.
 */
package com.huawei.android.quickaction;

import android.content.ComponentName;
import android.content.IntentSender;

/**
 * Stores the four values given to its constructor and exposes none of them.
 */
public final class QuickAction {
    private final CharSequence title;
    private final ActionIcon icon;
    private final ComponentName componentName;
    private final IntentSender intentSender;

    public QuickAction(CharSequence title, ActionIcon icon, ComponentName componentName, IntentSender intentSender) {
        this.title = title;
        this.icon = icon;
        this.componentName = componentName;
        this.intentSender = intentSender;
    }
}
