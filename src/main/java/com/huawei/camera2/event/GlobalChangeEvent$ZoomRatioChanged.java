package com.huawei.camera2.event;

import android.graphics.Rect;

/**
 * Event with the new zoom crop region and what triggered it.
 */
public class GlobalChangeEvent$ZoomRatioChanged
{
	public Rect cropRegion;
	public String triggerType;
	
	public GlobalChangeEvent$ZoomRatioChanged(Rect cropRegion, String triggerType)
	{
		super();
		this.cropRegion = cropRegion;
		this.triggerType = triggerType;
	}
}
