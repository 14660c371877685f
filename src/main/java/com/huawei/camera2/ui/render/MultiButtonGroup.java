/*
 * A horizontal row of icon buttons, one per drawable, rebuilt whenever the icon list or enabled
 * state changes. Option configuration changes replace the icons in place and update visibility and
 * enabled state; while attached, bus events update the orientation used for new icons and can
 * restore hidden views. A click maps a button position to an option index through
 * OnSelectListener, and the enabled flag both blocks clicks and sets alpha to 1.0 or 0.3.
 */
package com.huawei.camera2.ui.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * MultiButtonGroup
 */
public class MultiButtonGroup extends LinearLayout implements MenuConfiguration.MenuConfigurationChangeListener {

    /**
     * hide button views
     */
    private List<View> mHiddenViews = new ArrayList<View>();

    /** is button group available */
    private boolean enabled = true;

    /** current orientation */
    private int orientation;

    /**
     * Used to resolve strings and dimensions; updateUi casts the context to Activity, so the
     * constructor must receive one.
     */
    private Context context;

    /**
     * icons to show on the button group
     */
    private final List<Drawable> drawables;

    /**
     * for the selection
     */
    private final OnSelectListener onSelectListener;

    /**
     * Registered when the group attaches to a window and unregistered when it detaches.
     */
    private final Bus bus;

    /**
     * Constructor
     * @param activity context
     * @param drawables icons
     * @param listener onClick event
     * @param bus bus
     */
    public MultiButtonGroup(Context activity, List<Drawable> drawables, OnSelectListener listener, Bus bus) {
        // The first build is posted through updateUi rather than done inline.
        super(activity);
        this.context = activity;
        this.drawables = drawables;
        this.onSelectListener = listener;
        this.bus = bus;
        updateUi();
    }

    /**
     * To build the button group with receiving the count of buttons
     * @param count count of buttons
     */
    public void buildButtonGroup(int count) {
        // Every rebuild discards all previous button views with their click listeners, so children
        // always match the current drawables count.
        this.removeAllViews();
        for (int i = 0; i < count; i ++) {
            View view = inflaterSubView(i);
            // All buttons and their inner layouts share the same view id.
            view.setId(R.id.button_group);
            this.addView(view);
            view.setEnabled(true);
            // The content description is set from the enabled flag only here; setEnabled later
            // updates alpha but not descriptions.
            if (enabled) {
                view.setAlpha(1.0f);
                view.setContentDescription(context.getString(R.string.accessibility_select_filters));
            } else {
                view.setAlpha(0.3f);
                view.setContentDescription(context.getString(R.string.accessibility_effect_disabled));
            }

            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!enabled) {
                        return;
                    }
                    if (onSelectListener == null) {
                        return;
                    }

                    // The first button selects option 0 when no views are hidden; if some are
                    // hidden it restores them and selects option 1 instead. The second button
                    // always selects option 1, and any button from the third on does nothing.
                    switch (position) {
                        case 0:
                            if (mHiddenViews.size() == 0) {
                                onSelectListener.onSelect(0);
                                return;
                            }
                            showHiddenTopIcons();
                            onSelectListener.onSelect(1);
                            break;
                        case 1:
                            onSelectListener.onSelect(1);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void changed(MenuConfiguration item) {
        // Null configurations, non-option configurations and ones with no options are ignored,
        // leaving the current buttons unchanged.
        if (item == null) {
            return;
        }

        if (!(item instanceof OptionConfiguration)) {
            return;
        }

        OptionConfiguration menuItem = (OptionConfiguration)item;

        if (menuItem.getOptions().size() == 0) {
            return;
        }

        this.enabled = menuItem.isEnabled();
        // This list is the one passed to the constructor and is refilled in place, so it always
        // mirrors the configuration's option icons in order.
        drawables.clear();
        for (int i = 0; i < menuItem.getOptions().size(); i ++) {
            drawables.add(menuItem.getOptions().get(i).getIcon());
        }
        showHiddenTopIcons();
        setVisibility(menuItem.isVisible() ? View.VISIBLE : View.GONE);
        // The enabled flag is set before the rebuild is posted, so the new buttons get the
        // matching alpha and description.
        setEnabled(enabled);
        updateUi();
    }

    /**
     * set a single button view then inflate it to real view.<br>
     * @param i index in total buttons
     * @return a real view
     */
    protected View inflaterSubView(int i) {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout.setId(R.id.button_group);
        // Only buttons after the first get a start margin, which spaces them without indenting the
        // first.
        int marginLeft = 0;
        if (i != 0) {
            marginLeft = context.getResources().getDimensionPixelSize(R.dimen.effect_level_button_margin_left);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        relativeLayout.setLayoutParams(layoutParams);

        RotateImageView imageView = new RotateImageView(getContext());
        // Uses the last orientation received from the bus, so icons built after a rotation match
        // the device.
        imageView.setOrientation(orientation, false);
        imageView.setImageDrawable(drawables.get(i));
        imageView.setPadding(AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding),
                AppUtil.getDimensionPixelSize(R.dimen.tab_bar_icon_padding));
        relativeLayout.addView(imageView);
        // addView gave the image RelativeLayout parameters, so this cast holds; it is then centred
        // vertically with the start margin.
        RelativeLayout.LayoutParams imageLayoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageLayoutParams.setMarginStart(marginLeft);
        imageView.setLayoutParams(imageLayoutParams);
        return relativeLayout;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ((View) getParent()).setOnTouchListener(null);
        bus.unregister(this);
    }

    /**
     * listener onOrientationChanged event
     * @param event event param
     */
    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // An orientation of -1 is ignored; a stored value affects only icons built later, not
        // existing ones.
        if (event == null || event.orientationChanged == -1) {
            return;
        }
        orientation = event.orientationChanged;
    }

    @Subscribe
    public void onSeekBarAnimationEvent(GlobalChangeEvent.SeekBarAnimationEvent event) {
        // Only animation state 2 restores hidden icons; other states are ignored.
        if (2 == event.animationState) {
            showHiddenTopIcons();
        }
    }

    @Override
    public void setEnabled(boolean enable) {
        // Updates the flag read by the click handler and each existing child's alpha, so disabling
        // sets every button to 0.3.
        super.setEnabled(enable);
        this.enabled = enable;
        for (int i = 0; i < getChildCount(); i ++) {
            View childView = getChildAt(i);
            childView.setEnabled(enable);
            childView.setAlpha(enable ? 1.0f : 0.3f);
        }
    }

    /**
     * showHiddenTopIcons
     */
    public void showHiddenTopIcons() {
        // The list is cleared after restoring, so a second call does nothing until views are
        // hidden again.
        for (int i = 0; i < mHiddenViews.size(); i++) {
            mHiddenViews.get(i).setVisibility(View.VISIBLE);
        }
        mHiddenViews.clear();
    }

    /**
     * update ui
     */
    public void updateUi() {
        // The runnable reads the drawables size when it runs, so it builds from the list as it
        // stands then.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                Log.d("DoubleButtonGroup", "updateUi");
                buildButtonGroup(drawables.size());
            }
        });
    }
}
