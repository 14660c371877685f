package com.huawei.camera2.event;

import android.util.Size;

/**
 * Event with the new preview layout size and its two top margins, as given.
 */
public class GlobalChangeEvent$PreviewLayoutSizeChanged
{
	public Size size;
	public int previewMarginTop;
	public int validTouchAreaMarginTop;
	
	public GlobalChangeEvent$PreviewLayoutSizeChanged(Size size, int previewMarginTop, int validTouchAreaMarginTop)
	{
		super();
		this.size = size;
		this.previewMarginTop = previewMarginTop;
		this.validTouchAreaMarginTop = validTouchAreaMarginTop;
	}
}
