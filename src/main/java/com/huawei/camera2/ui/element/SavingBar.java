/*
 * Shows a saving progress view whose outer layout and inner progress circle are placed by the
 * latest device orientation and preview size. After init registers it on the bus, two Otto
 * subscribers only record those values. onAttachedToWindow then reads them to set the layout's
 * rotation and the circle's margins, so both events need to arrive before the view is attached.
 * onFinishInflate sets up the progress bar with a 0–100 range.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;

/**
 * Saving progress bar that follows the device orientation.
 *
 */
public class SavingBar extends RotateLinearLayout {
    private static final String TAG = "osgi NCAM_" + SavingBar.class.getSimpleName();
    /**
     * Looked up in onFinishInflate and given a range of 0 to 100, starting at 0.
     */
    private ProgressBar mProgresBar;
    /**
     * True only when the last orientation event was 0 or 180; it defaults to false, so before any
     * event the landscape branches run.
     */
    private boolean isPortrait;
    /**
     * Raw degrees from the last orientation event; they are compared modulo 360, so 450 behaves
     * like 90.
     */
    private int orientation;
    /**
     * Set only by onPreviewLayoutChanged; updateCircleLayout reads it in every case except a
     * tablet in portrait.
     */
    private Size previewLayoutSize;

    /**
     *SavingBar's Constructor
     * @param context Context
     * @param attrs AttributeSet
     */
    public SavingBar(Context context, AttributeSet attrs){
      super(context, attrs);
    }

    /**
     * delete the RelativeLayout.LayoutParams rules .
     * @param layoutParams RelativeLayout.LayoutParams
     */
    private void deleteRule(RelativeLayout.LayoutParams layoutParams){
        // Clears every centering and parent-alignment rule, so leftover rules from XML or an
        // earlier call can't combine with the top/left anchoring and margins added afterwards.
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    }

    private void rotateSavingBarLayout(){
        // Both branches make the layout fill its parent, and only the value passed to
        // setOrientation differs: 0 in portrait, 1 when orientation % 360 is 90, and 3 for any
        // other landscape value such as 270.
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (isPortrait) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.setOrientation(0, false);
        } else {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            if (this.orientation % 360 == 90) {
                this.setOrientation(1, false);
            } else {
                this.setOrientation(3, false);
            }
        }
        // Without a new layout pass, the changed size and rotation would not take effect until
        // something else triggers layout.
        this.requestLayout();
    }

    private void updateCircleLayout() {
        RelativeLayout circleRelativeLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        RelativeLayout.LayoutParams circleLayoutParams = (RelativeLayout.LayoutParams) circleRelativeLayout
                .getLayoutParams();
        // In each case the left margin centers the circle: half the reference extent minus half
        // the circle width. With a 1080 px preview width and a 200 px circle, that is 540 - 100 =
        // 440.
        int circleWidth = AppUtil.getDimensionPixelSize(R.dimen.save_circle_width);
        int circleMargin;
        int circleMarginLeft;
        if (isPortrait) {
            circleMargin = AppUtil.toBaseDimension(AppUtil
                    .getDimensionPixelSize(R.dimen.save_circle_margin_top_in_portrait));
            // Tablets center against the full screen width; other devices center against the
            // preview width.
            if (AppUtil.isTabletProduct()) {
                circleMarginLeft = (int) ((AppUtil.getScreenWidth() / 2.0) - (circleWidth / 2.0));
            } else {
                circleMarginLeft = (int) (previewLayoutSize.getWidth() / 2.0 - circleWidth / 2.0);
            }
        } else {
            circleMargin = AppUtil.toBaseDimension(AppUtil
                    .getDimensionPixelSize(R.dimen.save_circle_margin_top_in_land));
            // In landscape, the preview's height stands in for the horizontal extent.
            float previewRatio = (float) previewLayoutSize.getHeight()/(float) previewLayoutSize.getWidth();
            // At 270 degrees, or when height/width falls in the narrow band [1.77278, 1.78278]
            // (1920/1080 ≈ 1.7778 falls inside), the circle is centered. Otherwise it is shifted
            // right by one full circle width. With height 1920 and circle 200, that gives 860 or
            // 1060.
            if (this.orientation % 360 == 270
                    || (previewRatio <= 1.7827777777777776
                    && previewRatio >= 1.7727777777777778)) {
                circleMarginLeft = (int) ((previewLayoutSize.getHeight() / 2.0) - (circleWidth / 2.0));
            } else {
                circleMarginLeft = (int) ((previewLayoutSize.getHeight() / 2.0) + (circleWidth / 2.0));
            }
        }
        // With no layout params there is nothing to update, and the computed margins are
        // discarded.
        if (circleLayoutParams == null) {
            return;
        }
        deleteRule(circleLayoutParams);
        // After the rules are cleared, anchoring to top-left makes the margins absolute offsets
        // from the parent's corner.
        circleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        circleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        circleLayoutParams.setMargins(circleMarginLeft, circleMargin, 0, 0);
        circleRelativeLayout.setLayoutParams(circleLayoutParams);
        circleRelativeLayout.requestLayout();
  }

    /**
     * Init the OttoBus
     */
    public void init(Bus bus){
      // Without this registration the two subscribers never fire, and the orientation and preview
      // fields keep their defaults.
      bus.register(this);
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // The outer layout is rotated before the circle is positioned. Both steps read the event
      // fields only here, so later events change nothing until the view is attached again.
      rotateSavingBarLayout();
      updateCircleLayout();
    }

    @Override
    protected void onFinishInflate() {
      super.onFinishInflate();
      // Children are only reachable once inflation has finished; the loading text also gets its
      // typeface from Util.setLKTypeFace.
      mProgresBar = (ProgressBar) findViewById(R.id.progress_bar);
      RotateTextView saveText = (RotateTextView) findViewById(R.id.loading_text);
      Util.setLKTypeFace(getContext(),saveText);
      mProgresBar.setMax(100);
      mProgresBar.setProgress(0);
    }

    /**
     * OnOrientationChanged
     * @param modeChangedEvent OrientationChanged
     */
    @com.squareup.otto.Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged modeChangedEvent) {
      // Only 0 and 180 count as portrait; every other value, including 90 and 270, is landscape.
      // The value is only stored, and no relayout happens here.
      isPortrait = modeChangedEvent.orientationChanged == 0 || modeChangedEvent.orientationChanged == 180;
      orientation = modeChangedEvent.orientationChanged;
    }

    /**
     * On preView Layout Changed
     * @param event PreviewLayoutSizeChanged
     */
    @com.squareup.otto.Subscribe
    public void onPreviewLayoutChanged(GlobalChangeEvent.PreviewLayoutSizeChanged event) {
        // Stored for the next attach; the circle is not moved immediately.
        previewLayoutSize = event.size;
    }


}
