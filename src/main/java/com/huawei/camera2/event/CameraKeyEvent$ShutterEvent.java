package com.huawei.camera2.event;

/**
 * Shutter key event holding press state and trigger as given.
 */
public class CameraKeyEvent$ShutterEvent
{
	public int state;
	
	public String trigger;
	
	public CameraKeyEvent$ShutterEvent(int pressState, String trigger)
	{
		super();
		this.state = pressState;
		this.trigger = trigger;
	}	
}
