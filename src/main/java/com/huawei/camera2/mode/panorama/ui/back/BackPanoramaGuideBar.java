/*
 * Renders and lays out the back-camera panorama guide bar: a strip with the sweep line, an arrow,
 * the partial panorama preview and a hint text. init registers this view with the
 * BackPanoramaParameter singleton. drawLineAndArrowInPreviewState paints into a reused bitmap,
 * stores it on the singleton and notifies; onParameterChanged then posts to the UI thread to show
 * that bitmap and recycle the one it replaced. Several methods read isPortrait, which only
 * adjustLayout sets, so updateUIInPreviewState runs adjustLayout before drawing. Drawing can also
 * run on a background handler, so the bitmap methods are synchronized and view changes made from
 * there go through the UI thread.
 */
package com.huawei.camera2.mode.panorama.ui.back;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.ParameterChangedListener;
import com.huawei.camera2.mode.panorama.back.BackPanoramaParameter;
import com.huawei.camera2.mode.panorama.back.BackPanoramaPreviewState;
import com.huawei.camera2.mode.panorama.back.BackPanoramaSavingState;
import com.huawei.camera2.mode.panorama.mode.BackPanoramaCaptureFlowImpl;
import com.huawei.camera2.mode.panorama.state.AbstractPanoramaState;
import com.huawei.camera2.ui.element.RotateLayout;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CameraUtil;
import com.huawei.camera2.utils.HandlerThreadUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Size;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;
import com.huawei.camera2.utils.constant.ConstantValue;

/**
 * Must be inflated, so onFinishInflate finds the image view, and then given a mode context through
 * init before any layout call or parameter callback, since nearly every method reads mContext.
 */
public class BackPanoramaGuideBar extends RelativeLayout implements ParameterChangedListener {
    /**
     * Raised only when focus is lost, from onWindowFocusChanged.
     */
    public interface OnWindowFocusStatusListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    private static final String TAG = "osgi NCAM_" + BackPanoramaGuideBar.class.getSimpleName();

    private ImageView mGuideBarImage;
    private Handler mDrawPreviewHandler;

    private ImageView mAnimationArrow;
    private LinearLayout mAnimationLinearLayout;
    /**
     * True after init and while the window has focus; onParameterChanged repaints from scratch
     * only when no guide bar image is stored and this is false.
     */
    private boolean mIsAcitive;

    private OnWindowFocusStatusListener mWindowFocusStatusListener = null;

