/*
 * A vertical zoom control that appears at whichever screen edge the user drags along. setEvent
 * receives raw touch events. A press inside the left or right edge strip arms it, and a mostly
 * vertical drag past the minimum distance moves the bar and its label to that side, shows them and
 * forwards the finger's Y to the wave bar's scale; lifting the finger fades the bar again.
 * WaveVerticalBar holds the value and draws the scale, and it calls back here through the ScaleBar
 * moving callbacks so the direction switcher and ratio label are re-centred at the reported Y. A
 * user-action callback registered in init hides the bar when ACTION_CLICK_PRO_LEVEL_1_MENU arrives
 * with true.
 */
package com.huawei.camera2.ui.element;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.UIUtil;
import com.huawei.camera2.utils.Util;

public class ZoomVerticalBar extends ConflictableRelativeLayout implements ScaleBar.MovingListener, SeekBarController {
    /**
     * Read once when the class loads; together with the bar width it bounds the right-edge strip
     * in isCurveBarArea.
     */
    private static final int SCREEN_WIDTH = AppUtil.getScreenWidth();
    private static final int ZOOM_VERTICAL_BAR_WIDTH = AppUtil.getDimensionPixelSize(R.dimen.zoom_vartical_bar_width);
    /**
     * Minimum vertical travel in pixels. setEvent uses it as the threshold for showing the bar,
     * and isVerticalSliding uses it as the slide threshold.
     */
    private static final int moveMindisstance = AppUtil.getDimensionPixelSize(R.dimen.zoom_scale_bar_move_minspace);
    /**
     * Edge code of the latest point as returned by isCurveBarArea: 0 outside both strips, 1 for
     * the left strip, 2 for the right strip.
     */
    private int direction;
    private ImageView directionSwitcher;
    /**
     * Edge code captured at ACTION_DOWN; while the bar is visible, moves on the other side are
     * refused.
     */
    private int downDirection;
    private float downX;
    private float downY;
    private UserActionService.Callback hideWhenLevel2MenuShown;
    /**
     * True only when the current gesture began inside an edge strip; move events are ignored
     * otherwise.
     */
    private boolean isCurveArea;
    /**
     * When false, a qualifying drag only reports onVisible(true) to the listener instead of
     * showing the bar.
     */
    private boolean isEnabled = true;
    /**
     * Side the bar was last anchored to; starts as false, meaning the right side.
     */
    private boolean isLeft = false;
    /**
     * Set once the finger passes over the scale's highlight area; until then, moves do not change
     * the value.
     */
    private boolean movable;
    protected int priority = 1;
    private TextView tvZoomRatio;
    private VisibleListener visibleListener;
    private WaveVerticalBar waveVerticalBar;
    /**
     * x1/y1 hold the reference point for the vertical-slide test; x2/y2 hold the latest move
     * position.
     */
    private float x1;
    private float x2;
    private float y1;
    private float y2;

