/*
 * Relays menu configuration changes to registered listeners and keeps the last non-null value for
 * each key, so that listeners added later are caught up at once. A listener registered under
 * "all_menu_configuration" receives every key, while other listeners receive only the keys they
 * registered for. A change is dispatched to the catch-all listeners first, then to that key's
 * listeners, and only then stored. Registration replays stored values with event code 2. Every
 * public method locks on the instance, so registration, replay and dispatch never interleave, and
 * clear() drops the stored values but keeps all listeners.
 */
package com.huawei.camera2.platform;

import android.util.ArrayMap;
import android.util.Log;

import com.huawei.camera2.api.platform.service.MenuConfigurationService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultMenuConfigurationService implements MenuConfigurationService, MenuConfigurationService.MenuConfigurationListener {
    /**
     * Catch-all listeners, notified of every key. The copy-on-write list lets a listener be added
     * or removed during a dispatch loop without disturbing that loop.
     */
    private List<MenuConfigurationListener> allMenuConfigurationListeners;
    /**
     * Last non-null value per key, used only to replay state to new listeners. Null values are
     * never put here.
     */
    private ConcurrentHashMap<String, String> changedConfigurations;
    /**
     * Per-key listener lists. ArrayMap is not thread-safe, so it is only touched inside the
     * synchronized methods.
     */
    private ArrayMap<String, List<MenuConfigurationListener>> multiMenuConfigurationListeners;

    public DefaultMenuConfigurationService() {
        this.allMenuConfigurationListeners = new CopyOnWriteArrayList();
        this.multiMenuConfigurationListeners = new ArrayMap();
        this.changedConfigurations = new ConcurrentHashMap();
    }

    public void addMenuConfigurationListener(MenuConfigurationListener listener, String key) {
        synchronized (this) {
            if (listener != null) {
                // A null or empty key is ignored silently and nothing is replayed.
                if (!(key == null || key.isEmpty())) {
                    if ("all_menu_configuration".equals(key)) {
                        if (!this.allMenuConfigurationListeners.contains(listener)) {
                            this.allMenuConfigurationListeners.add(listener);
                        }
                        // Replay runs even when the listener was already registered, so adding the
                        // same catch-all listener twice delivers every stored value twice. The
                        // per-key path skips replay for duplicates.
                        for (Map.Entry<String, String> entry : this.changedConfigurations.entrySet()) {
                            if (entry.getValue() != null) {
                                listener.onConfigurationChanged(2, (String) entry.getKey(), (String) entry.getValue());
                            }
                        }
                    } else {
                        // Delegates to the array form. The nested synchronized block re-enters the
                        // same lock, which is allowed.
                        addMenuConfigurationListener(listener, new String[]{key});
                    }
                }
            }
        }
    }

    public void addMenuConfigurationListener(MenuConfigurationListener listener, String[] keys) {
        synchronized (this) {
            int i = 0;
            if (listener == null || keys == null) {
                return;
            }
            int length = keys.length;
            while (i < length) {
                String key = keys[i];
                // The first listener for a key creates that key's list. Later listeners are
                // appended in registration order.
                if (this.multiMenuConfigurationListeners.containsKey(key)) {
                    List<MenuConfigurationListener> listeners = (List) this.multiMenuConfigurationListeners.get(key);
                    // A listener already registered for this key is skipped entirely, with no
                    // second add and no replay.
                    if (listeners.contains(listener)) {
                        i++;
                        continue;
                    }
                    listeners.add(listener);
                } else {
                    List<MenuConfigurationListener> listeners2 = new CopyOnWriteArrayList();
                    listeners2.add(listener);
                    this.multiMenuConfigurationListeners.put(key, listeners2);
                }
                // Catches the new listener up with the last known value. For example, after a
                // change of "k" to "1", registering for "k" immediately calls
                // onConfigurationChanged(2, "k", "1").
                String value = (String) this.changedConfigurations.get(key);
                if (value != null) {
                    listener.onConfigurationChanged(2, key, value);
                }
                i++;
            }
        }
    }

    public void clear() {
        synchronized (this) {
            this.changedConfigurations.clear();
        }
    }

    /**
     * Listeners run while the instance lock is held. A listener may call back into this service on
     * the same thread because the lock is reentrant.
     */
    public void onConfigurationChanged(int event, String key, String value) {
        synchronized (this) {
            for (MenuConfigurationListener listener : this.allMenuConfigurationListeners) {
                listener.onConfigurationChanged(event, key, value);
            }
            if (this.multiMenuConfigurationListeners.containsKey(key)) {
                List<MenuConfigurationListener> listeners = (List) this.multiMenuConfigurationListeners.get(key);
                if (listeners != null) {
                    for (MenuConfigurationListener listener2 : listeners) {
                        listener2.onConfigurationChanged(event, key, value);
                    }
                }
            }
            // A null value is still dispatched but is not stored, so the previous value survives
            // for replay. For example, after "k" changes to "1" and then to null, listeners see
            // null, but a listener added later is replayed "1".
            if (value == null) {
                Log.e("error", "DefaultMenuConfigurationService changedConfigurations value is null!");
            } else {
                this.changedConfigurations.put(key, value);
            }
        }
    }

    public void removeMenuConfigurationListener(MenuConfigurationListener listener, String key) {
        synchronized (this) {
            // Only the catch-all list is touched here. Per-key registrations of the same listener
            // stay in place.
            if ("all_menu_configuration".equals(key)) {
                this.allMenuConfigurationListeners.remove(listener);
            } else {
                removeMenuConfigurationListener(listener, new String[]{key});
            }
        }
    }

    public void removeMenuConfigurationListener(MenuConfigurationListener listener, String[] keys) {
        synchronized (this) {
            if (listener != null) {
                if (keys != null) {
                    for (String key : keys) {
                        // Unknown keys are skipped. A list emptied by removal stays in the map
                        // under its key.
                        if (this.multiMenuConfigurationListeners.containsKey(key)) {
                            ((List) this.multiMenuConfigurationListeners.get(key)).remove(listener);
                        }
                    }
                }
            }
        }
    }
}
