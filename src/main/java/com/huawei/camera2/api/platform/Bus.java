package com.huawei.camera2.api.platform;

import android.util.Log;

/**
 * A warp class of Otto bus for preventing exception, and providing lock mechanism.
 * A description of bus module is a publisher-subscriber communication bus, with which every modules can communicate with each other
 * without knowing the info of the other side.
 */
public class Bus {
    private static final String TAG = "osgi NCAM_" + Bus.class.getSimpleName();
    private final com.squareup.otto.Bus bus;//For bus operation

    /**
     * Wraps an existing Otto bus, and every call delegates to it.
     */
    public Bus(com.squareup.otto.Bus bus) {
        this.bus = bus;
    }

    /**
     * Post event to subscribers on the bus.
     *
     * @param event: object to be posted to bus
     */
    public void post(Object event) {
        // This wrapper's lock is held for the whole post, so an unregister through this wrapper
        // waits until the post returns.
        synchronized (this) {
            bus.post(event);
        }
    }

    /**
     * Register an event receiver to the bus so that it can receive messages from other sides.
     *
     * @param receiver: the object to be registered into the bus.
     */
    public void register(Object receiver) {
        // Registration errors are only logged and swallowed, so the caller cannot tell whether the
        // receiver was registered.
        try {
            bus.register(receiver);
        } catch (Exception e) {
            Log.e(TAG, "register failed, exception is : " + e.toString());
        }
    }

    @Override
    public String toString() {
        return bus.toString();
    }

    /**
     * Unregister the receiver from the bus so that the bus will not deliver matching messages for it anymore.
     * @param receiver: register object that has been registered before
     */
    public void unregister(Object receiver) {
        synchronized (this) {
            // Otto throws when unregistering an object it does not hold, and here that is only
            // logged.
            try {
                bus.unregister(receiver);
            } catch (Exception e) {
                Log.e(TAG, "unregister failed, exception is : " + e.toString());
            }
        }
    }
}
