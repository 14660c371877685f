/*
 * Stand-in for the launcher's quick-action host API (com.huawei.android.quickaction, not served by any registry):
 * the service a launcher binds to and asks for the quick actions of a component.
 */
package com.huawei.android.quickaction;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.util.List;

/**
 * An abstract Service whose subclasses list the quick actions for a given component.
 */
public abstract class QuickActionService extends Service {
    /**
     * Called by the launcher for the component whose quick actions it shows.
     */
    public abstract List<QuickAction> onGetQuickActions(ComponentName component);

    @Override
    public IBinder onBind(Intent intent) {
        // The launcher's binder interface is not reproduced: a host calls onGetQuickActions directly.
        return null;
    }
}
