package com.huawei.util;

import android.view.MotionEvent;
import android.view.View;

import com.huawei.camera2.utils.ReflectClass;
import com.huawei.camera2.utils.ReflectMethod;

/**
 * Util method wrapper for android.view.MotionEvent.
 *
 */
public class MotionEventUtil
{
    private static ReflectMethod getPointerIdBits = null;
    private static ReflectMethod split = null;
    /**
     * The wrappers return 0 or null whenever a method handle or its result is null.
     */
    static
    {
        ReflectClass rc = new ReflectClass("android.view.MotionEvent");
        getPointerIdBits = new ReflectMethod(rc, "getPointerIdBits", (Class<?>[]) null);
        split = new ReflectMethod(rc, "split", new Class<?>[]
        { int.class });
    }

    /**
     * Wrap android.view.MotionEvent.getPointerIdBits
     *
     * @param event the MotionEvent
     * @return the pointer id
     */
    public static int getPointerIdBits(MotionEvent event)
    {
        if (getPointerIdBits == null)
        {
            return 0;
        }
        Object rst = getPointerIdBits.invoke(event, (Object[]) null);
        // A null result gives 0, which is an empty pointer set.
        if (rst == null)
        {
            return 0;
        }
        return (Integer) rst;
    }

    /**
     * determine if a MotionEvent is down event
     *
     * @param event motion event
     * @return result
     */
    public static boolean isDownEvent(MotionEvent event)
    {
        if (event != null)
        {
            return event.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        else
        {
            return false;
        }
    }

    /**
     * determine if a MotionEvent is end event
     *
     * @param event motion event
     * @return result
     */
    public static boolean isEndEvent(MotionEvent event)
    {
        if (event == null)
        {
            return false;
        }
        // CANCEL counts as an end, so an aborted gesture is handled like a lift.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || event.getActionMasked() == MotionEvent.ACTION_UP)
        {
            return true;
        }
        return false;
    }

    /**
     * Determine whether the event occurred in the control range.
     *
     * @param event event
     * @param targetView target view
     * @return true if event in rang
     */
    public static boolean isEventInView(MotionEvent event, View targetView)
    {
        if (event == null || targetView == null)
        {
            return false;
        }
        int location[] = new int[2];
        targetView.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        int width = targetView.getWidth();
        int height = targetView.getHeight();
        // These bounds are the view's rectangle in screen coordinates.
        int l = x, r = x + width, t = y, b = y + height;
        int x1 = (int) event.getRawX();
        int y1 = (int) event.getRawY();
        int pointerIndex = event.getActionIndex();
        int rawx = (int) event.getX();
        int rawy = (int) event.getY();
        int secondRawx = (int) event.getX(pointerIndex);
        int secondRawy = (int) event.getY(pointerIndex);
        // getRawX/Y describe pointer 0 only. Adding the action pointer's offset from pointer 0,
        // taken in view coordinates, gives that pointer's screen position.
        int secondDefx = secondRawx - rawx;
        int secondDefy = secondRawy - rawy;
        x1 += secondDefx;
        y1 += secondDefy;
        // The strict comparisons exclude the edges. For a view at (100, 200) sized 50x40, x must
        // be 101 to 149 and y 201 to 239.
        if (x1 > l && x1 < r && y1 > t && y1 < b)
        {
            return true;
        }
        return false;
    }

    /**
     * Wrap android.view.MotionEvent.split
     *
     * @param event The motion event being split.
     * @param idBits the pointer id bits to keep
     * @return the split event
     */
    public static MotionEvent split(MotionEvent event, int idBits)
    {
        if (split == null)
        {
            return null;
        }
        // A null result is passed on to the caller as null.
        Object rst = split.invoke(event, new Object[]
        { idBits });
        if (rst == null)
        {
            return null;
        }
        return (MotionEvent) rst;
    }
}
