package com.huawei.camera2.event;

/**
 * Despite its name, the field holds the orientation value itself.
 */
public class GlobalChangeEvent$OrientationChanged
{
	public int orientationChanged;
	
	public GlobalChangeEvent$OrientationChanged(int orientation)
	{
		super();
		this.orientationChanged = orientation;
	}
}
