/*
 * Plain holder classes posted on the bus. Each constructor copies its argument into a public field
 * without checking it, so a null size or characteristics object reaches subscribers as null.
 */
package com.huawei.camera2.event;

import android.util.Size;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;

/**
 * Bus events from the camera service.
 */
public class CameraEvent {
    /**
     * Event carrying new camera characteristics, set once at construction.
     */
    public static class CameraCharacteristicsChanged
    {
    	/**
    	 * Public and not final, so one subscriber can change what later subscribers of the same
    	 * event see.
    	 */
    	public SilentCameraCharacteristics characteristics;

    	public CameraCharacteristicsChanged(SilentCameraCharacteristics silentCharacteristics)
    	{
    		super();
    		this.characteristics = silentCharacteristics;
    	}
    }

    /**
     * Event reporting whether the camera service is available.
     */
    public static class CameraServiceAvailable
    {
    	public boolean isAvailable;

    	public CameraServiceAvailable(boolean available)
    	{
    		super();
    		this.isAvailable = available;
    	}

    }

    /**
     * Event carrying the new preview size as given by the sender.
     */
    public static class PreviewSizeChanged
    {
        /**
         * The same Size object the sender passed; the reference is stored, not a copy.
         */
        public Size size;

        public PreviewSizeChanged(Size previeSize)
        {
            super();
            this.size = previeSize;
        }
    }
}
