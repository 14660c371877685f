package com.huawei.camera2.event;

/**
 * Event carrying the new navigation bar visibility value unchanged.
 */
public class GlobalChangeEvent$NavigationBarVisibilityChanged
{
	public int visibility;
	
	public GlobalChangeEvent$NavigationBarVisibilityChanged(int visibility)
	{
		super();
		this.visibility = visibility;
	}
}
