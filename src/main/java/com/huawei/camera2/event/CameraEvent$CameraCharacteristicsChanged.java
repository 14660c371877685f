package com.huawei.camera2.event;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;

/**
 * Event carrying new camera characteristics, set once at construction.
 */
public class CameraEvent$CameraCharacteristicsChanged
{
	public SilentCameraCharacteristics characteristics;
	
	public CameraEvent$CameraCharacteristicsChanged(SilentCameraCharacteristics silentCharacteristics)
	{
		super();
		this.characteristics = silentCharacteristics;
	}
}
