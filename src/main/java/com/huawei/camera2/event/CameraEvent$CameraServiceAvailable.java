package com.huawei.camera2.event;

/**
 * Event reporting whether the camera service is available.
 */
public class CameraEvent$CameraServiceAvailable
{
	public boolean isAvailable;
	
	public CameraEvent$CameraServiceAvailable(boolean available)
	{
		super();
		this.isAvailable = available;
	}
	
}
