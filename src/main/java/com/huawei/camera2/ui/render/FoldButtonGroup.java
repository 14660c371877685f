/*
 * Shows a row of option icons in which child 0 displays the selected option and toggles between
 * folded and unfolded. Children 1 onward show the other options in order, skipping the selected
 * one. Unfolding hides the visible sibling views in the parent and slides the sub-icons out from
 * under the main icon. Folding slides them back and restores those siblings. Picking a sub-icon
 * converts its position to an option index, reports it through OnSelectListener and folds again.
 * The group also folds on a touch-down in the parent, on a bus OnTouchDown outside the parent's
 * visible rectangle, and on loss of window focus. changed() refreshes icons, selection and enabled
 * state from an OptionConfiguration.
 */
package com.huawei.camera2.ui.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.event.UserInteractionEvent.OnTouchDown;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * collapsible button layout.
 * show the first icon, click the first icon to unfold all icons.
 */
public class FoldButtonGroup extends LinearLayout implements MenuConfiguration.MenuConfigurationChangeListener {
    /**
     * Parallel lists indexed by option index; update and onClick read them with the same index.
     */
    private List<Drawable> drawables;
    private List<String> descriptions;
    private int currentIndex;
    /**
     * Length in milliseconds of each fold and unfold animation.
     */
    private int ANIMATION_DURATION = 300;
    private final OnSelectListener onSelectListener;
    private enum STATUS { FOLD, UNFOLD }
    private STATUS status = STATUS.FOLD;
    /**
     * Siblings hidden by unfold, kept so foldAnimation can make them visible again and then clear
     * the list.
     */
    private List<View> mHiddenViews = new ArrayList<>();
    private boolean enabled = true;
    /**
     * A single LayoutParams instance shared by every child that setChildLayoutParams handles.
     */
    private LinearLayout.LayoutParams lp;

    private final Bus bus;

    public FoldButtonGroup(Context context, List<Drawable> drawables, List<String> descs, int currentIndex,
                           final OnSelectListener onSelectListener, Bus bus) {
        super(context);
        this.drawables = drawables;
        this.descriptions = descs;
        this.currentIndex = currentIndex;
        this.onSelectListener = onSelectListener;
        this.bus = bus;
        initialize(context);
        status = STATUS.FOLD;
        fold();
    }

    /**
     * Animation for moving the sub icons
     *
     * @param isFold  To indicate the action status, FOLD or UNFOLD
     * @param offsetX the offset along X axis
     * @param offsetY the offset along Y axis
     */
    private void animation(View view, boolean isFold, int duration, float offsetX,
                          float offsetY) {
        // Only visible views are animated, so unFoldSubViews sets views VISIBLE before calling
        // this, and foldSubViews calls it before setting GONE.
        if ((view == null) || (view.getVisibility() != VISIBLE)) {
            return;
        }

        view.setEnabled(true);

        AnimationSet animation = new AnimationSet(true);
        Animation translate;
        Animation alpha;

        // In a right-to-left layout the main icon sits on the other side, so the horizontal offset
        // is mirrored.
        if (AppUtil.isLayoutDirectionRTL()) {
            offsetX = -offsetX;
        }

        // Folding moves the view from its place back by the offset while fading it out; unfolding
        // starts from that offset and fades in.
        if (isFold) {
            alpha = new AlphaAnimation(1f, 0f);
            translate = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -offsetX,
                          Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -offsetY);
        } else {
            alpha = new AlphaAnimation(0f, 1f);
            translate = new TranslateAnimation(Animation.ABSOLUTE, -offsetX, Animation.ABSOLUTE, 0f,
                          Animation.ABSOLUTE, -offsetY, Animation.ABSOLUTE, 0f);
        }
        // set duration
        translate.setDuration(duration);
        animation.addAnimation(translate);

        alpha.setDuration(duration);
        animation.addAnimation(alpha);
        animation.setInterpolator(AppUtil.getInterpolator(R.anim.cubic_bezier_interpolator_type_a));