    public ZoomVerticalBar(Context context) {
        super(context);
        // Hides the bar only when the action's value is Boolean true; the callback does nothing
        // until init registers it.
        this.hideWhenLevel2MenuShown = new UserActionService.Callback() {
            public void onKeyEvent(KeyEvent event) {
            }

            public void onAction(UserActionService.UserAction action, Object value) {
                if (UserActionService.UserAction.ACTION_CLICK_PRO_LEVEL_1_MENU == action && value != null && ((Boolean) value).booleanValue()) {
                    ZoomVerticalBar.this.hide();
                }
            }
        };
        initView(context);
    }

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.zoom_vertical_bar, this, true);
        this.waveVerticalBar = (WaveVerticalBar) findViewById(R.id.wave_vertical_bar);
        this.directionSwitcher = (ImageView) findViewById(R.id.wave_direction_switcher);
        this.tvZoomRatio = (TextView) findViewById(R.id.tv_zoom_ratio);
        Util.setLKTypeFace(this.tvZoomRatio.getContext(), new TextView[]{this.tvZoomRatio});
        if (!CustomConfigurationUtil.isDMSupported()) {
            this.tvZoomRatio.setBackground(null);
        }
        this.waveVerticalBar.setScaleMovingListener(this);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.waveVerticalBar.getLayoutParams();
        // Only the bottom margin is rewritten, through AppUtil.toBaseDimension; the other three
        // margins are kept.
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, AppUtil.toBaseDimension(layoutParams.bottomMargin));
        this.waveVerticalBar.setLayoutParams(layoutParams);
    }

    /**
     * Action codes are the MotionEvent constants: 0 down, 1 up, 2 move, 3 cancel. Returns true
     * only for move events handled after a vertical slide that began in an edge strip, so down, up
     * and cancel always pass through. Multi-touch is rejected first, which leaves pinch gestures
     * to other handlers.
     */
    public boolean setEvent(View relatedView, MotionEvent event) {
        if (event.getPointerCount() > 1) {
            return false;
        }
        switch (event.getAction()) {
            case 0:
                this.downY = event.getRawY();
                this.downX = event.getRawX();
                this.y1 = this.downY;
                this.x1 = this.downX;
                this.movable = false;
                this.direction = isCurveBarArea(this.downX, this.downY);
                this.downDirection = this.direction;
                if (this.direction == 0) {
                    this.isCurveArea = false;
                    return false;
                }
                this.isCurveArea = true;
                // A press in either strip starts one action on the wave bar. The matching
                // setOneActionStop on up or cancel runs only when the press side matches isLeft.
                setOneActionStart();
                return false;
            case 1:
                boolean downOnBarSide = false;
                // Visibility 0 is View.VISIBLE. The scale is released and the bar faded only for
                // gestures that began in a strip.
                if (this.waveVerticalBar.getVisibility() == 0 && this.downDirection != 0) {
                    this.waveVerticalBar.getScaleBar().onUp();
                    fade();
                }
                this.movable = false;
                int i = this.downDirection;
                // The action is stopped only when the press side matches the bar's side, for
                // example a left-strip press (1) while isLeft is true.
                if (i == 1 && this.isLeft) {
                    downOnBarSide = true;
                } else {
                    if (i == 2 && !this.isLeft) {
                        downOnBarSide = true;
                    }
                }
                if (downOnBarSide) {
                    setOneActionStop();
                }
                // Reset so the next gesture starts without a stale edge code; downDirection is
                // overwritten at the next down.
                this.direction = 0;
                return false;
            case 2:
                if (!this.isCurveArea) {
                    return false;
                }
                this.y2 = event.getRawY();
                this.x2 = event.getRawX();
                // Non-vertical moves are not consumed, so horizontal swipes from the edge reach
                // other handlers.
                if (!isVerticalSliding()) {
                    return false;
                }
                this.direction = isCurveBarArea(this.x2, this.y2);
                if (this.direction == 0 && this.downDirection == 0) {
                    return false;
                }
                if (this.direction != 0) {
                    // The bar is switched to this side and shown only after the finger has
                    // travelled at least moveMindisstance vertically from the press point.
                    if (Math.abs(this.y2 - this.downY) >= ((float) moveMindisstance)) {
                        if (!this.isEnabled) {
                            if (this.visibleListener != null) {
                                this.visibleListener.onVisible(true);
                            }
                            return false;
                        }
                        boolean leftStrip;
                        if (this.direction == 1) {
                            leftStrip = true;
                        } else {
                            leftStrip = false;
                        }
                        // Switching sides re-anchors the bar, switcher and label before they are
                        // placed at the wave bar's current Y.
                        this.isLeft = leftStrip;
                        updateDirection(this.isLeft);
                        updateViews(this.waveVerticalBar.getRawYPosition());
                        cancelFade();
                        if (this.waveVerticalBar.getVisibility() != 0) {
                            show();
                        }
                    }
                }
                // Once set, movable stays true for the rest of the gesture; it is cleared only on
                // down and up.
                if (this.waveVerticalBar.getScaleBar().isHighlightAreaByRawY((int) this.y2)) {
                    this.movable = true;
                }
                // While the bar is visible, a drag that has crossed to the opposite strip is not
                // consumed and does not move the scale.
                if (this.waveVerticalBar.getVisibility() == 0 && this.downDirection != this.direction && this.downDirection != 0 && this.direction != 0) {
                    return false;
                }
                // The scale follows the finger only on the side where the gesture began.
                if (this.waveVerticalBar.getVisibility() == 0 && this.movable && this.downDirection == this.direction) {
                    this.waveVerticalBar.getScaleBar().onMoving((int) this.y2);
                }
                // x1/y1 advance only when X has changed. While X stays the same, isVerticalSliding
                // keeps measuring from the older reference point, so the vertical distance grows.
                if (Math.abs(this.x2 - this.x1) < 0.01f) {
                    return true;
                }
                this.x1 = this.x2;
                this.y1 = this.y2;
                return true;
            // Cancel stops the action under the same side rule as up. It neither releases the
            // scale nor fades the bar, and direction is not reset.
            case 3:
                downOnBarSide = false;
                if (this.downDirection == 1 && this.isLeft) {
                    downOnBarSide = true;
                } else {
                    if (this.downDirection == 2 && !this.isLeft) {
                        downOnBarSide = true;
                    }
                }
                if (downOnBarSide) {
                    setOneActionStop();
                }
                return false;
            default:
                return false;
        }
    }

    // Vertical when the horizontal/vertical ratio is below tan(30 degrees) and the vertical distance is large enough
    private boolean isVerticalSliding() {
        // Example: dx=10 and dy=40 give a ratio of 0.25, so the slide counts if 40 exceeds
        // moveMindisstance. A zero dy makes the float ratio infinite or NaN, so the test fails
        // instead of throwing.
        if (((float) Math.abs(this.x2 - this.x1)) / ((float) Math.abs(this.y2 - this.y1)) < 0.577f && Math.abs(this.y2 - this.y1) > ((float) moveMindisstance)) {
            return true;
        }
        return false;
    }

    private void fade() {
        this.waveVerticalBar.fade();
    }

    private void cancelFade() {
        this.waveVerticalBar.cancelFade();
    }

    /**
     * Forwards every styling and range argument to the wave bar unchanged, then registers the hide
     * callback with the given service.
     */
    public void init(float min, float max, float startVal, String iconBarDrawablePrefix, String iconBarPressedDrawablePrefix, String iconTopHighlightDrawableName, int topHighlightColor, float sweepStartAngle, float sweepOffAngle, int textColor, Drawable waveBg, Drawable waveFg, Drawable startIconBarPressed, Drawable endIconBarPressed, String zoomBarPerfix, int textSize, boolean hasStartAngleIcon, boolean hasEndAngleIcon, boolean hasTopHighlight, RangeConfiguration rangeConfiguration, UserActionService userActionService) {
        this.waveVerticalBar.init(min, max, startVal, iconBarDrawablePrefix, iconBarPressedDrawablePrefix, iconTopHighlightDrawableName, topHighlightColor, sweepStartAngle, sweepOffAngle, textColor, waveBg, waveFg, startIconBarPressed, endIconBarPressed, zoomBarPerfix, textSize, hasStartAngleIcon, hasEndAngleIcon, hasTopHighlight, rangeConfiguration);
        userActionService.addCallback(this.hideWhenLevel2MenuShown);
    }

    /**
     * RelativeLayout's layout pass places the switcher and label from their rules, so their manual
     * Y placement from updateViews is reapplied afterwards.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateViews(this.waveVerticalBar.getRawYPosition());
    }

    public void setValueTo(float value, boolean sendBroadcast) {
        this.waveVerticalBar.setValueTo(value, sendBroadcast);
    }

    public void setValueBy(float percent) {
        this.waveVerticalBar.setValueBy(percent);
    }

    public void onStartTouching(ScaleBar scaleBar) {
        updateViews(this.waveVerticalBar.getRawYPosition());
    }

    /**
     * The float passed as curAngle is truncated and used as the raw Y on which the switcher and
     * label are centred.
     */
    public void moving(ScaleBar scaleBar, float curAngle) {
        updateViews((int) curAngle);
    }

    public void onStartMoving(ScaleBar scaleBar) {
    }

    public void onStopTouching(ScaleBar scaleBar) {
    }

    /**
     * Centres the switcher and label vertically on rawY without changing their left or right
     * edges, then refreshes the label text from the scale's current value. Example: a 60 px tall
     * label at rawY 500 is laid out from 470 to 530.
     */
    private void updateViews(int rawY) {
        this.directionSwitcher.layout(this.directionSwitcher.getLeft(), rawY - (this.directionSwitcher.getMeasuredHeight() / 2), this.directionSwitcher.getRight(), (this.directionSwitcher.getMeasuredHeight() / 2) + rawY);
        this.tvZoomRatio.layout(this.tvZoomRatio.getLeft(), rawY - (this.tvZoomRatio.getMeasuredHeight() / 2), this.tvZoomRatio.getRight(), (this.tvZoomRatio.getMeasuredHeight() / 2) + rawY);
        String str = "";
        // In right-to-left layouts the X goes before the number, so a value formatted as 2.5 reads
        // X2.5 instead of 2.5X.
        if (UIUtil.isLayoutDirectionRTL(getContext())) {
            str = "X" + LocalizeUtil.getLocalizeDecimal(this.waveVerticalBar.getScaleBar().getCurrentValue(), 1, 1);
        } else {
            str = LocalizeUtil.getLocalizeDecimal(this.waveVerticalBar.getScaleBar().getCurrentValue(), 1, 1) + "X";
        }
        this.tvZoomRatio.setText(str);
    }

    public void changed(MenuConfiguration menuconfiguration) {
        this.waveVerticalBar.changed(menuconfiguration);
    }

    public ImageView getDirectionSwitcher() {
        return this.directionSwitcher;
    }

    /**
     * Rules 9 and 11 are RelativeLayout.ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT. The opposite
     * rule is removed first so the view is never anchored to both edges, and the switcher gets no
     * padding on the edge it is anchored to. A null view is ignored.
     */
    private void addDirectionLeftRule(View v) {
        if (v != null) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (v == this.directionSwitcher) {
                v.setPadding(0, 15, 15, 15);
            }
            rp.removeRule(11);
            rp.addRule(9);
            v.setLayoutParams(rp);
        }
    }

    /**
     * Mirror of addDirectionLeftRule: anchors the view to the right parent edge and drops the
     * switcher's right padding.
     */
    private void addDirectionRightRule(View v) {
        if (v != null) {
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (v == this.directionSwitcher) {
                v.setPadding(15, 15, 0, 15);
            }
            rp.removeRule(9);
            rp.addRule(11);
            v.setLayoutParams(rp);
        }
    }

    /**
     * The bar and label sit on the chosen edge while the switcher is anchored to the opposite
     * parent edge; the wave bar is then given the same side.
     */
    private void updateDirection(boolean isLeft) {
        if (isLeft) {
            addDirectionLeftRule(this.waveVerticalBar);
            addDirectionRightRule(this.directionSwitcher);
            addDirectionLeftRule(this.tvZoomRatio);
        } else {
            addDirectionRightRule(this.waveVerticalBar);
            addDirectionLeftRule(this.directionSwitcher);
            addDirectionRightRule(this.tvZoomRatio);
        }
        this.waveVerticalBar.updateDirection(isLeft);
    }

    /**
     * The left strip includes both ends, 0 and ZOOM_VERTICAL_BAR_WIDTH; the right strip excludes
     * both of its ends. So with a width of 100 on a 1080 px screen, x=40 gives 1, x=1000 gives 2,
     * and x=980, x=1080 and x=500 all give 0.
     */
    private int isCurveBarArea(float x, float y) {
        if (x >= 0.0f && x <= ((float) ZOOM_VERTICAL_BAR_WIDTH)) {
            return 1;
        }
        if (x <= ((float) (SCREEN_WIDTH - ZOOM_VERTICAL_BAR_WIDTH)) || x >= ((float) SCREEN_WIDTH)) {
            return 0;
        }
        return 2;
    }

    public boolean isHandleEvent(MotionEvent event) {
        return true;
    }

    public void setOneActionStart() {
        this.waveVerticalBar.setOneActionStart();
    }

    public void setOneActionStop() {
        this.waveVerticalBar.setOneActionStop();
    }

    public View getZoomRatioView() {
        return this.tvZoomRatio;
    }

    /**
     * Once a listener is held, later calls have no effect.
     */
    public void setVisibleListener(VisibleListener visibleListener) {
        if (this.visibleListener == null) {
            this.visibleListener = visibleListener;
        }
    }

    public void setEnable(boolean enable) {
        this.isEnabled = enable;
    }

    /**
     * Hiding uses visibility 4 (INVISIBLE), so the children keep their layout space; it also
     * cancels any fade and calls setNeedShow(false).
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            this.waveVerticalBar.setVisibility(0);
            this.directionSwitcher.setVisibility(0);
            this.tvZoomRatio.setVisibility(0);
            return;
        }
        cancelFade();
        setNeedShow(false);
        this.waveVerticalBar.setVisibility(4);
        this.directionSwitcher.setVisibility(4);
        this.tvZoomRatio.setVisibility(4);
    }

    /**
     * super.show() runs with priority 0. Afterwards priority is set to 1, whatever it was before
     * the call.
     */
    public void show() {
        setPriority(0);
        super.show();
        setPriority(1);
    }
}
