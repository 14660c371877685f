/*
 * Plain bus events for device and preview changes. Each constructor stores its arguments in public
 * fields unchanged, with no checks or copies. Subscribers therefore see the sender's objects and
 * raw int codes as they were passed.
 */
package com.huawei.camera2.event;

import android.graphics.Rect;
import android.location.Location;
import android.util.Size;

/**
 * Bus events about changes of the device and the preview that every part may follow.
 */
public class GlobalChangeEvent {
    /**
     * Event carrying the latest GPS location as given by the sender.
     */
    public static class GpsLocationChanged
    {
    	/**
    	 * The sender's Location reference, which may be null since nothing checks it.
    	 */
    	public Location location;

    	public GpsLocationChanged(Location location)
    	{
    		super();
    		this.location = location;
    	}
    }

    /**
     * Event carrying the new navigation bar visibility value unchanged.
     */
    public static class NavigationBarVisibilityChanged
    {
    	/**
    	 * The raw int from the sender; no particular flag set is enforced.
    	 */
    	public int visibility;

    	public NavigationBarVisibilityChanged(int visibility)
    	{
    		super();
    		this.visibility = visibility;
    	}
    }

    /**
     * Despite its name, the field holds the orientation value itself.
     */
    public static class OrientationChanged
    {
    	/**
    	 * Set unchanged from the constructor argument; no range is checked or normalised.
    	 */
    	public int orientationChanged;

    	public OrientationChanged(int orientation)
    	{
    		super();
    		this.orientationChanged = orientation;
    	}
    }

    /**
     * Event with the new preview layout size and its two top margins, as given.
     */
    public static class PreviewLayoutSizeChanged
    {
    	/**
    	 * The sender's Size reference; the two margins below are plain ints taken as given.
    	 */
    	public Size size;
    	public int previewMarginTop;
    	/**
    	 * Kept apart from previewMarginTop, so touch handling can use a different top edge from
    	 * the preview.
    	 */
    	public int validTouchAreaMarginTop;

    	public PreviewLayoutSizeChanged(Size size, int previewMarginTop, int validTouchAreaMarginTop)
    	{
    		super();
    		this.size = size;
    		this.previewMarginTop = previewMarginTop;
    		this.validTouchAreaMarginTop = validTouchAreaMarginTop;
    	}
    }

    /**
     * Event carrying the screen light flag as given by the sender.
     */
    public static class ScreenLcdLightChanged
    {
    	/**
    	 * A plain boolean copied from the sender.
    	 */
    	public boolean isScreenLight;

    	public ScreenLcdLightChanged(boolean screenLight)
    	{
    		super();
    		this.isScreenLight = screenLight;
    	}

    }

    /**
     * Event carrying a seek bar animation state code, unchanged.
     */
    public static class SeekBarAnimationEvent
    {
    	/**
    	 * An int code taken unchanged; its meaning lies with the sender and the subscribers.
    	 */
    	public int animationState;

    	public SeekBarAnimationEvent(int state)
    	{
    		super();
    		this.animationState = state;
    	}

    }

    /**
     * Event with the new zoom crop region and what triggered it.
     */
    public static class ZoomRatioChanged
    {
    	/**
    	 * The sender's Rect reference, so a sender that later mutates its Rect changes what
    	 * subscribers read.
    	 */
    	public Rect cropRegion;
    	/**
    	 * Free-form string from the sender; it may be null, since nothing checks it.
    	 */
    	public String triggerType;

    	public ZoomRatioChanged(Rect cropRegion, String triggerType)
    	{
    		super();
    		this.cropRegion = cropRegion;
    		this.triggerType = triggerType;
    	}
    }
}