        view.startAnimation(animation);
    }

    /**
     * The slide distance is the main icon's width times the child's position; for example a 96 px
     * icon at position 2 moves 192 px, which puts it over the main icon. Positions past the child
     * count give 0.
     */
    private float calculationAnimationMove(int i) {
        if (getChildCount() <= i) {
            return 0.0f;
        }
        int child = getChildAt(0).getWidth();

        float size = child * i;
        return size;
    }

    private void foldSubViews() {

        // Starts at 1 so the main icon stays in place.
        for (int i = 1; i < getChildCount(); i++) {
            View v = getChildAt(i);
            animation(v, true, ANIMATION_DURATION, calculationAnimationMove(i), 0);
            v.setVisibility(View.GONE);
        }
    }

    private void hideAllIconsAccordingParent(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View view = parent.getChildAt(i);
            // Hides every visible sibling except this group and records it for showHiddenTopIcons.
            if (view.getVisibility() != VISIBLE || this.equals(view)) {
                continue;
            }
            view.setVisibility(View.GONE);
            mHiddenViews.add(view);
        }
    }

    private void hideOtherTopIcons() {
        if (getParent() instanceof ViewGroup) {
            hideAllIconsAccordingParent((ViewGroup)getParent());
        }
    }

    /**
     * Creates only the main icon; update rebuilds all children when the option count differs from
     * the child count.
     */
    private void initialize(Context context) {
        View mainView = inflaterImageView();

        addView(mainView);
        mainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFoldStatus();
            }
        });
        updateUi(false);
    }

    private void onClick(View v, int i) {
        // Uses the same mapping as update: positions after the selected index map to themselves,
        // the rest shift down by one. With currentIndex 1, position 1 gives 0 and position 2 gives
        // 2.
        int index = currentIndex < i ? i : i - 1;

        if (index >= drawables.size()) {
            return;
        }
        currentIndex = index;

        if (onSelectListener != null) {
            onSelectListener.onSelect(currentIndex);
        }
        Log.d("ButtonGroup", "supportId: " + index);
        status = STATUS.FOLD;
        fold();
    }

    private void showHiddenTopIcons() {
        for (int i = 0; i < mHiddenViews.size(); ++i) {
            mHiddenViews.get(i).setVisibility(View.VISIBLE);
        }
        mHiddenViews.clear();
    }

    private void switchFoldStatus() {
        // Taps on the main icon are ignored while the group is disabled.
        if (!enabled) {
            return;
        }

        if (STATUS.FOLD == status) {
            this.status = STATUS.UNFOLD;
            Log.d("ButtonGroup", status + "");
            unfold();
        } else if (STATUS.UNFOLD == status) {
            this.status = STATUS.FOLD;
            Log.d("ButtonGroup", status + "");
            fold();
        }
    }

    private void unFoldSubViews() {
        for (int i = 1; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setVisibility(View.VISIBLE);
            animation(v, false, ANIMATION_DURATION, calculationAnimationMove(i), 0);
        }
    }

    private void update() {
        // Rebuilding removes every child, including the main icon, and recreates one child per
        // option.
        if (drawables.size() != getChildCount()) {
            buildButtonGroup(drawables.size());
        }

        int mainId = currentIndex;

        for (int i = 0; i < getChildCount() && i < drawables.size(); i++) {
            View v = getChildAt(i);

            if (!(v instanceof ImageView)) {
                continue;
            }

            int id;

            if (i == 0) {
                // The main icon is enabled only when there is more than one option to switch
                // between.
                v.setEnabled(drawables.size() > 1);
                // the id of main icon is currentIndex
                id = mainId;
            } else {
                if (status == STATUS.FOLD) {
                    v.setVisibility(INVISIBLE);
                }

                if (mainId < i) {
                    // supporting icons after the selected one map to the same index
                    id = i;
                } else {
                    // corresponding index of the supporting icon in Drawables ,to be subtracted by 1.
                    // The main button is in bitmapList and mDrawables ,
                    // and will be displaced back into bitmapList when other buttons are selected
                    id = i - 1;
                }
            }

            // update pictures
            if (id > -1 && id < drawables.size()) {
                ((ImageView)v).setImageDrawable(drawables.get(id));
                ((ImageView)v).setContentDescription(descriptions.get(id));
            }

            // A disabled group is drawn at 30 percent opacity instead of being hidden.
            if (this.enabled) {
                ((ImageView)v).setAlpha(1.0f);
            } else {
                // icon transparency
                ((ImageView)v).setAlpha(0.3f);
            }
        }
    }

    /**
     * Clears the row and adds size icons; child 0 toggles folding, and each other child captures
     * its own position for onClick.
     */
    public void buildButtonGroup(int size) {
        removeAllViews();

        for (int i = 0; i < size; i++) {
            View view = inflaterImageView();

            addView(view);
            if (i == 0) {
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchFoldStatus();
                    }
                });

            } else {
                final int position = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FoldButtonGroup.this.onClick(v, position);
                    }
                });
            }
        }
    }

    @Override
    public void changed(MenuConfiguration configuration) {
        // Ignores updates with no value and configurations that have no option list.
        if (null == configuration.getValue()) {
            return;
        }

        if (!(configuration instanceof OptionConfiguration)) {
            return;
        }

        String value = configuration.getValue();
        List<OptionConfiguration.Option> options = ((OptionConfiguration)configuration).getOptions();

        // rebuild icons when the option count changes
        if (drawables.size() != options.size()) {
            drawables = new ArrayList<>(options.size());
            descriptions = new ArrayList<>(options.size());
            for (OptionConfiguration.Option option : options) {
                drawables.add(option.getIcon());
                descriptions.add(option.getDesc());
            }
        }

        // reset selected item
        int x = 0;
        // Finds the option whose name equals the value; if none matches, x ends at options.size(),
        // and update's bounds check then leaves the main icon's image unchanged.
        for (OptionConfiguration.Option option : options) {
            if (option.getName().equals(value)) {
                break;
            }
            x++;
        }
        this.currentIndex = x;

        this.enabled = configuration.isEnabled();
        this.setEnabled(this.enabled);

        Log.d("ButtonGroup", "changed value=" + value + ", enabled=" + this.enabled);

        this.updateUi(false);
    }

    /**
     * Does nothing, including no status change, while the group is not visible.
     */
    public void fold() {
        if (this.getVisibility() != VISIBLE) {
            return;
        }
        this.status = STATUS.FOLD;
        foldAnimation();
        this.updateUi(false);
    }

    protected void foldAnimation() {
        if (getVisibility() != VISIBLE) {
            return;
        }

        // sub icons slide left and disappear
        foldSubViews();
        // show hidden left and right icons, exclude this icon
        showHiddenTopIcons();
    }

    protected View inflaterImageView() {
        RotateImageView imageView = new RotateImageView(this.getContext());
        setChildLayoutParams(imageView);
        return imageView;
    }

    @Override
    protected void onAttachedToWindow() {
        // Any touch-down on the parent folds an unfolded group; the listener returns false, so the
        // event is not consumed. This listener and the bus registration are both undone in
        // onDetachedFromWindow.
        super.onAttachedToWindow();
        ((View)getParent()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (status == STATUS.UNFOLD) {
                            // touch left and right area, then fold
                            fold();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((View)getParent()).setOnTouchListener(null);
        bus.unregister(this);
    }

    /**
     * Folds an unfolded group when the touch-down point falls outside the parent's global visible
     * rectangle.
     */
    @Subscribe
    public void onTouchDown(OnTouchDown event) {
        if (status == STATUS.UNFOLD) {
            Rect r = new Rect();
            ((View)getParent()).getGlobalVisibleRect(r);
            if (!r.contains((int)event.motionEvent.getX(), (int)event.motionEvent.getY())) {
                fold();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) {
            fold();
        }
    }

    /**
     * Every child gets the shared WRAP_CONTENT params with an 8 dp end margin.
     */
    protected void setChildLayoutParams(RotateImageView view) {
        if (lp == null) {
            lp = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        lp.setMarginEnd(Util.dpToPixel(8.0f, this.getContext()));
        view.setLayoutParams(lp);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        // Propagates the enabled state to every child and stores it for update's opacity choice.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(this.enabled);
        }
    }

    public void unfold() {
        // The status is set before update runs so update does not make the sub-icons invisible.
        status = STATUS.UNFOLD;
        updateUi(false);
        unfoldAnimation();
    }

    protected void unfoldAnimation() {
        hideOtherTopIcons();
        unFoldSubViews();
    }

    /**
     * Casts the context to Activity, so the group must be created with an Activity context; the
     * refresh runs through ActivityUtil.runOnUiThread.
     */
    public void updateUi(boolean focus) {
        ActivityUtil.runOnUiThread((Activity)getContext(), new Runnable() {
            @Override
            public void run() {
                update();
                Log.d("ButtonGroup", "updateUi");
            }
        });
    }
}