    /**
     * Every branch runs inside post, so the work happens on this view's UI thread whichever thread
     * sent the notification; the parameter type and the key choose what is refreshed.
     */
    @Override
    public void onParameterChanged(final Class type, String key) {
        post(new Runnable() {
            @Override
            public void run() {
                if (BackPanoramaParameter.class.equals(type)) {
                    // No stored bitmap and an unfocused window: clear the view and paint anew.
                    // When drawing reaches its end it stores a bitmap and notifies, so the next
                    // callback takes the other branch.
                    if (BackPanoramaParameter.instance().getGuideBarImage() == null && !mIsAcitive) {
                        mGuideBarImage.setImageBitmap(null);
                        drawLineAndArrowInPreviewState();
                    } else {
                        // In small-preview mode without ZSL the bar shows no bitmap, and the
                        // method returns before updateHint.
                        if (BackPanoramaParameter.instance().getNeedShowSmallPreview() && !CameraUtil.isZslON()) {
                            mGuideBarImage.setImageBitmap(null);
                            return;
                        }
                        // A set display-draw flag skips this update and only logs; otherwise the
                        // display-use flag stays true while the bitmap is handed to the view.
                        if (!BackPanoramaParameter.instance().getDisplayPreviewDrawFlag()) {
                            BackPanoramaParameter.instance().setDisplayPreviewUseFlag(true);
                            Bitmap previewImage = BackPanoramaParameter.instance().getGuideBarImage();
                            mGuideBarImage.setImageBitmap(previewImage);
                            // Runs after the view holds the new bitmap; recycleStaleBitmap leaves
                            // the stale one alone if it is the very object now shown, so a bitmap
                            // still on screen is not recycled.
                            recycleStaleBitmap(previewImage);
                            BackPanoramaParameter.instance().setDisplayPreviewUseFlag(false);
                        } else {
                            Log.d(TAG, "is on draw");
                        }
                    }
                    updateHint();
                } else if ("screen_orientation_parameter".equals(key)
                        || "panorama_direction_parameter".equals(key)
                        || "screen_nail_parameter".equals(key)) {
                    // Orientation, sweep direction or screen-nail changes need the full relayout,
                    // redraw and small-preview refresh, followed by the hint.
                    updateUIInPreviewState();
                    updateHint();
                } else if ("small_preview_parameter".equals(key) && BackPanoramaParameter.instance().getNeedShowSmallPreview()
                        && CameraUtil.isZslON()) {
                    // The redraw is queued on the background handler created in init, not done
                    // inline. The state and capture checks run when the task executes, so a
                    // capture that started in between, or a state change, suppresses the redraw.
                    mDrawPreviewHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mContext.getCurrentState() instanceof BackPanoramaPreviewState
                                    && mContext.getMode().getCaptureFlow() instanceof BackPanoramaCaptureFlowImpl
                                    && !((BackPanoramaCaptureFlowImpl) mContext.getMode().getCaptureFlow()).getisInCaptureProcessing()) {
                                drawLineAndArrowInPreviewState();
                            }
                        }
                    });
                }
            }
        });
    }

    private boolean mNeedUpdateUIAfterParamterInit = false;
    /**
     * Set only by adjustLayout and read by the drawing, hint and arrow code; true for orientation
     * 0 or 180.
     */
    private boolean isPortrait;

    /**
     * Read once from resources when the class loads and shared by every top-margin calculation
     * here.
     */
    public static final int TABBAR_HEIGHT;
    static {
        TABBAR_HEIGHT = AppUtil.getDimensionPixelSize(R.dimen.activity_tab_bar_height);
    }

    /**
     * 0 when the phone orientation and the shot direction form the small-strip case, 1 otherwise;
     * written only by drawPreviewImageToCanvas.
     */
    private int mAppPanoramaDirection;

    /**
     * When an animation reporting to this listener ends, hideAnimation clears and hides the
     * current arrow.
     */
    Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            hideAnimation();
        }
    };

    /**
     * Mode context set by init; read for orientation, preview and picture sizes, the current state
     * and the activity.
     */
    private IPanoramaModeContext mContext;
    /**
     * Last state passed to onCaptureStateChanged; the runnable posted there reads this field when
     * it runs.
     */
    private AbstractPanoramaState mCaptureState;

    public BackPanoramaGuideBar(Context context) {
        super(context);
    }

    public BackPanoramaGuideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before onShow or any callback. It sets the context used everywhere, registers for
     * parameter notifications (onHide undoes this), marks the view active and creates the
     * background handler used for small-preview redraws.
     */
    public void init(IPanoramaModeContext context) {
        this.mContext = context;
        BackPanoramaParameter.instance().addParameterChangedListener(this);
        mIsAcitive = true;
        mDrawPreviewHandler = new Handler(HandlerThreadUtil.getLooper());
    }

    /**
     * Reused drawing target of drawLineAndArrowInPreviewState; currentdw and currentdh hold the
     * size it was allocated with.
     */
    private Bitmap canvasBitmap = null;
    /**
     * Previous canvas bitmap after a resize, kept until the view shows a different bitmap and
     * recycleStaleBitmap can free it.
     */
    private Bitmap mStaleBitmap = null;
    private int currentdw = 0;
    private int currentdh = 0;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up after inflation; onParameterChanged and onCaptureStateChanged set or clear its
        // bitmap.
        mGuideBarImage = (ImageView) findViewById(R.id.panorama_guide_image_view);
    }

    /**
     * Stops parameter callbacks to this view; init registers again.
     */
    public void onHide() {
        BackPanoramaParameter.instance().removeParameterChangedListener(this);
    }

    /**
     * Synchronized on this view like drawLineAndArrowInPreviewState, so a background redraw cannot
     * replace mStaleBitmap while it is being recycled. If the stale bitmap is the one passed in as
     * shown, it is kept.
     */
    private synchronized void recycleStaleBitmap(Bitmap shown) {
        if (mStaleBitmap != null && mStaleBitmap != shown) {
            mStaleBitmap.recycle();
            mStaleBitmap = null;
        }
    }

    /**
     * Recomputes layout, drawing and small-preview info for the current orientation and sweep
     * direction.
     */
    public void onShow() {
        updateUIInPreviewState();
    }

    private void hideHint() {
        TextView hintView = (TextView) findViewById(R.id.panorama_hint);
        hintView.setVisibility(View.GONE);
    }

    /**
     * Nulls the arrow so repeat calls do nothing; showArrowInPreviewStateInNoneZlsMode picks a
     * fresh one through chooseArrowAndLineaLayout.
     */
    public void hideAnimation() {
        if (mAnimationArrow != null) {
            mAnimationArrow.clearAnimation();
            mAnimationArrow.setVisibility(View.INVISIBLE);
            mAnimationArrow = null;
        }
    }

    /**
     * Order matters: adjustLayout sets isPortrait, which drawLineAndArrowInPreviewState then
     * reads.
     */
    private void updateUIInPreviewState() {
        adjustLayout();
        drawLineAndArrowInPreviewState();
        updateSmallPreview();
    }

    /**
     * Sizes and places the bar container. When portrait matches the shot direction (portrait with
     * a horizontal sweep, or landscape with a vertical one), the bar is a horizontal strip at the
     * top in the small size. Otherwise it takes the big size, with width and height swapped so the
     * strip is vertical, at the right edge.
     */
    private void adjustLayout() {
        boolean horizontalShot = BackPanoramaParameter.instance().isHorizontalShot(mContext);
        isPortrait = isScreenPortrait();
        Log.d(TAG, "adjustLayout isPortrait == " + isPortrait);
        int width;
        int height;
        int margin;
        if (isPortrait == horizontalShot) {
            width = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_small_condition));
            height = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_small_condition);
            margin = AppUtil.getDimensionPixelSize(R.dimen.panorama_guidbar_margin_vertical_edge);

            // On a tablet with a 16:9 preview the strip loses the pad margin on both sides,
            // matching the left margin added further down.
            if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                width -= 2 * AppUtil.getMarginValueForPad();
            }
        } else {
            width = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_big_condition));
            height = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_big_condition);
            margin = 0;
        }
        Size activityDisplaySize = ActivityUtil.getDefaultDisplaySize((Activity) getContext());
        // Fallback when the context has no preview layout size; the smaller of display height and
        // layout height is the height the bar is centered against.
        int previewLayoutHeight = 1440;
        if (mContext.getPreviewLayoutSize() != null) {
            previewLayoutHeight = mContext.getPreviewLayoutSize().getHeight();
        }
        int previewHeight = Math.min(activityDisplaySize.mHeight, previewLayoutHeight);

        RelativeLayout bar = (RelativeLayout) findViewById(R.id.back_guide_bar_layout);
        RelativeLayout.LayoutParams barLp = (RelativeLayout.LayoutParams) bar.getLayoutParams();
        // Without layout params nothing can be placed, so the bar is left unchanged.
        if (barLp == null) {
            return;
        }

        // Rules from the previous orientation would otherwise stay on the reused params, e.g.
        // ALIGN_PARENT_RIGHT from the vertical case when switching to the top strip.
        UIUtil.deleteRelativeLayoutRule(barLp);

        if ((isPortrait && horizontalShot) || (!isPortrait && !horizontalShot)) {
            int marginLeft = 0;
            int marginTop;
            barLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                marginLeft = AppUtil.getMarginValueForPad();
                // Centers the strip vertically and removes the tab bar, e.g. previewHeight 1440,
                // height 200 and tab bar 100 give 720 - 100 - 100 = 520.
                marginTop = (int) (previewHeight / 2.0 - height / 2.0 - TABBAR_HEIGHT);
            } else {
                marginTop = margin + TABBAR_HEIGHT;
            }
            barLp.setMargins(marginLeft, marginTop, 0, 0);
            barLp.width = width;
            barLp.height = height;
        } else {
            int marginLeft = AppUtil.getDimensionPixelSize(R.dimen.panorama_guidbar_margin_edge);
            int marginTop;
            int marginRight;
            if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                marginRight = AppUtil.getMarginValueForPad() + marginLeft;
            } else {
                marginRight = marginLeft;
            }
            if (isPreview4_3()) {
                // Centers the vertical strip on the preview height using width, because the strip
                // is rotated: previewHeight 1440, width 1000 and tab bar 100 give 720 - 500 - 100
                // = 120, plus the 4:3 offset when that aspect applies.
                marginTop = (int) (previewHeight / 2.0 - width / 2.0 + ConstantValue.PREVIEW_MARGIN_TOP - TABBAR_HEIGHT);
            } else {
                marginTop = (int) (previewHeight / 2.0 - width / 2.0 - TABBAR_HEIGHT);
            }
            if (AppUtil.isWideScreenTablet()) {
                marginTop += AppUtil.getDimensionPixelSize(R.dimen.wide_screen_tablet_margin_top);
            }
            barLp.setMargins(0, marginTop, marginRight, 0);
            barLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            barLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Width and height swap here because this case lays out a vertical strip.
            barLp.width = height;
            barLp.height = width;
        }
        bar.setLayoutParams(barLp);
        bar.requestLayout();
    }

    /**
     * At orientation 90 or 180 the hint is hidden outright. Otherwise the hint layout is
     * recomputed, and a hint ID of -1 makes the view INVISIBLE, so it still takes its space.
     */
    private void updateHint() {
        TextView hintView = (TextView) findViewById(R.id.panorama_hint);
        int orientation = mContext.getOrientation();
        Util.setLKTypeFace(getContext(), hintView);
        if (orientation == 180 || orientation == 90) {
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
            return;
        }
        updateHintLayout();
        int hintID = BackPanoramaParameter.instance().getHintID();
        if (hintView != null) {
            if (hintID == -1) {
                hintView.setVisibility(View.INVISIBLE);
            } else {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(hintID);
                hintView.setContentDescription(getResources().getString(hintID));
            }
        }
    }

    /**
     * Positions the rotating tip container for the four combinations of orientation and sweep
     * direction. It reads isPortrait, so adjustLayout must have run first.
     */
    private void updateHintLayout() {
        LinearLayout hintViewContainer = (LinearLayout) findViewById(R.id.text_linearLayout);
        LinearLayout.LayoutParams textContainerLp = (LinearLayout.LayoutParams) hintViewContainer.getLayoutParams();

        RotateLayout hintView = (RotateLayout) findViewById(R.id.panorama_camera_tips);
        RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) hintView.getLayoutParams();
        if (parms == null) {
            return;
        }
        int marginLong = AppUtil.getDimensionPixelSize(R.dimen.panorama_tips_margin_long_edge);
        // The short-edge margin is measured below the tab bar, so the tab bar height is taken off
        // it.
        int marginShort = AppUtil.getDimensionPixelSize(R.dimen.panorama_tips_margin_short_edge) - TABBAR_HEIGHT;
        textContainerLp.width = AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width);

        UIUtil.deleteRelativeLayoutRule(parms);
        if (isPortrait) {
            hintView.setOrientation(0, false);

            if (BackPanoramaParameter.instance().isHorizontalShot(mContext)) {
                int previewWidth = 1080;
                if (mContext.getPreviewLayoutSize() != null) {
                    previewWidth = mContext.getPreviewLayoutSize().getWidth();
                }
                // Centers the tip horizontally: previewWidth 1080 and a tips width of 600 give
                // (1080 - 600) / 2 = 240.
                int marginLeft = (int) ((previewWidth - AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width)) / 2.0);
                if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                    marginLeft += AppUtil.getMarginValueForPad();
                }
                parms.width = AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width);
                parms.setMargins(marginLeft, marginShort, 0, 0);
            } else {
                // Horizontal room the vertical bar takes at the right edge: its thickness plus its
                // edge margin, widened by the pad margin on 16:9 tablets.
                int barFarRight = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_big_condition)
                        + AppUtil.getDimensionPixelSize(R.dimen.panorama_guidbar_margin_edge);
                int marginRight = AppUtil.getDimensionPixelSize(R.dimen.panorama_guidbar_margin_edge);

                if (AppUtil.isTabletProduct()) {
                    if (isPreviewAspect_16_9_ForPad()) {
                        barFarRight += AppUtil.getMarginValueForPad();
                    }
                    int previewWidth = 1080;
                    if (mContext.getPreviewLayoutSize() != null) {
                        previewWidth = mContext.getPreviewLayoutSize().getWidth();
                    }
                    int maxWidth = previewWidth - barFarRight - marginRight;
                    parms.width = AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width);
                    // On tablets the tip keeps its design width unless that would overlap the bar;
                    // on phones it always fills the space left of the bar.
                    if (parms.width > maxWidth) {
                        parms.width = maxWidth;
                    }
                } else {
                    int maxWidth = 1080;
                    if (mContext.getPreviewLayoutSize() != null) {
                        maxWidth = mContext.getPreviewLayoutSize().getWidth();
                    }
                    // e.g. layout width 1080, bar thickness 200 and margin 40 give 1080 - 240 - 40
                    // = 800.
                    parms.width = maxWidth - barFarRight - marginRight;
                }
                parms.setMargins(marginRight, marginShort, barFarRight, 0);
                textContainerLp.width = parms.width;
            }
            textContainerLp.setMargins(0, AppUtil.getBackPanoramaGuideBarMaignTop(), 0, 0);
            parms.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            if (BackPanoramaParameter.instance().isHorizontalShot(mContext)) {
                // Only this case turns the tip to the device orientation; the other cases keep it
                // at 0.
                hintView.setOrientation(this.mContext.getOrientation(), false);
                int previewHeight = 1440;
                if (mContext.getPreviewLayoutSize() != null) {
                    previewHeight = mContext.getPreviewLayoutSize().getHeight();
                }
                // Centers the turned tip vertically, so its height is the tips width. Wide-screen
                // tablets skip the tab bar offset, and half the difference between the bottom tip
                // margin and the navigation bar height is added.
                double centeredTop = (previewHeight - AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width)) / 2.0;
                int tabBarOffset = AppUtil.isWideScreenTablet() ? 0 : TABBAR_HEIGHT;
                int marginTop = (int) (centeredTop - tabBarOffset
                        + (AppUtil.getDimensionPixelSize(R.dimen.bottom_tip_margin_bottom) - AppUtil.getDimensionPixelSize(R.dimen.navigation_bar_height)) / 2.0);

                if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                    int marginRight = AppUtil.getMarginValueForPad();
                    parms.setMargins(marginLong, marginTop, marginRight, 0);
                } else if (isPreview4_3()) {
                    marginTop += ConstantValue.PREVIEW_MARGIN_TOP;
                    parms.setMargins(marginLong, marginTop, 0, 0);
                } else {
                    parms.setMargins(marginLong, marginTop, 0, 0);
                }
                textContainerLp.setMargins(0, 0, 0, 0);
                parms.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                parms.height = AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width);
                parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            } else {
                hintView.setOrientation(0, false);
                int previewWidth = 1080;
                if (mContext.getPreviewLayoutSize() != null) {
                    previewWidth = mContext.getPreviewLayoutSize().getWidth();
                }
                // Equal left and right margins center the tip, as in the portrait horizontal case.
                int marginHooled = (int) ((previewWidth - AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width)) / 2.0);
                if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                    marginHooled += AppUtil.getMarginValueForPad();
                }

                parms.setMargins(marginHooled, marginShort, marginHooled, 0);
                textContainerLp.setMargins(0, 0, 0, 0);
                parms.width = AppUtil.getDimensionPixelSize(R.dimen.camera_tips_width);
                parms.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                parms.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                parms.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            }
        }

        // Both the container and the tip view get their params back and a layout request, since
        // both were changed above.
        hintViewContainer.setLayoutParams(textContainerLp);
        hintViewContainer.requestLayout();
        hintView.setLayoutParams(parms);
        hintView.requestLayout();
    }

    /**
     * Orientation 0 or 180 counts as portrait; any other value counts as landscape.
     */
    private boolean isScreenPortrait() {
        return mContext.getOrientation() == 180
                || mContext.getOrientation() == 0;
    }

    /**
     * Same test as the small-strip case in adjustLayout; it reads the cached isPortrait, not the
     * current orientation.
     */
    private boolean isPhoneAndAppDirectionApeak() {
        return (isPortrait && BackPanoramaParameter.instance().isHorizontalShot(mContext))
                || (!isPortrait && !BackPanoramaParameter.instance().isHorizontalShot(mContext));
    }

    /**
     * Compares height over width with 9/16 within 0.05: 1920x1080 gives 0.5625, a match; 1440x1080
     * gives 0.75, no match. A null preview size returns false.
     */
    public boolean isPreviewAspect_16_9_ForPad() {
        android.util.Size previewSize = this.mContext.getPreviewSize();
        if (previewSize != null) {
            double delta = Math.abs(previewSize.getHeight() / (double) previewSize.getWidth() - 9.0 / 16);
            if (delta < 0.05) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same tolerance test against 3/4, but a null preview size counts as 4:3 and returns true.
     */
    public boolean isPreview4_3() {
        boolean preview4_3Flag = true;
        android.util.Size previewSize = mContext.getPreviewSize();
        if (previewSize != null) {
            double delta = Math.abs(previewSize.getHeight() / (double) previewSize.getWidth() - 3.0 / 4);
            if (delta < 0.05) {
                preview4_3Flag = true;
            } else {
                preview4_3Flag = false;
            }
        }
        return preview4_3Flag;
    }

    /**
     * Paints the guide bar bitmap and publishes it. It runs on the UI thread or on the background
     * handler and shares its lock with recycleStaleBitmap. Outside preview state it does nothing
     * (a null state still draws), and without ZSL it shows the arrow views instead of drawing.
     */
    public synchronized void drawLineAndArrowInPreviewState() {
        if (mContext.getCurrentState() != null && !(mContext.getCurrentState() instanceof BackPanoramaPreviewState)) {
            return;
        }
        if (!CameraUtil.isZslON()) {
            Log.d(TAG, "show arrow in guide bar because not support zsl");
            showArrowInPreviewStateInNoneZlsMode();
            return;
        }
        boolean horizontalShot = BackPanoramaParameter.instance().isHorizontalShot(mContext);

        Bitmap bmpArrowHorizontal = AppUtil.getBitMapByID(R.drawable.ic_par_arrow_right);
        Bitmap bmpArrowTop = AppUtil.getBitMapByID(R.drawable.ic_par_arrow_up);
        Bitmap bmpArrowBottom = AppUtil.getBitMapByID(R.drawable.ic_par_arrow_down);

        int dw, dh;
        // Bitmap dimensions mirror adjustLayout: the small strip as is, or the big strip with
        // width and height swapped so the bitmap is vertical.
        if (horizontalShot == isPortrait) {
            dw = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_small_condition));
            dh = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_small_condition);

            if (AppUtil.isTabletProduct() && isPreviewAspect_16_9_ForPad()) {
                dw -= 2 * AppUtil.getMarginValueForPad();
            }
        } else {
            dw = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_big_condition);
            dh = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_big_condition));
        }

        // The canvas bitmap is reused across draws and only reallocated when the bar size changes;
        // the old one is recycled once the view shows a newer one. This block only replaces an
        // existing bitmap; the null case is handled just below.
        if (currentdw != dw || currentdh != dh) {
            if (canvasBitmap != null) {
                mStaleBitmap = canvasBitmap;
                canvasBitmap = null;
                canvasBitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
                currentdw = dw;
                currentdh = dh;
            }
        }
        // First draw: allocate at the current size and record it.
        if (canvasBitmap == null) {
            canvasBitmap = Bitmap.createBitmap(dw, dh, Bitmap.Config.ARGB_8888);
            currentdw = dw;
            currentdh = dh;
        }

        Canvas cv = new Canvas(canvasBitmap);
        Point startPoint = new Point();
        Point endPoint = new Point();
        Bitmap usingArrow = null;

        float startX = 0;
        float startY = 0;
        // Fallback picture size used when none is set; its width and height set the start offset
        // below.
        android.util.Size pictureSize = mContext.getPostPictureSize();
        int pictureWidth = 3264;
        int pictureHeigth = 2448;
        if (pictureSize != null) {
            pictureWidth = pictureSize.getWidth();
            pictureHeigth = pictureSize.getHeight();
        }
        // Each of the four cases picks the arrow, its position and the line. The line starts where
        // the preview region ends and runs to the far edge in the sweep direction.
        if (horizontalShot) {
            if (isPortrait) {
                usingArrow = bmpArrowHorizontal;
                int halfArrowHeight = 0;
                if (bmpArrowHorizontal != null) {
                    halfArrowHeight = bmpArrowHorizontal.getHeight() / 2;
                }
                // The start offset along the strip scales its thickness by picture height over 0.9
                // times picture width: dh 200 with 3264x2448 gives 200 * 2448 / 2937.6, about 166.
                startX = (int) (dh * pictureHeigth / (0.9f * pictureWidth));
                startY = dh / 2.0f - halfArrowHeight;
                startPoint.x = (int) startX;
                startPoint.y = (int) (dh / 2.0f);
                endPoint.x = dw;
                endPoint.y = startPoint.y;
            } else {
                // A horizontal sweep in landscape runs downward: the arrow is centered across dw
                // and the offset grows along dh from the top.
                usingArrow = bmpArrowBottom;
                int halfArrowHeight = 0;
                if (bmpArrowBottom != null) {
                    halfArrowHeight = bmpArrowBottom.getWidth() / 2;
                }
                startX = dw / 2.0f - halfArrowHeight;
                startY = dw * pictureWidth / (0.9f * pictureHeigth);
                startPoint.x = (int) (dw / 2.0f);
                startPoint.y = (int) startY;
                endPoint.x = startPoint.x;
                endPoint.y = dh;
            }
        } else {
            if (isPortrait) {
                // A vertical sweep in portrait runs upward from the bottom, so offsets are taken
                // from dh and the arrow sits above the start point by its own height.
                usingArrow = bmpArrowTop;
                int halfArrowHeight = 0;
                if (bmpArrowTop != null) {
                    halfArrowHeight = bmpArrowTop.getWidth() / 2;
                }
                startX = dw / 2.0f - halfArrowHeight;
                startY = bmpArrowTop != null ? dh - dw * pictureWidth / (0.9f * pictureHeigth) - bmpArrowTop.getHeight() : 0;
                startPoint.x = (int) (dw / 2.0f);
                startPoint.y = (int) (dh - dw * pictureWidth / (0.9f * pictureHeigth));
                endPoint.x = startPoint.x;
                endPoint.y = 0;
            } else {
                usingArrow = bmpArrowHorizontal;
                int halfArrowHeight = 0;
                if (bmpArrowHorizontal != null) {
                    halfArrowHeight = bmpArrowHorizontal.getHeight() / 2;
                }
                startX = dh * pictureHeigth / (0.9f * pictureWidth);
                startY = dh / 2.0f - halfArrowHeight;
                startPoint.x = (int) startX;
                startPoint.y = (int) (dh / 2.0f);
                endPoint.x = dw;
                endPoint.y = startPoint.y;
            }
        }

        // The preview image is painted first so that the line and the arrow lie on top of it.
        if (BackPanoramaParameter.instance().getPreviewImage() != null) {
            drawPreviewImageToCanvas(cv, (int) startX, (int) startY, dh, dw);
        }

        UIUtil.drawLinesInPanoramaMode(cv, startPoint, endPoint);
        cv.drawBitmap(usingArrow, startX, startY, null);
        // Stores the reused bitmap on the singleton and notifies. Each registered listener's
        // onParameterChanged runs, this view included, and this view shows the bitmap on the UI
        // thread.
        BackPanoramaParameter.instance().setGuideBarImage(canvasBitmap);
        BackPanoramaParameter.instance().notifyParameterChanged(BackPanoramaParameter.class, null);
    }

    /**
     * Copies the current preview image into the region before the arrow, cropping 5% off each end
     * along the sweep axis, and sets the matching background drawable on the UI thread. startX and
     * startY are the arrow position worked out by the caller.
     */
    public void drawPreviewImageToCanvas(Canvas cv, int startX, int startY, int dh, int dw) {
        if (BackPanoramaParameter.instance().getPreviewImage() == null
                || BackPanoramaParameter.instance().getPreviewImage().isRecycled()) {
            return;
        }
        int previewWitdh = BackPanoramaParameter.instance().getPreviewImage().getWidth();
        int previewHeight = BackPanoramaParameter.instance().getPreviewImage().getHeight();

        // 0: phone and shot direction agree, 1: they differ
        if (isPhoneAndAppDirectionApeak()) {
            mAppPanoramaDirection = 0;
        } else {
            mAppPanoramaDirection = 1;
        }
        final RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.back_guide_bar_layout);
        Rect rec1 = null;
        Rect rec2 = null;
        switch (mAppPanoramaDirection) {
            case 1:
                // Directions differ: crop left and right, e.g. preview width 1000 gives source x
                // 50 to 950. The destination is the part of the bar before the arrow, below it in
                // portrait and above it in landscape.
                rec1 = new Rect(previewWitdh * 5 / 100, 0,
                        previewWitdh * 95 / 100, previewHeight);
                if (isPortrait) {
                    Bitmap bmpArrowUp = AppUtil.getBitMapByID(R.drawable.ic_par_arrow_up);
                    rec2 = new Rect(0, startY + bmpArrowUp.getHeight(), dw, dh);
                } else {
                    rec2 = new Rect(0, 0, dw, startY);
                }
                ActivityUtil.runOnUiThread((Activity) mContext.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        barLayout.setBackground(getContext().getDrawable(
                                R.drawable.bg_camera_panorama_background_landscape));
                    }
                });
                break;
            default:
                // Directions agree: crop top and bottom, e.g. height 600 gives 30 to 570, and fill
                // the bar from 0 to startX.
                rec1 = new Rect(0, previewHeight * 5 / 100,
                        previewWitdh, previewHeight * 95 / 100);
                rec2 = new Rect(0, 0, startX, dh);
                ActivityUtil.runOnUiThread((Activity) mContext.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        barLayout.setBackground(getContext().getDrawable(
                                R.drawable.bg_camera_panorama_background));
                    }
                });
        }
        if (BackPanoramaParameter.instance().getPreviewImage() != null) {
            // The use flag is raised only while drawing. A bitmap recycled between the check and
            // the draw makes drawBitmap throw; that is logged, so the flag is still cleared.
            BackPanoramaParameter.instance().setPreviewUseFlag(true);
            try {
                cv.drawBitmap(BackPanoramaParameter.instance().getPreviewImage(), rec1, rec2, null);
            } catch (RuntimeException e) {
                Log.e(TAG, "recycled bitmap");
            }
            BackPanoramaParameter.instance().setPreviewUseFlag(false);
        }
    }

    /**
     * Computes the position and size of the small preview window and stores them on the singleton
     * as SmallPreviewInfo. It reads the orientation directly rather than the cached isPortrait.
     */
    private void updateSmallPreview() {
        android.util.Size previewSize = mContext.getPreviewSize();
        // Fallback preview and layout sizes, used when the context provides none.
        int previewHeight = 1080;
        int previewWidth = 1440;
        if (previewSize != null) {
            previewHeight = previewSize.getHeight();
            previewWidth = previewSize.getWidth();
        }

        Size activityDisplaySize = ActivityUtil.getDefaultDisplaySize((Activity) getContext());
        int previewLayoutHeight = 1080;
        if (mContext.getPreviewLayoutSize() != null) {
            previewLayoutHeight = mContext.getPreviewLayoutSize().getHeight();
        }
        int layoutHeight = Math.min(activityDisplaySize.mHeight, previewLayoutHeight);

        boolean isHorizontalMode = BackPanoramaParameter.instance().isHorizontalShot(mContext);
        int shortLength;
        int landLength;
        if (isHorizontalMode == isScreenPortrait()) {
            shortLength = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_small_condition);
            landLength = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_small_condition));

        } else {
            shortLength = AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_height_in_big_condition);
            landLength = AppUtil.toBaseDimension(AppUtil.getDimensionPixelSize(R.dimen.panorama_guide_bar_width_in_big_condition));
        }
        int x = 0;
        int y = 0;
        int sw = 0;
        int sh = 0;
        if (isScreenPortrait()) {
            if (isHorizontalMode) {
                sh = shortLength;
                // Width follows the preview aspect enlarged by 100/90: sh 200 with 1440x1080 gives
                // 200 * 1.333 * 1.111, about 296.
                sw = (int) (sh * (float) previewWidth / previewHeight * 100.f / 90);
                x = 0;
                if (isPreview4_3()) {
                    y = (int) (layoutHeight / 2.0f - sh / 2.0f - ConstantValue.PREVIEW_MARGIN_TOP);
                } else {
                    y = (int) (layoutHeight / 2.0f - sh / 2.0f);
                }

                // Height is cut by 2 only after y has been computed from the full height.
                sh = shortLength - 2;
            } else {
                sh = (int) (shortLength * (float) previewHeight / previewWidth * 100.f / 90);
                sw = shortLength;
                x = AppUtil.getDimensionPixelSize(R.dimen.panorama_guidbar_margin_edge);
                // Bottom-aligns the window with the centered vertical bar: the bar's bottom edge
                // minus the window height.
                y = (int) (layoutHeight / 2.0f + landLength / 2.0f - sh);
            }
        } else {
            if (isHorizontalMode) {
                sh = (int) (shortLength * (float) previewHeight / previewWidth * 100.f / 90);
                sw = shortLength;
                x = AppUtil.getDimensionPixelSize(R.dimen.panorama_guidbar_margin_edge);
                y = (int) (layoutHeight / 2.0f - landLength / 2.0f);
            } else {
                sh = shortLength;
                sw = (int) (sh * (float) previewWidth / previewHeight * 100.f / 90);
                x = 0;
                if (isPreview4_3()) {
                    y = (int) (layoutHeight / 2.0f - sh / 2.0f - ConstantValue.PREVIEW_MARGIN_TOP);
                } else {
                    y = (int) (layoutHeight / 2.0F - sh / 2.0F);
                }

                sh = shortLength - 2;
            }
        }

        SmallPreviewInfo previewInfo;
        // Same condition as the small-strip test; the two variants differ only in which of the
        // fifth and sixth scale arguments is 0.9.
        if ((isScreenPortrait() && isHorizontalMode) || (!isScreenPortrait() && !isHorizontalMode)) {
            previewInfo = new SmallPreviewInfo(x, y, sw, sh,
                    0.5f, 0.5f, 1.0f,
                    0.9f, 1.0f, BackPanoramaParameter.instance().getNeedShowSmallPreview());
        } else {
            previewInfo = new SmallPreviewInfo(x, y, sw, sh,
                    0.5f, 0.5f, 0.9f,
                    1.0f, 1.0f, BackPanoramaParameter.instance().getNeedShowSmallPreview());
        }
        BackPanoramaParameter.instance().setPreviewInfo(previewInfo);
    }

    /**
     * Records focus in mIsAcitive. Gaining focus ends there; losing it calls the listener and
     * broadcasts a focus-lost key, which no branch of this class's onParameterChanged matches.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        mIsAcitive = hasWindowFocus;
        Log.d(TAG, "onWindowFocusChanged hasWindowFocus == " + hasWindowFocus);
        if (hasWindowFocus) {
            Log.d(TAG, "hasWindowFocus");
            return;
        } else {
            if (mWindowFocusStatusListener != null) {
                mWindowFocusStatusListener.onWindowFocusChanged(hasWindowFocus);
            }
        }
        BackPanoramaParameter.instance().notifyParameterChanged(null, "window_focus_lost_parameter");
    }

    /**
     * Hides every arrow view and container, then picks one container and arrow for the current
     * direction and sizes the container to a fifth of the bar along the sweep, e.g. bar width 1000
     * gives 200. It reads isPortrait from adjustLayout.
     */
    void chooseArrowAndLineaLayout() {
        LinearLayout hArrow = (LinearLayout) findViewById(R.id.PanoFrameHDirections);
        LinearLayout vArrow = (LinearLayout) findViewById(R.id.PanoFrameVDirections);
        ImageView hArrowR = (ImageView) findViewById(R.id.imageRight);
        ImageView vArrowT = (ImageView) findViewById(R.id.imageUp);
        ImageView vArrowB = (ImageView) findViewById(R.id.imageDown);

        boolean horizontalShot = BackPanoramaParameter.instance().isHorizontalShot(mContext);
        hArrow.setVisibility(View.GONE);
        vArrow.setVisibility(View.GONE);
        hArrowR.setVisibility(View.GONE);
        vArrowT.setVisibility(View.GONE);
        vArrowB.setVisibility(View.GONE);

        RelativeLayout bar = (RelativeLayout) findViewById(R.id.back_guide_bar_layout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bar.getLayoutParams();
        if (horizontalShot && isPortrait) {
            mAnimationLinearLayout = hArrow;
            mAnimationArrow = hArrowR;
            RelativeLayout.LayoutParams lvp = (RelativeLayout.LayoutParams) mAnimationLinearLayout.getLayoutParams();
            lvp.width = (int) (params.width / 5.0f);
            mAnimationLinearLayout.setLayoutParams(lvp);
        } else if (!horizontalShot && isPortrait) {
            mAnimationLinearLayout = vArrow;
            mAnimationArrow = vArrowT;
            RelativeLayout.LayoutParams lvp = (RelativeLayout.LayoutParams) mAnimationLinearLayout.getLayoutParams();
            lvp.height = (int) (params.height / 5.0f);
            mAnimationLinearLayout.setLayoutParams(lvp);
        } else if (horizontalShot && !isPortrait) {
            mAnimationLinearLayout = vArrow;
            mAnimationArrow = vArrowB;
            RelativeLayout.LayoutParams lvp = (RelativeLayout.LayoutParams) mAnimationLinearLayout.getLayoutParams();
            lvp.height = (int) (params.height / 5.0f);
            mAnimationLinearLayout.setLayoutParams(lvp);
        } else {
            mAnimationLinearLayout = hArrow;
            mAnimationArrow = hArrowR;
            RelativeLayout.LayoutParams lvp = (RelativeLayout.LayoutParams) mAnimationLinearLayout.getLayoutParams();
            lvp.width = (int) (params.width / 5.0f);
            mAnimationLinearLayout.setLayoutParams(lvp);
        }
    }

    /**
     * Used when ZSL is off; shows the chosen container and arrow, which hideAnimation later hides.
     */
    void showArrowInPreviewStateInNoneZlsMode() {
        chooseArrowAndLineaLayout();
        if (mAnimationLinearLayout != null && mAnimationArrow != null) {
            mAnimationLinearLayout.setVisibility(View.VISIBLE);
            mAnimationArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the UI thread, where the runnable reads mCaptureState, so it acts on the latest
     * state stored. Saving hides the hint, preview clears the bar image, and any other state
     * refreshes the hint.
     */
    public void onCaptureStateChanged(AbstractPanoramaState state) {
        mCaptureState = state;
        ActivityUtil.runOnUiThread((Activity) mContext.getContext(), new Runnable() {
            @Override
            public void run() {
                if (mCaptureState instanceof BackPanoramaSavingState) {
                    hideHint();
                } else if (mCaptureState instanceof BackPanoramaPreviewState) {
                    mGuideBarImage.setImageBitmap(null);
                } else {
                    updateHint();
                }
            }
        });
    }

    public void setWindowFocusStatusListener(OnWindowFocusStatusListener listener) {
        mWindowFocusStatusListener = listener;
    }
}
