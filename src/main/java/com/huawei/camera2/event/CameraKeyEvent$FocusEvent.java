package com.huawei.camera2.event;

/**
 * Focus key event; isFocusUp gives direction, onKeyDown press or release.
 */
public class CameraKeyEvent$FocusEvent
{
	public boolean isFocusUp;
	// true means key down, false means key up
	public boolean onKeyDown;
	
	public CameraKeyEvent$FocusEvent(boolean focusUp, boolean keyDown)
	{
		super();		
		this.isFocusUp = focusUp;
		this.onKeyDown = keyDown;		
	}
}
