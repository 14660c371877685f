package com.huawei.camera2.event;

/**
 * Event carrying a seek bar animation state code, unchanged.
 */
public class GlobalChangeEvent$SeekBarAnimationEvent
{
	public int animationState;
	
	public GlobalChangeEvent$SeekBarAnimationEvent(int state)
	{
		super();
		this.animationState = state;
	}
	
}
