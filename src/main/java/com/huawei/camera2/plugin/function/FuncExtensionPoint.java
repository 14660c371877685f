/*
 * Connects an OSGi ServiceTracker for FunctionPlugin services to the PluginManager: each tracked
 * service is wrapped in a FunctionPluginWrap and added, updated or removed in the manager as the
 * tracker reports it. A fresh wrap is built from the service reference on every callback. Wraps of
 * the same reference compare equal by FunctionPluginWrap.equals.
 */
package com.huawei.camera2.plugin.function;

import android.util.Log;

import com.huawei.camera2.api.plugin.FunctionPlugin;
import com.huawei.camera2.plugin.PluginManager;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class FuncExtensionPoint implements ServiceTrackerCustomizer<FunctionPlugin, FunctionPlugin> {
    private final PluginManager pluginManager;

    public FuncExtensionPoint(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    /**
     * When a extension is add to current framework
     * this method is called by ServiceTracker
     * @param serviceReference the reference to extension service
     * @return function plugin object
     */
    @Override
    public FunctionPlugin addingService(ServiceReference<FunctionPlugin> serviceReference) {
        BundleContext context = serviceReference.getBundle().getBundleContext();
        Log.d("FuncExtensionPoint", "extension from " + context.getBundle().getSymbolicName());
        // The service is obtained through the providing bundle's context. Returning it non-null
        // makes the tracker keep tracking it and later call modifiedService and removedService.
        FunctionPlugin service = context.getService(serviceReference);
        Log.d("FuncExtensionPoint", "extension id " + serviceReference.hashCode());
        // The wrap reads its name and version from the bundle headers and fetches the service
        // again through that bundle's context.
        final FunctionPluginWrap mode = new FunctionPluginWrap(serviceReference);
        pluginManager.addFunction(mode);
        return service;
    }

    @Override
    public void modifiedService(ServiceReference<FunctionPlugin> serviceReference, FunctionPlugin service) {
        final FunctionPluginWrap mode = new FunctionPluginWrap(serviceReference);
        pluginManager.updateFunction(mode);
    }

    @Override
    public void removedService(ServiceReference<FunctionPlugin> serviceReference, FunctionPlugin service) {
        final FunctionPluginWrap mode = new FunctionPluginWrap(serviceReference);
        pluginManager.removeFunction(mode);
    }

}
