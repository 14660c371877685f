package com.huawei.camera2.event;

import android.location.Location;

/**
 * Event carrying the latest GPS location as given by the sender.
 */
public class GlobalChangeEvent$GpsLocationChanged
{
	public Location location;
	
	public GlobalChangeEvent$GpsLocationChanged(Location location)
	{
		super();
		this.location = location;
	}
}
