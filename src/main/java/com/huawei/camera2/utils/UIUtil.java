/*
 * Static helpers for the camera UI: building view and drawable animations, fading a view out and
 * back in while its visibility or content changes, adjusting layout parameters, picking a value by
 * screen density, and measuring where views sit on screen. The rectangle helpers work as a chain:
 * getLayoutRects takes each child of a container, collects the screen rectangles of its visible
 * leaf views with getViewGroupRects, and merges them with unionList.
 * refreshViewWithFadeIfVisibilityChanged runs the fade only when visibility really changes and
 * otherwise applies the change at once. Several setters treat -1 as "leave this value unchanged".
 */
package com.huawei.camera2.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;

import java.util.ArrayList;
import java.util.List;

/**
 * util of UI display
 */
public class UIUtil {

    private static final String TAG = UIUtil.class.getSimpleName();

    /** {@hide} */
    public static AlphaAnimation alphaAnimation(float fromAlpha, float toAlpha,
        long duration, int resId) {
            AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
            animation.setDuration(duration);
            // A resId of -1 keeps the animation's default interpolator; any other value is
            // resolved through AppUtil.
            if (resId != -1) {
                animation.setInterpolator(AppUtil.getInterpolator(resId));
            }
            return animation;
    }

    public static void animateDrawableWithFade(Context context, final Drawable drawable, int fromAlpha, int toAlpha, final Runnable endAction) {
        // Drawable alpha is an int from 0 to 255, so the animator runs over ints and each frame's
        // value is written straight to the drawable; for example 255 to 0 fades it out over 200
        // ms.
        ValueAnimator  alphaAnimator = ValueAnimator.ofInt(fromAlpha, toAlpha);
        alphaAnimator.setInterpolator(AnimationUtils.loadInterpolator(context, R.anim.cubic_bezier_interpolator_33_33));
        alphaAnimator.setDuration(200);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator also delivers onAnimationEnd after a cancel, so endAction runs whether
                // the fade finishes or is cancelled.
                if (endAction != null) {
                    endAction.run();
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                drawable.setAlpha((Integer) animation.getAnimatedValue());
            }
        });
        alphaAnimator.start();
    }

    public static ValueAnimator createFoldingAnimator(int startValue, int endValue, long animTime, final View view) {
        // Returned unstarted and with no listeners; the caller must attach update handling and
        // start it.
        ValueAnimator animator = ValueAnimator.ofInt(startValue, endValue);
        animator.setDuration(animTime);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        return animator;
    }

    /**
     * This function use [RelativeLayout.removeRule(int verb)] to delete rules in LayoutParams
     * @param layoutParams relativeLayout's LayoutParams
     * @hide
     * */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void deleteRelativeLayoutRule(RelativeLayout.LayoutParams layoutParams) {
        if (layoutParams == null) {
          return;
        }

        //rule-"RelativeLayout.CENTER_HORIZONTAL", condition-center horizontal in parent
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);

        //RelativeLayout.CENTER_VERTICAL
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);

        // Clearing both the start/end and the left/right variants leaves no alignment rule behind
        // that could conflict with anchoring the caller sets next; removeRule needs API 17, hence
        // the target annotation.
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    /**
     * draw a line on PANORAMA Mode
     *
     * @param canvas Canvas
     * @param start  the base-point of the line in canvas
     * @param end    the end-point of the line in canvas
     */
    public static void drawLinesInPanoramaMode(Canvas canvas, Point start, Point end) {
        if (canvas == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setColor(AppUtil.getColor(R.color.switcher_mode_text_selected));
        // setColor also sets the alpha from the colour's top byte, so alpha is set afterwards to
        // force full opacity.
        paint.setAlpha(255);//0xff
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // start and end must be non-null; only canvas is checked.
        canvas.drawLine(start.x, start.y, end.x, end.y, paint);
    }

    /**
     * getLayoutRects
     *
     * @param activity Activity
     * @param viewId   view id
     * @return list with the union rect of each child of the view
     */
    public static List<Rect> getLayoutRects(Activity activity, int viewId) {
        // Never returns null; the list is empty when the activity is null, the view is not found,
        // or the view is not a ViewGroup.
        List<Rect> result = new ArrayList<Rect>();
        if (activity == null) {
            return result;
        }
        View view = activity.findViewById(viewId);
        if (view == null) {
            return result;
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                View child = viewGroup.getChildAt(index);
                List<Rect> rectList = new ArrayList<Rect>();
                // Each direct child gets its own list, so its visible leaves merge into one
                // bounding rect; a child with no visible leaf makes unionList return null and is
                // left out, so the result can hold fewer entries than getChildCount.
                getViewGroupRects(child, rectList);
                Rect rect = unionList(rectList);
                if (rect != null) {
                    result.add(rect);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * getViewGroupRects
     *
     * @param view     View
     * @param rectList List<Rect> the view occupy space on screen
     */
    public static void getViewGroupRects(View view, List<Rect> rectList) {
        // A hidden or gone view prunes its whole subtree, because the recursion stops here before
        // visiting any children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Groups add nothing themselves; only leaf views contribute rectangles.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                View child = viewGroup.getChildAt(index);
                getViewGroupRects(child, rectList);
            }
        } else {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Screen position of the top-left corner plus the laid-out size; a 100x40 view at (20,
            // 300) gives Rect(20, 300, 120, 340).
            Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(),
                    location[1] + view.getHeight());
            rectList.add(rect);
        }
    }

    /**
     * getViewRect
     *
     * @param activity Activity
     * @param viewId   view id
     * @return Rect which is view occupying space on screen
     */
    public static Rect getViewRect(Activity activity, int viewId) {
        if (activity == null) {
            return null;
        }
        View view = activity.findViewById(viewId);
        if (view == null) {
            return null;
        }
        // Stays false for a plain View; for a ViewGroup it becomes true only if no direct child is
        // VISIBLE, which includes a group with no children.
        boolean allChildrenInvisible = false;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            allChildrenInvisible = true;
            for (int index = 0; index < viewGroup.getChildCount(); index++) {
                View child = viewGroup.getChildAt(index);
                int visibility = child.getVisibility();
                if (visibility == View.VISIBLE) {
                    allChildrenInvisible = false;
                    break;
                }
            }
        }
        // The returned rect is the view's own bounds, not the union of its children.
        if (view.getVisibility() != View.VISIBLE || allChildrenInvisible) {
            return null;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(),
                location[1] + view.getHeight());
    }

    /**
     * get LayoutDirection is RTL or not.
     * @param context Context
     * @return true:laydir is RTL, false : laydir not is RTL
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isLayoutDirectionRTL(Context context) {
        if (context == null) {
            return false;
        }
        return (context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    public static void refreshViewWithFade(final View view, final int newVisibility,
                                           final Runnable freshToNewContent) {
        // view must be non-null; it is used before any check.
        Log.d(TAG, "refreshViewWithFade start alpha 1 to 0" + view + " ");
        final Interpolator interpolator = AnimationUtils.loadInterpolator(view.getContext(),
                                                R.anim.cubic_bezier_interpolator_33_33);
        // Cancelling first stops any fade already running on this view, so two sequences do not
        // fight over its alpha.
        view.animate().cancel();
        view.animate().withLayer()
        .alphaBy(1f)
        .alpha(0)
        .setDuration(200L)
        .setInterpolator(interpolator)
        .withEndAction(new Runnable() {
            @Override
            public void run() {
                // Visibility and content change while the view is fully transparent, then it fades
                // back in over another 200 ms, so a full cycle takes about 400 ms.
                view.setVisibility(newVisibility);
                if (freshToNewContent != null) {
                    freshToNewContent.run();
                }
                Log.d(TAG, "refreshViewWithFade start alpha 0 to 1" + view + " ");
                view.animate().withLayer()
                .alphaBy(0)
                .alpha(1)
                .setInterpolator(interpolator)
                .setDuration(200L)
                .start();
            }
        });
    }

    public static void refreshViewWithFadeIfVisibilityChanged(final View view, final int newVisibility, final Runnable freshViewContent) {
        // With unchanged visibility there is no fade; cancelling and forcing alpha to 1 makes sure
        // a view left half-faded by an interrupted cycle is shown fully.
        if (view.getVisibility() != newVisibility) {
            refreshViewWithFade(view, newVisibility, freshViewContent);
        } else {
            view.animate().cancel();
            view.setAlpha(1.0f);
            view.setVisibility(newVisibility);
            if (freshViewContent != null) {
                freshViewContent.run();
            }
        }
    }

    public static void reparamsHeight(View view, int height) {
        // The view's params must be FrameLayout.LayoutParams; any other type makes this cast throw
        // ClassCastException.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    public static void reparamsItemSize(View view, int width, int height) {
        if (view == null) {
            Log.e(TAG, "reparamsMarginForRelativeLayout view is null!");
            return;
        }
        // Params must be RelativeLayout.LayoutParams; -1 keeps the current width or height, so
        // MATCH_PARENT, which is also -1, cannot be set through this method.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (width != -1) {
            layoutParams.width = width;
        }
        if (height != -1) {
            layoutParams.height = height;
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * re-params margin for RelativeLayout
     *
     * @param view       view whose margin will be changed
     * @param leftPixel  left margin
     * @param topPixel   top margin
     * @param rightPixel right margin
     * @param bottomPixel bottom margin
     */
    public static void reparamsMarginForRelativeLayout(View view, int leftPixel, int topPixel, int rightPixel, int bottomPixel) {
        if (view == null) {
            Log.e(TAG, "reparamsMarginForRelativeLayout view is null!");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Each margin passed as -1 stays as it is; for example (-1, 24, -1, -1) changes only the
        // top margin.
        if (leftPixel != -1) {
            layoutParams.leftMargin = leftPixel;
        }
        if (topPixel != -1) {
            layoutParams.topMargin = topPixel;
        }
        if (rightPixel != -1) {
            layoutParams.rightMargin = rightPixel;
        }
        if (bottomPixel != -1) {
            layoutParams.bottomMargin = bottomPixel;
        }
        // Setting the params again requests a new layout pass, so the changed margins take effect.
        view.setLayoutParams(layoutParams);
    }

    public static float reparamsMarginOfDPI(float big, float normal, float small) {
        // Small or big is returned only when the system DPI exactly equals the configured small or
        // big value; any other density gets normal.
        if (AppUtil.getSystemDpi() == AppUtil.getInteger(R.integer.system_small_dpi)) {
            return small;
        } else if (AppUtil.getSystemDpi() == AppUtil.getInteger(R.integer.system_big_dpi)) {
            return big;
        }
        return normal;
    }

    /**
     * Integer overload with the same selection as the float version.
     */
    public static int reparamsMarginOfDPI(int big, int normal, int small) {
        if (AppUtil.getSystemDpi() == AppUtil.getInteger(R.integer.system_small_dpi)) {
            return small;
        } else if (AppUtil.getSystemDpi() == AppUtil.getInteger(R.integer.system_big_dpi)) {
            return big;
        }
        return normal;
    }

    /** {@hide} */
    public static TranslateAnimation translateAnimation(float xFrom, float xTo,
        float yFrom, float yTo, long duration, int resId) {
            TranslateAnimation animation = new TranslateAnimation(xFrom, xTo,
                        yFrom, yTo);
            animation.setDuration(duration);
            // Same -1 rule as alphaAnimation: -1 keeps the default interpolator.
            if (resId != -1) {
                animation.setInterpolator(AppUtil.getInterpolator(resId));
            }
            return animation;
    }

    /**
     * unionList
     *
     * @param rectList List<Rect>
     * @return Rect
     */
    public static Rect unionList(List<Rect> rectList) {
        // A null or empty list gives null, and callers treat that as nothing to add.
        if (rectList == null || rectList.size() == 0) {
            return null;
        }
        for (int index = 1; index < rectList.size(); index++) {
            // Grows the first rect in place, so the caller's first element is changed and is
            // itself the returned object; (0,0,10,10) and (5,5,20,30) give (0,0,20,30).
            rectList.get(0).union(rectList.get(index));
        }
        return rectList.get(0);
    }

}
