/*
 * Stand-in for a mode plugin offered by the plugin market: the bundle's activator, which registers
 * its mode with the camera through the plugin API when the camera starts the bundle.
 */
package com.huawei.camera2.mode.sample;

import com.huawei.camera2.api.plugin.ModePlugin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    /**
     * Kept from start so that stop withdraws exactly this service; it is null before start and
     * after stop.
     */
    private ServiceRegistration<ModePlugin> registration;

    @Override
    public void start(BundleContext context) {
        // Registered under the ModePlugin interface with no service properties.
        registration = context.registerService(ModePlugin.class, new SampleMode(context), null);
    }

    @Override
    public void stop(BundleContext context) {
        // The null check lets stop run even when start never registered, and clearing the field
        // keeps a second stop from unregistering twice.
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }
}
