/*
 * Does for ModePlugin services what the function extension point does for FunctionPlugin. As a
 * ServiceTracker customizer, it wraps each reported service reference in a ModePluginWrap and
 * adds, updates or removes that wrap in the PluginManager.
 */
package com.huawei.camera2.plugin.mode;

import android.util.Log;

import com.huawei.camera2.api.plugin.ModePlugin;
import com.huawei.camera2.plugin.PluginManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ModeExtensionPoint implements ServiceTrackerCustomizer<ModePlugin, ModePlugin> {
    private PluginManager pluginManager;

    public ModeExtensionPoint(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    public ModePlugin addingService(ServiceReference<ModePlugin> serviceReference) {
        Bundle bundle = serviceReference.getBundle();
        BundleContext context = bundle.getBundleContext();
        Log.d("ModeExtensionPoint", "extension from " + bundle.getSymbolicName());
        // Returning the service obtained from the providing bundle's context tells the tracker to
        // keep tracking it. The later modified and removed callbacks then build a new wrap from
        // the same reference rather than reusing the one added here.
        ModePlugin service = context.getService(serviceReference);
        Log.d("ModeExtensionPoint", "extension id " + serviceReference.hashCode());
        ModePluginWrap mode = new ModePluginWrap(serviceReference);
        pluginManager.addMode(mode);
        return service;
    }

    @Override
    public void modifiedService(ServiceReference<ModePlugin> serviceReference, ModePlugin service) {
        final ModePluginWrap mode = new ModePluginWrap(serviceReference);
        pluginManager.updateMode(mode);
    }

    @Override
    public void removedService(ServiceReference<ModePlugin> serviceReference, ModePlugin service) {
        final ModePluginWrap mode = new ModePluginWrap(serviceReference);
        pluginManager.removeMode(mode);
    }

}
