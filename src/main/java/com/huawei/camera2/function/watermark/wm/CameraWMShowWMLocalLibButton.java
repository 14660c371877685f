/*
 * Bottom-end container for a rotatable image, linked to the UI controller's unreachable areas. It
 * starts invisible. On its first layout it anchors itself to the parent's bottom end with resource
 * margins, then posts the creation of its image child. While visible it registers its on-screen
 * rectangle as unreachable, and it clears the areas when hidden or detached.
 */
package com.huawei.camera2.function.watermark.wm;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.ui.element.RotateImageView;

public class CameraWMShowWMLocalLibButton extends RelativeLayout {
    /**
     * Guards onLayout so the params and the image child are set up only once per instance.
     */
    private boolean isButtonParamsSet = false;
    private final UIController uiController;

    public CameraWMShowWMLocalLibButton(Context context, UIController uiController) {
        super(context);
        this.setParams(context);
        this.uiController = uiController;
    }

    private void setParams(Context context) {
        this.setForegroundGravity(Gravity.CENTER);
        setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing on detach stops the rectangle registered while visible from staying blocked
        // after the view is removed.
        uiController.clearUnReachableAreas();
    }

    @Override
    protected void onLayout(boolean change, int l, int t, int r, int b) {
        super.onLayout(change, l, t, r, b);

        if (isButtonParamsSet) {
            return;
        }
        // The rules take effect only when the parent is a RelativeLayout.
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(ALIGN_PARENT_END);
        layoutParams.setMarginEnd(getContext().getResources().getDimensionPixelSize(R.dimen.watermark_more_watermark_button_marginend));
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.watermark_more_button_distance_between_button_bottom_and_foot_bar_top);
        // Setting params here requests another layout; the flag set next stops that pass from
        // repeating this work.
        setLayoutParams(layoutParams);
        isButtonParamsSet = true;

        // The image is added in a posted runnable, so no child is added while this layout pass is
        // running.
        this.post(new Runnable() {
            @Override
            public void run() {
                RotateImageView button = new RotateImageView(CameraWMShowWMLocalLibButton.this.getContext());
                button.setImageDrawable(CameraWMShowWMLocalLibButton.this.getContext().getDrawable(R.drawable.ic_camera_more_dr));
                CameraWMShowWMLocalLibButton.this.addView(button);
            }
        });
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (visibility == View.VISIBLE) {
            Rect rect = new Rect();
            // getGlobalVisibleRect fills rect in root-view coordinates and returns false when no
            // part is on screen, in which case nothing is registered.
            boolean visible = this.getGlobalVisibleRect(rect);
            if (visible) {
                uiController.setUnReachableArea(rect);
            }
        } else {
            // Any state other than VISIBLE, whether INVISIBLE or GONE and whether for this view or
            // an ancestor, clears the areas.
            uiController.clearUnReachableAreas();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }
}
