/*
 * Pairs an external plugin's file name and location with its OSGi Bundle. The fields are
 * package-private, and the manager reads pluginFileName directly.
 */
package com.huawei.camera2.plugin;

import org.osgi.framework.Bundle;

public class CameraExternalPluginInfo {

	String pluginFileName;
	String location;
	Bundle bundle;

	public CameraExternalPluginInfo(String pluginFileName, String location, Bundle bundle) {
		this.pluginFileName = pluginFileName;
		this.location = location;
		this.bundle = bundle;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public String getPluginFileName() {
		return pluginFileName;
	}

}
