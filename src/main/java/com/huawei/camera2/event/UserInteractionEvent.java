/*
 * Groups two bus event classes that subscribers tell apart by type: one carries the touch-down
 * MotionEvent, and the other carries no data at all.
 */
package com.huawei.camera2.event;

import android.view.MotionEvent;

/**
 * Bus events about the user touching the app.
 */
public class UserInteractionEvent {
    /**
     * Event wrapping the touch-down MotionEvent; the reference never changes.
     */
    public static class OnTouchDown {
    	public final MotionEvent motionEvent;

    	public OnTouchDown(MotionEvent motionEvent) {
    		this.motionEvent = motionEvent;
    	}
    }

    /**
     * Marker event with no data; its arrival alone signals user interaction.
     */
    public static class OnUserInteraction
    {
    	public OnUserInteraction()
    	{
    		super();
    	}
    }
}
