/*
 * Builds a hidden text view inside a given parent, then shows it with the elapsed time and removes
 * it from that parent after two seconds. inflate must run before showPrettyToast. Because the view
 * is removed rather than hidden, the next toast needs a new inflate.
 */
package com.huawei.camera2.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * The toast that tells how long a rapid capture took. It is a view in the rapid capture window
 * itself, because that window shows over the lock screen where a system toast would not.
 */
public class RapidToastUtil {
    private static final long SHOW_DURATION_MS = 2000L;
    private static final int PADDING_DP = 12;
    private static final int BACKGROUND_COLOR = 0xB3000000;

    private RapidToastUtil() {
    }

    /**
     * Adds the still hidden toast view to parent and returns it.
     */
    public static View inflate(Context context, ViewGroup parent) {
        TextView toast = new TextView(context);
        int padding = Util.dpToPixel(PADDING_DP, context);
        // 12 dp at the sides, and half of that above and below.
        toast.setPadding(padding, padding / 2, padding, padding / 2);
        toast.setGravity(Gravity.CENTER);
        toast.setTextColor(Color.WHITE);
        toast.setBackgroundColor(BACKGROUND_COLOR);
        toast.setVisibility(View.GONE);
        parent.addView(toast, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return toast;
    }

    /**
     * Shows the elapsed seconds, turned by orientation degrees, and removes the view after two
     * seconds.
     */
    public static void showPrettyToast(final View toastView, int orientation, double elapsed) {
        // Anything but the view that inflate returns, such as null, is ignored.
        if (!(toastView instanceof TextView)) {
            return;
        }
        ((TextView) toastView).setText(String.format(Locale.getDefault(), "%.2f s", elapsed));
        // The degrees are applied as given, not negated.
        toastView.setRotation(orientation);
        toastView.setVisibility(View.VISIBLE);
        toastView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks the parent first, so a view already removed, or never added, is left
                // alone.
                if (toastView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) toastView.getParent()).removeView(toastView);
                }
            }
        }, SHOW_DURATION_MS);
    }
}
