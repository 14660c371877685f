package com.huawei.camera2.event;

/**
 * Zoom key event; isZoomUp gives direction, onKeyDown press or release.
 */
public class CameraKeyEvent$ZoomEvent
{
	public boolean isZoomUp;
	// true means key down, false means key up
	public boolean onKeyDown;
	
	public CameraKeyEvent$ZoomEvent(boolean zoomUp, boolean keyDown)
	{
		super();		
		this.isZoomUp = zoomUp;
		this.onKeyDown = keyDown;		
	}
}
