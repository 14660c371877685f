/*
 * Shows a message in the given tips TextView rather than a system toast, and hides it with a
 * delayed runnable posted on the same view. The view starts invisible. Each show cancels the
 * pending hide before it posts a new one, so the latest message always gets the full three
 * seconds.
 */
package com.huawei.cardreader.util;

import android.view.View;
import android.widget.TextView;

/**
 * Shows a short message in the card reader's own tips text view and hides it again after a
 * while. A new message replaces the one shown and restarts the time.
 */
public class Toast {
    private static final long SHOW_DURATION_MS = 3000L;

    private final TextView mTipsView;
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mTipsView.setVisibility(View.INVISIBLE);
        }
    };

    public Toast(TextView tipsView) {
        mTipsView = tipsView;
        mTipsView.setVisibility(View.INVISIBLE);
    }

    public void show(int resId) {
        mTipsView.removeCallbacks(mHideRunnable);
        mTipsView.setText(resId);
        mTipsView.setVisibility(View.VISIBLE);
        mTipsView.postDelayed(mHideRunnable, SHOW_DURATION_MS);
    }
}
