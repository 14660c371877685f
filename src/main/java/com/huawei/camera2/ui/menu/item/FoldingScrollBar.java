/*
 * Implements a camera menu bar that switches between a small square icon and a full-width strip
 * that holds a secondary menu view, using paired fold and unfold animators. Building the view
 * inflates the layout, finds its children, and then creates the animators. These animators drive
 * the width, height and padding of unFoldingImg and the top margins of the icon and its value
 * text. setFoldMenuBar is the one switch: it cancels any running animation, then either animates
 * or snaps straight to the target layout. Unfolding starts a 3-second auto-fold timer; touch times
 * from TouchEventService and user-interaction bus events keep it alive, and a focus start folds at
 * once. Bus, touch and focus hooks are added on attach and removed on detach.
 */
package com.huawei.camera2.ui.menu.item;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.platform.service.FocusService;
import com.huawei.camera2.api.platform.service.TouchEventService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.event.UserInteractionEvent.OnUserInteraction;
import com.huawei.camera2.ui.element.ConflictableRelativeLayout;
import com.huawei.camera2.ui.element.Rotatable;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

public class FoldingScrollBar extends ConflictableRelativeLayout {
    /**
     * Dimension constants are read once, when the class loads; this one is the icon's top margin
     * when folded with its value hidden.
     */
    private static final int FOLD_ICON_MARGIN_TOP = AppUtil.getDimensionPixelSize(R.dimen.folding_menu_bar_foldicon_margintop);
    /**
     * The folded height is also used as the folded width, so the folded bar is a square.
     */
    private static final int FOLD_MANU_BAR_FOLD_HEIGHT = AppUtil.getDimensionPixelSize(R.dimen.folding_menu_bar_fold_height);
    private static final int FOLD_MANU_BAR_UNFOLD_HEIGHT = AppUtil.getDimensionPixelSize(R.dimen.folding_menu_bar_unfold_height);
    private static final int FOLD_MENU_BAR_PADDING = AppUtil.getDimensionPixelSize(R.dimen.folding_menu_bar_padding);
    private static final int ICON_MARGIN_TOP = AppUtil.getDimensionPixelSize(R.dimen.folding_menu_bar_icon_margintop);
    private static final int ICON_VALUE_MARGIN_TOP = AppUtil.getDimensionPixelSize(R.dimen.folding_menu_bar_icon_value_margintop);
    protected final Bus bus;
    protected LinearLayout barLayout;
    protected FrameLayout barDevider;
    protected FrameLayout barContent;
    /**
     * Wall-clock time of the latest touch, written by touchListener and read by the timer. Its
     * start value of -1000 means a check before any touch finds far more than 3000 ms elapsed.
     */
    protected long lastEventSystemTime = -1000;
    private final String name;
    /**
     * The animators come in fold and unfold pairs with mirrored start and end values, and each
     * pair feeds the same setter. They are created in initFoldAnimation and must exist before
     * cancelAnim or setFoldIconValueVisiable runs.
     */
    private ValueAnimator unfoldScaleAnimation;
    private ValueAnimator unfoldScaleHeightAnimation;
    private ValueAnimator unfoldValueMarginTopAnimation;
    private ValueAnimator unfoldIconMarginTopAnimation;
    private ValueAnimator foldScaleAnimation;
    private ValueAnimator foldScaleHeightAnimation;
    private ValueAnimator foldIconMarginTopAnimation;
    private ValueAnimator foldValueMarginTopAnimation;
    private Animation unfoldAlphaAnimation;
    private Animation foldAlphaAnimation;
    protected LinearLayout unFoldingImg;
    private ValueAnimator unfoldLayoutPaddingAnimation;
    private ValueAnimator foldLayoutPaddingAnimation;
    protected ImageView icon;
    protected TextView iconValue;
    protected RelativeLayout unfoldIconLayout;
    protected RelativeLayout layout;
    // Folds the bar once no touch event has happened for 3 seconds.
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Message 1 is the only message. For example, if the last touch was 1200 ms ago,
                // the message is posted again after 1800 ms, so the bar folds only after a full
                // 3000 ms without touches. The timer stops while barLayout is not visible, until
                // something posts the message again.
                case 1:
                    if (barLayout.getVisibility() == View.VISIBLE) {
                        long timePast = System.currentTimeMillis() - lastEventSystemTime;
                        if (timePast < 3000) {
                            // The pending message is removed before reposting, so only one timer
                            // is ever queued.
                            if (handler.hasMessages(1)) {
                                handler.removeMessages(1);
                            }
                            handler.sendEmptyMessageDelayed(1, 3000 - timePast);
                        } else {
                            setFoldMenuBar(true, true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The unfolded width is screenWidth - 2 * paddingStart; for example, 1080 - 2 * 48 = 984 px.
     * Both values are read once, when the view is created.
     */
    private int paddingStart = AppUtil.getDimensionPixelSize(R.dimen.folding_bar_margin_start);
    private int screenWidth = AppUtil.getScreenWidth();
    /**
     * Holds the target state. setFoldMenuBar sets it as soon as an animation starts, not when the
     * animation ends.
     */
    protected boolean isFold = true;

    private UserActionService userActionService;

    public FoldingScrollBar(Context context, Bus bus, PlatformService platformService, String menuName) {
        this(context, null, bus, platformService, menuName);
    }

    /**
     * initView runs before bus and the services are assigned, so init must touch only views. If
     * platformService is null, every service stays null: no listeners are registered and clicks
     * are not reported.
     */
    public FoldingScrollBar(Context context, AttributeSet attrs, Bus bus, PlatformService platformService, String menuName) {
        super(context, attrs);
        initView(context);
        this.bus = bus;
        this.name = menuName;
        if (platformService != null) {
            touchEventService = platformService.getService(TouchEventService.class);
            focusService = platformService.getService(FocusService.class);
            userActionService = platformService.getService(UserActionService.class);
        }
    }

    @Override
    public int getPriority() {
        return 2;
    }

    /**
     * Cancelling a running scale animator also fires its cancel listener. This snaps the layout to
     * the full folded or unfolded end state, so a reversal starts from a complete layout and not
     * from midway. Cancelling an animator that has not started fires no listener.
     */
    private void cancelAnim() {
        unFoldingImg.clearAnimation();
        barContent.clearAnimation();
        foldAlphaAnimation.cancel();
        foldScaleAnimation.cancel();
        foldScaleHeightAnimation.cancel();
        foldIconMarginTopAnimation.cancel();
        foldValueMarginTopAnimation.cancel();
        foldLayoutPaddingAnimation.cancel();
        unfoldAlphaAnimation.cancel();
        unfoldScaleAnimation.cancel();
        unfoldScaleHeightAnimation.cancel();
        unfoldIconMarginTopAnimation.cancel();
        unfoldValueMarginTopAnimation.cancel();
        unfoldLayoutPaddingAnimation.cancel();
    }

    /**
     * Does nothing when already folded. All five animators start together so width, height,
     * padding and both margins move in step, while barContent fades out.
     */
    private void foldMenuBar() {
        if (!isFold) {
            barContent.startAnimation(foldAlphaAnimation);
            foldScaleAnimation.start();
            foldScaleHeightAnimation.start();
            foldLayoutPaddingAnimation.start();
            foldIconMarginTopAnimation.start();
            foldValueMarginTopAnimation.start();
        }
    }

    /**
     * The update listeners cast each animated value to int, so createFoldingAnimator must yield
     * integer values. The icon animators take foldIconMarginTop as it is now; later changes come
     * only through setFoldIconValueVisiable.
     */
    private void initFoldAnimation() {
        unfoldAlphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.unfold_alpha_anim);
        // Unfolding widens the bar from the square folded size to the full strip width, while a
        // separate animator raises the height.
        unfoldScaleAnimation = UIUtil.createFoldingAnimator(FOLD_MANU_BAR_FOLD_HEIGHT, screenWidth - 2 * paddingStart, 300, unFoldingImg);
        unfoldScaleHeightAnimation = UIUtil.createFoldingAnimator(FOLD_MANU_BAR_FOLD_HEIGHT, FOLD_MANU_BAR_UNFOLD_HEIGHT, 300, unFoldingImg);
        unfoldLayoutPaddingAnimation = UIUtil.createFoldingAnimator(0, FOLD_MENU_BAR_PADDING, 300, unFoldingImg);
        // The value text's margin grows by exactly ICON_MARGIN_TOP, the icon's unfolded margin.
        unfoldValueMarginTopAnimation = UIUtil.createFoldingAnimator(ICON_VALUE_MARGIN_TOP, ICON_MARGIN_TOP + ICON_VALUE_MARGIN_TOP, 300, unFoldingImg);
        unfoldIconMarginTopAnimation = UIUtil.createFoldingAnimator(foldIconMarginTop, ICON_MARGIN_TOP, 300, unFoldingImg);

        unfoldScaleAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowScale = (int) animation.getAnimatedValue();
                setMenuBarWidth(unFoldingImg, nowScale);
            }
        });

        unfoldLayoutPaddingAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowPadding = (int) animation.getAnimatedValue();
                setLayoutPadding(nowPadding);
            }
        });

        unfoldScaleHeightAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowScale = (int) animation.getAnimatedValue();
                setMenuBarHeight(unFoldingImg, nowScale);
            }
        });

        unfoldIconMarginTopAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowMarginTop = (int) animation.getAnimatedValue();
                setMarginTop(nowMarginTop);
            }
        });

        unfoldValueMarginTopAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowMarginTop = (int) animation.getAnimatedValue();
                setTextViewMarginTop(nowMarginTop);
            }
        });

        // Only the width animator carries an end listener. Both end and cancel snap every property
        // to the exact unfolded values, which also covers an interruption from cancelAnim.
        unfoldScaleAnimation.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onUnFoldAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onUnFoldAnimationEnd();
            }
        });

        foldAlphaAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fold_alpha_anim);
        foldScaleAnimation = UIUtil.createFoldingAnimator(screenWidth - 2 * paddingStart, FOLD_MANU_BAR_FOLD_HEIGHT, 300, unFoldingImg);
        foldIconMarginTopAnimation = UIUtil.createFoldingAnimator(ICON_MARGIN_TOP, foldIconMarginTop, 300, unFoldingImg);
        foldValueMarginTopAnimation = UIUtil.createFoldingAnimator(ICON_MARGIN_TOP + ICON_VALUE_MARGIN_TOP, ICON_VALUE_MARGIN_TOP, 300, unFoldingImg);
        foldLayoutPaddingAnimation = UIUtil.createFoldingAnimator(FOLD_MENU_BAR_PADDING, 0, 300, unFoldingImg);
        foldScaleHeightAnimation = UIUtil.createFoldingAnimator(FOLD_MANU_BAR_UNFOLD_HEIGHT, FOLD_MANU_BAR_FOLD_HEIGHT, 300, unFoldingImg);

        foldScaleAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowScale = (int) animation.getAnimatedValue();
                setMenuBarWidth(unFoldingImg, nowScale);
            }
        });

        foldLayoutPaddingAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowPadding = (int) animation.getAnimatedValue();
                setLayoutPadding(nowPadding);
            }
        });

        foldScaleHeightAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowScale = (int) animation.getAnimatedValue();
                setMenuBarHeight(unFoldingImg, nowScale);
            }
        });

        foldIconMarginTopAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowMarginTop = (int) animation.getAnimatedValue();
                setMarginTop(nowMarginTop);
            }
        });

        foldValueMarginTopAnimation.addUpdateListener(new AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowMarginTop = (int) animation.getAnimatedValue();
                // When the fold value is hidden, the text is already GONE from the start of the
                // fold, so its margin is left alone.
                if(isFoldValueVisible){
                    setTextViewMarginTop(nowMarginTop);
                }
            }
        });

        // At the start of a fold, the value text is hidden if folded values are not shown, and
        // unFoldingImg is made visible in case it was hidden.
        foldScaleAnimation.addListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!isFoldValueVisible) {
                    iconValue.setVisibility(View.GONE);
                }
                if (unFoldingImg.getVisibility() != View.VISIBLE) {
                    unFoldingImg.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                onFoldScaleAnimationEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onFoldScaleAnimationEnd();
            }
        });

    }

    /**
     * Runs on both end and cancel. It marks the bar folded and snaps to the exact folded layout.
     */
    private void onFoldScaleAnimationEnd() {
        isFold = true;
        setFoldPadding();
    }

    private void onUnFoldAnimationEnd() {
        setUnFoldPadding();
    }

    /**
     * Width and height are both FOLD_MANU_BAR_FOLD_HEIGHT. The value text's margin and visibility
     * follow isFoldValueVisible.
     */
    private void setFoldPadding() {
        setLayoutPadding(0);
        setMenuBarWidth(unFoldingImg, FOLD_MANU_BAR_FOLD_HEIGHT);
        setMenuBarHeight(unFoldingImg, FOLD_MANU_BAR_FOLD_HEIGHT);
        setMarginTop(foldIconMarginTop);
        if(isFoldValueVisible){
            setTextViewMarginTop(ICON_VALUE_MARGIN_TOP);
        }
        if(isFoldValueVisible){
            iconValue.setVisibility(View.VISIBLE);
        }else{
           iconValue.setVisibility(View.GONE);
        }
    }

    /**
     * Only horizontal padding is animated; top and bottom padding stay 0.
     */
    private void setLayoutPadding(int padding) {
        unFoldingImg.setPadding(padding, 0, padding, 0);
    }

    /**
     * This and the following setters cast to RelativeLayout.LayoutParams, so icon, iconValue and
     * unFoldingImg must sit in RelativeLayout parents. Each call sets new layout params on every
     * animation frame.
     */
    private void setMarginTop(int marginTop) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) icon.getLayoutParams();
        params.topMargin = marginTop;
        icon.setLayoutParams(params);
    }

    private void setMenuBarHeight(View view, int scale) {
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params2.height = scale;
        view.setLayoutParams(params2);
    }

    private void setMenuBarWidth(View view, int scale) {
        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
        params2.width = scale;
        view.setLayoutParams(params2);
    }

    private void setTextViewMarginTop(int marginTop) {
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) iconValue.getLayoutParams();
        params1.topMargin = marginTop;
        iconValue.setLayoutParams(params1);
    }

    /**
     * Unfolded, the value text is always visible, whatever isFoldValueVisible says.
     */
    private void setUnFoldPadding() {
        setLayoutPadding(FOLD_MENU_BAR_PADDING);
        setMenuBarWidth(unFoldingImg, screenWidth - 2 * paddingStart);
        setMenuBarHeight(unFoldingImg, FOLD_MANU_BAR_UNFOLD_HEIGHT);
        setMarginTop(ICON_MARGIN_TOP);
        setTextViewMarginTop(ICON_VALUE_MARGIN_TOP + ICON_MARGIN_TOP);
        iconValue.setVisibility(View.VISIBLE);
    }

    /**
     * If setFoldMenuBar has just cancelled a running fold, that cancel already set isFold to true,
     * so this guard still lets the unfold start.
     */
    private void unFoldMenuBar() {
        if (isFold) {
            barContent.startAnimation(unfoldAlphaAnimation);
            unfoldScaleAnimation.start();
            unfoldScaleHeightAnimation.start();
            unfoldIconMarginTopAnimation.start();
            unfoldValueMarginTopAnimation.start();
            unfoldLayoutPaddingAnimation.start();
        }
    }

    /**
     * Pair that anchors touch event times to wall-clock time; both are refreshed on every
     * ACTION_DOWN.
     */
    protected long lastDownEventSystemTime = -1000;
    protected long lastDownEventTime = -1000;
    protected TouchEventService touchEventService;
    // Maps the event time of each touch event to wall clock time via the last down event.
    protected TouchEventService.TouchListener touchListener = new TouchEventService.TouchListener() {

        @Override
        public void dispatchTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastDownEventSystemTime = System.currentTimeMillis();
                lastDownEventTime = event.getEventTime();
            }
            // For example, a down at event time 50000 with wall clock T, then a move at event time
            // 50400, gives lastEventSystemTime = T + 400.
            lastEventSystemTime = lastDownEventSystemTime + (event.getEventTime() - lastDownEventTime);
        }

    };

    protected FocusService focusService;
    protected FocusService.FocusStateCallback focusStateCallback = new FocusService.FocusStateCallback() {
        @Override
        public void onUnLocked() {
        }

        @Override
        public void onStart(Point point, boolean value) {
            // Only a start with value true folds the bar. The view work runs on the UI thread, and
            // the cast requires the view's context to be an Activity.
            if (!value) {
                return;
            }
            ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
                @Override
                public void run() {
                    setFoldMenuBar(true, true);
                    // Removes the pending timer after folding, so no auto-fold is left queued.
                    if (handler.hasMessages(1)) {
                        handler.removeMessages(1);
                    }
                }
            });

        }

        @Override
        public void onManualFocusDistanceChanged(float distance) {
        }

        @Override
        public void onFocusModeChanged(FocusService.FocusMode lastMode) {
        }

        @Override
        public void onEnterMeteringSeparate(boolean lastValue) {

        }

        @Override
        public boolean onFocused(boolean first, boolean second) {
            return false;
        }
    };

    /**
     * The views must be found before initFoldAnimation, because the animators target unFoldingImg
     * and their listeners change icon and iconValue.
     */
    protected void init() {
        iconValue = (TextView) layout.findViewById(R.id.manual_menu_icon_value);
        Util.setLKTypeFace(getContext(), new TextView[] {iconValue});
        icon = (ImageView) layout.findViewById(R.id.manual_menu_icon);
        barLayout = (LinearLayout) layout.findViewById(R.id.manual_menu_bar_layout);
        unFoldingImg = (LinearLayout) layout.findViewById(R.id.unfolding_bar_img);
        barContent = (FrameLayout) layout.findViewById(R.id.manual_menu_bar_content);
        barDevider = (FrameLayout) layout.findViewById(R.id.manual_menu_bar_devider);
        unfoldIconLayout = (RelativeLayout) layout.findViewById(R.id.manual_menu_icon_layout);
        unfoldIconLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unfolding also starts the 3-second auto-fold timer; folding leaves any pending
                // timer in place. Both paths report the action under this bar's name.
                if (isFold) {
                    setFoldMenuBar(false, true);
                    FoldingScrollBar.this.postHideMenuBar();
                    if(userActionService != null){
                        ((UserActionService.Callback) userActionService).onAction(UserActionService.UserAction.ACTION_UNFOLD_SCROLL_BAR, name);
                    }
                } else {
                    setFoldMenuBar(true, true);
                    if(userActionService != null){
                        ((UserActionService.Callback) userActionService).onAction(UserActionService.UserAction.ACTION_FOLD_SCROLL_BAR, name);
                    }
                }

            }

        });
        initFoldAnimation();
    }

    protected void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a non-null root attaches the views to this bar and returns the root. So
        // layout is this view, and findViewById searches the new children.
        layout = (RelativeLayout) inflater.inflate(R.layout.scroll_bar_layout, this);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        // Registering with the bus is what lets the @Subscribe methods receive events; detach
        // undoes each registration.
        super.onAttachedToWindow();
        bus.register(this);
        if (touchEventService != null) {
            touchEventService.addListener(touchListener);
        }
        if (focusService != null) {
            focusService.addStateCallback(focusStateCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bus.unregister(this);
        if (touchEventService != null) {
            touchEventService.removeListener(touchListener);
        }
        if (focusService != null) {
            focusService.removeStateCallback(focusStateCallback);
        }
    }

    @Subscribe
    public void onOrientationChanged(OrientationChanged event) {
        // An orientation of -1 is ignored. Otherwise the icon layout rotates only if it implements
        // Rotatable.
        if (event == null || event.orientationChanged == -1) {
            return;
        } else {
            if (unfoldIconLayout != null && unfoldIconLayout instanceof Rotatable) {
                ((Rotatable) unfoldIconLayout).setOrientation(event.orientationChanged, true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While unfolded, or unfolding, every touch on the bar itself is consumed.
        if (isFold) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Subscribe
    public void onUserInteraction(OnUserInteraction event) {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Same restart as onUserInteraction, for callers outside the bus.
     */
    public void postHideMenuBar() {
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    /**
     * Shown by default, which goes with a folded icon margin of 0.
     */
    protected boolean isFoldValueVisible = true;
    
    protected int foldIconMarginTop = 0;
    
    /**
     * Updates both icon-margin animators so the next fold or unfold uses the new folded margin.
     * The current layout changes only at the next transition or snap. For example, after hiding
     * the value, a fold moves the icon from ICON_MARGIN_TOP to FOLD_ICON_MARGIN_TOP.
     */
    public void setFoldIconValueVisiable(boolean visiable) {
        isFoldValueVisible = visiable;
        if (!isFoldValueVisible) {
            foldIconMarginTop = FOLD_ICON_MARGIN_TOP;
        } else {
            foldIconMarginTop = 0;
        }
        unfoldIconMarginTopAnimation.setIntValues(foldIconMarginTop, ICON_MARGIN_TOP);
        foldIconMarginTopAnimation.setIntValues(ICON_MARGIN_TOP, foldIconMarginTop);
    }

    /**
     * Every change of state goes through here, and running animations are cancelled first. A fold
     * without animation also forces unFoldingImg visible, as the fold animation's start listener
     * does.
     */
    public void setFoldMenuBar(boolean isFold, boolean hasAnim) {
        cancelAnim();
        if (isFold) {
            if (hasAnim) {
                foldMenuBar();
            } else {
                setFoldPadding();
                if(unFoldingImg.getVisibility() != View.VISIBLE){
                    unFoldingImg.setVisibility(View.VISIBLE);
                }
            }
            // Set right after the animation starts, so isFold shows the target while frames are
            // still running.
            this.isFold = true;
        } else {
            if (hasAnim) {
                unFoldMenuBar();
            } else {
                setUnFoldPadding();
            }
            this.isFold = false;
        }
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setIconValue(String value) {
        iconValue.setText(value);
    }

    /**
     * Each call adds one more child to barContent, which the alpha animations fade as a whole.
     */
    public void setSecondMenuItem(View v){
        barContent.addView(v);
    }
}
