/*
 * Key events posted as plain objects: each constructor stores its arguments in public fields
 * without checks. Subscribers read direction and press state from the booleans, or press state and
 * trigger from the shutter fields.
 */
package com.huawei.camera2.event;

/**
 * Bus events from the camera keys (shutter, focus and zoom).
 */
public class CameraKeyEvent {
    /**
     * Focus key event; isFocusUp gives direction, onKeyDown press or release.
     */
    public static class FocusEvent
    {
    	public boolean isFocusUp;
    	// true means key down, false means key up
    	public boolean onKeyDown;

    	public FocusEvent(boolean focusUp, boolean keyDown)
    	{
    		super();		
    		this.isFocusUp = focusUp;
    		this.onKeyDown = keyDown;		
    	}
    }

    /**
     * Shutter key event holding press state and trigger as given.
     */
    public static class ShutterEvent
    {
    	/**
    	 * Stored unchecked; which values the sender uses is not fixed here.
    	 */
    	public int state;

    	/**
    	 * May be null if the sender passes null, as nothing checks it.
    	 */
    	public String trigger;

    	public ShutterEvent(int pressState, String trigger)
    	{
    		super();
    		this.state = pressState;
    		this.trigger = trigger;
    	}	
    }

    /**
     * Zoom key event; isZoomUp gives direction, onKeyDown press or release.
     */
    public static class ZoomEvent
    {
    	/**
    	 * Same layout as FocusEvent, so both are read the same way: direction first, then
    	 * onKeyDown.
    	 */
    	public boolean isZoomUp;
    	// true means key down, false means key up
    	public boolean onKeyDown;

    	public ZoomEvent(boolean zoomUp, boolean keyDown)
    	{
    		super();		
    		this.isZoomUp = zoomUp;
    		this.onKeyDown = keyDown;		
    	}
    }
}
