/*
 * Places the tip container according to device orientation and hosts a hint view and a toast view
 * for the tip service. The constructor creates both tip views and fetches the bus from the camera
 * activity's UI controller; registration on that bus follows window attach and detach. init reads
 * display metrics and dimensions, applies the layout, then binds both views to the tip service,
 * the tips layout and the conflict manager. Orientation events store the new angle, recompute the
 * margins and reapply the layout params.
 */
package com.huawei.camera2.ui.container;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.TipService;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.platform.DefaultTipsPlatformService;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.RotateLayout;
import com.huawei.camera2.ui.element.TipViewImpl;
import com.huawei.camera2.utils.AppUtil;
import com.squareup.otto.Subscribe;

/**
 * Tip area container.
 */
public class TipArea extends RotateLayout implements PluginManager.CurrentModeChangedListener {
    /**
     * Last valid device orientation in degrees; starts at 0 and is updated by orientation events.
     */
    private int orientation;
    private Context context;
    private int mTipsWidth;
    private int mTipMarginHorizon;
    private TipViewImpl tipViewHint;
    private TipViewImpl tipViewToast;
    //for single tip
    private int mTipsMarginScreenLeft = 0;
    /**
     * Top offset used in the 90 and 270 layouts, recomputed from the screen ratio each time the
     * layout is applied.
     */
    private int mTipsMarginScreenTop = 0;
    /**
     * Display size captured once in init from the default display metrics; zero before that.
     */
    private int mWindowHeight = 0;
    private int mWindowWidth = 0;
    private Bus mBus;

    /**
     * The context must be a CameraActivity, since initBus casts it.
     */
    public TipArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mTipsMarginScreenLeft = 0;
        this.orientation = 0;
        this.context = context;
        tipViewHint = new TipViewImpl(context, TipConfiguration.Type.TIP_HINT);
        tipViewToast = new TipViewImpl(context, TipConfiguration.Type.TIP_TOAST);
        initBus();
    }

    /**
     * Swaps so width is the long side, then chooses the offset by aspect ratio within 0.05.
     * Example: 1080x1920 gives 1.78, neither 4:3 nor square, so with a 600 px tip width the margin
     * is (1920 - 600) / 2 = 660. At 1440x1080, which is 4:3, it is (1440 - 600) / 2 = 420 plus 42
     * dp.
     */
    private void calculateMarginTop() {
        int width = mWindowWidth;
        int height = mWindowHeight;
        if (width < height) {
            width = mWindowHeight;
            height = mWindowWidth;
        }
        double ratioScreen = (double) width / height;
        if (Math.abs(ratioScreen - 1.3333333333333333) < 0.05) {
            mTipsMarginScreenTop = (width - mTipsWidth) / 2 + AppUtil.dpToPixel(42);
        } else if (Math.abs(ratioScreen - 1.0) < 0.05) {
            mTipsMarginScreenTop = mWindowWidth / 3 + (width - mTipsWidth) / 2;
        } else {
            mTipsMarginScreenTop = (mWindowHeight - mTipsWidth) / 2;
        }
    }

    /**
     * Clears every rule the orientation cases add, so turning from 90 to 270 does not leave
     * ALIGN_PARENT_LEFT combined with ALIGN_PARENT_RIGHT.
     */
    private void removeRule(RelativeLayout.LayoutParams layoutParams) {
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
    }

    /**
     * Recomputes the top offset even when the angle is -1 and returns before touching the layout,
     * otherwise rotates the content and rebuilds the layout params.
     */
    private void setLayoutOrientation(int currentOrientation, boolean withAnimation) {
        calculateMarginTop();
        if (currentOrientation == -1) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        setOrientation(currentOrientation, withAnimation);
        removeRule(layoutParams);
        switch (currentOrientation) {
            // Upright or upside down: a bar mTipsWidth wide pinned top-left, centered horizontally
            // by the screen-left margin and pushed down by mTipMarginHorizon.
            case 0:
            case 180:
                layoutParams.width = mTipsWidth;
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.setMargins(mTipsMarginScreenLeft, mTipMarginHorizon, mTipsMarginScreenLeft, 0);
                setLayoutParams(layoutParams);
                break;
            // Sideways the bar runs vertically with height mTipsWidth, 60 px from the left edge at
            // 90 degrees and from the right edge at 270.
            case 90:
                layoutParams.height = mTipsWidth;
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                layoutParams.setMargins(60, mTipsMarginScreenTop, 0, 0);
                setLayoutParams(layoutParams);
                break;
            case 270:
                layoutParams.height = mTipsWidth;
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.setMargins(0, mTipsMarginScreenTop, 60, 0);
                setLayoutParams(layoutParams);
                break;
            default:
        }
    }

    /**
     * Initialize tip view.
     *
     * @param manager         Tips conflict manager.
     * @param platformService Service list.
     */
    public void init(ConflictManager manager, PlatformService platformService) {
        LinearLayout tipsLayout = (LinearLayout) findViewById(R.id.camera_tips_layout);
        mTipsWidth = context.getResources().getDimensionPixelSize(R.dimen.camera_tips_width);
        mTipMarginHorizon = context.getResources().getDimensionPixelSize(R.dimen.tips_area_margin_top);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dd = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dd);
        mWindowHeight = dd.heightPixels;
        mWindowWidth = dd.widthPixels;
        // Centers the bar horizontally: a 1080 px wide screen and a 600 px bar give a margin of
        // 240.
        mTipsMarginScreenLeft = (dd.widthPixels - mTipsWidth) / 2;
        // Runs after the metrics and dimensions are set, because calculateMarginTop and the layout
        // cases read them.
        setLayoutOrientation(this.orientation, true);

        // The cast requires the service registered for TipsPlatformService to be the default
        // implementation.
        DefaultTipsPlatformService tipsPlatformService =
                (DefaultTipsPlatformService) platformService.getService(TipsPlatformService.class);
        TipService tipService = tipsPlatformService.getTipService();
        tipService.bindTipView(tipViewHint);
        tipService.bindTipView(tipViewToast);
        // The hint is added before the toast, so it comes first in the linear layout.
        tipsLayout.addView(tipViewHint);
        tipsLayout.addView(tipViewToast);
        manager.addChildConflictable(tipViewHint);
        manager.addChildConflictable(tipViewToast);
    }

    /**
     * Fetches the bus only once, and only when the activity already has a UI controller; otherwise
     * the tip area stays off the bus.
     */
    public void initBus() {
        UIController uiController = ((CameraActivity) getContext()).getUIController();
        if (mBus == null && uiController != null) {
            mBus = ((CameraActivity) getContext()).getUIController().getBus();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only when a bus was found; detach mirrors this, so the subscription lasts
        // exactly while the view is attached.
        if (mBus != null) {
            this.mBus.register(this);
        }
    }

    @Override
    public void onCurrentModeChanged(ModePluginWrap modePluginWrap) {
        // add for interface definition
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBus != null) {
            this.mBus.unregister(this);
        }
    }

    @Subscribe
    public void onOrientationChanged(OrientationChanged event) {
        // -1 is ignored so the area keeps its last layout.
        if (event == null || event.orientationChanged == -1) {
            return;
        }
        this.orientation = event.orientationChanged;
        setLayoutOrientation(this.orientation, true);
    }

    @Override
    public void setOrientation(int orientation, boolean withAnimation) {
        super.setOrientation(orientation, withAnimation);
    }
}
