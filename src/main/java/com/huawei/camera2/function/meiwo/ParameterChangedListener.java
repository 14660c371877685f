/*
 * Callback through which MeiwoSwitchParameter reports a change, passing its key and a null value.
 */
package com.huawei.camera2.function.meiwo;

public interface ParameterChangedListener {
	public void onParameterChanged(String key, String value);
}
