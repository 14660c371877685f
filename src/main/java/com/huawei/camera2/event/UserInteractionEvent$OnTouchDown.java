package com.huawei.camera2.event;

import android.view.MotionEvent;

/**
 * Event wrapping the touch-down MotionEvent; the reference never changes.
 */
public class UserInteractionEvent$OnTouchDown {
	public final MotionEvent motionEvent;

	public UserInteractionEvent$OnTouchDown(MotionEvent motionEvent) {
		this.motionEvent = motionEvent;
	}
}
