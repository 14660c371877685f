package com.huawei.camera2.event;

/**
 * Event carrying the screen light flag as given by the sender.
 */
public class GlobalChangeEvent$ScreenLcdLightChanged
{
	public boolean isScreenLight;
	
	public GlobalChangeEvent$ScreenLcdLightChanged(boolean screenLight)
	{
		super();
		this.isScreenLight = screenLight;
	}
	
}
