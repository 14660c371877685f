package com.huawei.camera2.event;

/**
 * Marker event with no data; its arrival alone signals user interaction.
 */
public class UserInteractionEvent$OnUserInteraction
{
	public UserInteractionEvent$OnUserInteraction()
	{
		super();
	}
}
