/*
 * Base view for one camera menu option. It binds a first-level MenuConfiguration and a
 * second-level OptionConfiguration, and draws a lock marker for the second level's selected
 * option. onDraw reads that option's lock status on every frame. For LOCKABLE or LOCKED it paints,
 * with the shared dotPaint, a small dot when CustomConfigurationUtil.isDMSupported() and a star
 * otherwise. The dotPaint colour and alpha are set by initView, onDraw and setPressed. A long
 * click flips the lock status and re-applies the matching first-level option value through
 * changeValue, while update copies the second level's enabled and gray flags onto this view.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.constant.LockStatus;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

public abstract class AbstractOptionView extends LinearLayout implements OptionView, OnLongClickListener {
    protected final LayoutInflater inflater;
    protected LinearLayout layoutMenuItem;
    /**
     * Only onLongClick reads this, casting it to OptionConfiguration to search its options.
     */
    private MenuConfiguration level1Configuration;
    /**
     * Stays null until initView receives an OptionConfiguration; while it is null, onDraw draws no
     * marker, update does nothing and onLongClick returns at once.
     */
    protected OptionConfiguration level2Configuration;
    protected Paint dotPaint;
    /**
     * Alpha out of 255 that is applied to dotPaint before each marker is drawn; 178 is the
     * inactive, unpressed value.
     */
    private int lockStatusAlpha = 178;
    /**
     * Selects the selected-text colour in initView and the brighter alpha pair in setPressed; this
     * class never sets it.
     */
    protected boolean isDotActive = false;
    protected OptionView.VisibilityChangeListener onLevel2ConfigurationVisibilityChangeListener;
    private Path path;

    public AbstractOptionView(Context context) {
        this(context, null);
    }

    public AbstractOptionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractOptionView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public AbstractOptionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.inflater = LayoutInflater.from(context);
        this.dotPaint = new Paint();
        // 16777215 is 0x00FFFFFF, which is RGB white with zero alpha; drawLockStatus sets the
        // alpha before every paint, so the marker shows as white.
        this.dotPaint.setColor(16777215);
        this.dotPaint.setAntiAlias(true);
        this.dotPaint.setDither(true);
        this.dotPaint.setStyle(Style.FILL);
        this.dotPaint.setStrokeJoin(Join.ROUND);
        this.dotPaint.setStrokeCap(Cap.ROUND);
        // LinearLayout skips onDraw by default, so without this the lock marker would never be
        // painted.
        setWillNotDraw(false);
        // createView runs inside this constructor, before any subclass field initialisers run, so
        // implementations cannot rely on their own instance fields being set.
        createView();
        setGravity(17);
    }

    abstract void createView();

    protected void initLayout() {
        // -2 is WRAP_CONTENT, and weight 1.0 shares spare space along the parent's orientation;
        // layoutMenuItem must already have been assigned by createView.
        LayoutParams layoutParams = new LayoutParams(-2, -2, 1.0f);
        this.layoutMenuItem.setLayoutParams(layoutParams);
    }

    @Override
    public void initView(MenuConfiguration level1Configuration, MenuConfiguration level2Configuration) {
        this.level1Configuration = level1Configuration;
        // Any other type leaves the view unbound: no layout, no repaint and no long-click
        // listener.
        if (level2Configuration instanceof OptionConfiguration) {
            this.level2Configuration = (OptionConfiguration) level2Configuration;
            // isDotActive only takes effect here if it is set before this call.
            this.dotPaint.setColor(this.isDotActive ? getContext().getColor(R.color.selected_text_color) : 16777215);
            initLayout();
            invalidate();
            setOnLongClickListener(this);
        }
    }

    private float degree2Radian(int degree) {
        // For example, 36 degrees gives pi/5, which is about 0.628.
        return (float) ((3.141592653589793d * ((double) degree)) / 180.0d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Because the status is re-read every frame, an invalidate after changing it is enough to
        // redraw; UNLOCKABLE and any other status draw nothing.
        if (this.level2Configuration != null) {
            LockStatus status = this.level2Configuration.getSelectedOption().getLockStatus();
            if (LockStatus.LOCKABLE.equals(status)) {
                this.dotPaint.setColor(16777215);
                drawLockStatus(canvas);
            } else if (LockStatus.LOCKED.equals(status)) {
                this.dotPaint.setColor(getContext().getColor(R.color.selected_text_color));
                drawLockStatus(canvas);
            }
        }
    }

    private void drawLockStatus(Canvas canvas) {
        // setAlpha after setColor replaces the colour's own alpha, so the idle marker is drawn at
        // 178/255.
        this.dotPaint.setAlpha(this.lockStatusAlpha);
        if (CustomConfigurationUtil.isDMSupported()) {
            // Both branches anchor at half the width plus 11.5dp across and 8.5dp down; this
            // branch draws a dot of 1.5dp radius centred there.
            canvas.drawCircle(((float) (getWidth() / 2)) + Util.dpToPixel(11.5f, getContext()), Util.dpToPixel(8.5f, getContext()), Util.dpToPixel(1.5f, getContext()), this.dotPaint);
            return;
        }
        canvas.drawPath(getStarPath(), this.dotPaint);
    }

    // Five-pointed star drawn to the right of the view's horizontal centre.
    private Path getStarPath() {
        // The outer points lie on a circle of radius r centred at (x + r·cos18°, y + r), and edge
        // = r·sin18°/cos36° places the inner points. With r = 3px the top point is (x+2.85, y),
        // the side points are at x and x+5.71 on y+2.07, and the bottom points are on y+5.43.
        float r = Util.dpToPixel(3.0f, getContext());
        float angle = degree2Radian(36);
        float edge = (float) ((((double) r) * Math.sin((double) (angle / 2.0f))) / Math.cos((double) angle));
        this.path = new Path();
        float x = ((float) (getWidth() / 2)) + Util.dpToPixel(11.5f, getContext());
        float y = Util.dpToPixel(8.5f, getContext());
        // Ten vertices run clockwise from the top point, alternating outer and inner, and close
        // joins the last inner vertex back to the top.
        this.path.moveTo(x + (float) (((double) r) * Math.cos((double) (angle / 2.0f))), y);
        this.path.lineTo(x + (float) ((((double) r) * Math.cos((double) (angle / 2.0f))) + (((double) edge) * Math.sin((double) angle))),
                y + (float) (((double) r) - (((double) r) * Math.sin((double) (angle / 2.0f)))));
        this.path.lineTo(x + (float) (2.0d * (((double) r) * Math.cos((double) (angle / 2.0f)))),
                y + (float) (((double) r) - (((double) r) * Math.sin((double) (angle / 2.0f)))));
        this.path.lineTo(x + (float) ((((double) r) * Math.cos((double) (angle / 2.0f))) + (((double) edge) * Math.cos((double) (angle / 2.0f)))),
                y + (float) (((double) r) + (((double) edge) * Math.sin((double) (angle / 2.0f)))));
        this.path.lineTo(x + (float) ((((double) r) * Math.cos((double) (angle / 2.0f))) + (((double) r) * Math.sin((double) angle))),
                y + (float) (((double) r) + (((double) r) * Math.cos((double) angle))));
        this.path.lineTo(x + (float) (((double) r) * Math.cos((double) (angle / 2.0f))), y + (r + edge));
        this.path.lineTo(x + (float) ((((double) r) * Math.cos((double) (angle / 2.0f))) - (((double) r) * Math.sin((double) angle))),
                y + (float) (((double) r) + (((double) r) * Math.cos((double) angle))));
        this.path.lineTo(x + (float) ((((double) r) * Math.cos((double) (angle / 2.0f))) - (((double) edge) * Math.cos((double) (angle / 2.0f)))),
                y + (float) (((double) r) + (((double) edge) * Math.sin((double) (angle / 2.0f)))));
        this.path.lineTo(x, y + (float) (((double) r) - (((double) r) * Math.sin((double) (angle / 2.0f)))));
        this.path.lineTo(x + (float) ((((double) r) * Math.cos((double) (angle / 2.0f))) - (((double) edge) * Math.sin((double) angle))),
                y + (float) (((double) r) - (((double) r) * Math.sin((double) (angle / 2.0f)))));
        this.path.close();
        return this.path;
    }

    @Override
    public boolean onLongClick(View v) {
        LockStatus lookStatus;
        OptionConfiguration selectableConfiguration = this.level2Configuration;
        if (selectableConfiguration == null) {
            return true;
        }
        LockStatus status = selectableConfiguration.getSelectedOption().getLockStatus();
        // LOCKABLE and LOCKED swap; every other status, null included, becomes UNLOCKABLE.
        if (LockStatus.LOCKABLE.equals(status)) {
            lookStatus = LockStatus.LOCKED;
        } else if (LockStatus.LOCKED.equals(status)) {
            lookStatus = LockStatus.LOCKABLE;
        } else {
            lookStatus = LockStatus.UNLOCKABLE;
        }
        selectableConfiguration.getSelectedOption().setLockStatus(lookStatus);
        // Requires the first-level configuration to be an OptionConfiguration; any other type
        // throws ClassCastException here.
        OptionConfiguration level1Configuration = (OptionConfiguration) this.level1Configuration;
        OptionConfiguration.Option valueOption = null;
        for (OptionConfiguration.Option option : level1Configuration.getOptions()) {
            // This is an identity match: the first-level option that owns this exact second-level
            // object supplies the value to re-apply.
            if (selectableConfiguration == option.getNextLevelConfiguration()) {
                valueOption = option;
                break;
            }
        }
        // By this point the new status is already stored, but without an owning option there is no
        // repaint and no changeValue.
        if (valueOption == null) {
            return true;
        }
        invalidate();
        level1Configuration.changeValue(valueOption.getValue());
        // Always returns true, so the long click is consumed and no ordinary click follows it.
        return true;
    }

    @Override
    public void setOnLevel2ConfigurationVisibilityChangeListener(OptionView.VisibilityChangeListener listener) {
        this.onLevel2ConfigurationVisibilityChangeListener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // In DM mode the dot keeps its current alpha whether or not it is pressed.
        if (!CustomConfigurationUtil.isDMSupported()) {
            // Active gives 243 idle and 121 pressed; inactive gives 178 idle and 89 pressed.
            this.lockStatusAlpha = this.isDotActive ? pressed ? 121 : 243 : pressed ? 89 : 178;
            invalidate();
        }
    }

    @Override
    public void update() {
        if (this.level2Configuration != null) {
            if (this.level2Configuration.isEnabled()) {
                setAlpha(1.0f);
                setEnabled(true);
            } else {
                // A configuration that is disabled but not gray keeps its alpha and enabled state
                // here and is only hidden below.
                if (this.level2Configuration.isGray()) {
                    setAlpha(0.5f);
                    setEnabled(false);
                    setChooseState(false);
                }
                // 8 is View.GONE; the listener hears of the change only after the view has been
                // hidden.
                this.level2Configuration.getView().setVisibility(8);
                if (this.onLevel2ConfigurationVisibilityChangeListener != null) {
                    this.onLevel2ConfigurationVisibilityChangeListener.onVisibilityChanged(false);
                }
            }
            // postInvalidate queues the redraw, so this also works when called off the UI thread.
            postInvalidate();
        }
    }
}
