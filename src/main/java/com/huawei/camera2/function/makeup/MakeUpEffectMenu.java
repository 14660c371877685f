/*
 * init builds one clickable item per effect and fills three lists, effects, itemViews and
 * iconViews, whose indexes must line up; setSelectedValue walks them to mark the matching effect.
 * A click selects the item first and then passes the effect's byte value to the listener.
 * showListView and hideListView fade the scroll view in and out, and the isListShown flag makes
 * repeated calls do nothing. Orientation events rotate the existing icons and are remembered for
 * icons built later. init must be called before the menu shows anything.
 */
package com.huawei.camera2.function.makeup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Effect bar menu of the makeup function: a horizontal list of the makeup effects, each an icon
 * above its title, with the chosen one selected. The list can be hidden and shown again while the
 * menu stays in the effect bar. Registered on the bus, it keeps the icons upright with the device
 * orientation.
 */
public class MakeUpEffectMenu extends LinearLayout {
    // alpha of the effects that are not chosen
    private static final float UNSELECTED_ALPHA = 0.6f;
    /**
     * Length of the fade in and the fade out, in milliseconds.
     */
    private static final int FADE_DURATION = 200;

    /**
     * One makeup effect: its icon, its title and the value sent to the camera.
     */
    public static class MakeupEffect {
        public final int iconId;
        public final int titleId;
        /**
         * Compared in setSelectedValue. Effects sharing the same value all show as selected
         * together.
         */
        public final byte value;

        public MakeupEffect(int iconId, int titleId, byte value) {
            this.iconId = iconId;
            this.titleId = titleId;
            this.value = value;
        }
    }

    /**
     * Hears the effect the user picks.
     */
    public interface OnValueChangeListener {
        void onValueChanged(byte value);
    }

    private final HorizontalScrollView listView;
    private final LinearLayout itemsLayout;
    private final List<View> itemViews = new ArrayList<>();
    private final List<RotateImageView> iconViews = new ArrayList<>();
    private List<MakeupEffect> effects = new ArrayList<>();
    private OnValueChangeListener onValueChangeListener;
    /**
     * Last known device orientation. Icons built by a later init call take it without animation.
     */
    private int orientation = 0;
    /**
     * Changes at once on hide and show, while the fade may still run.
     */
    private boolean isListShown = true;

    public MakeUpEffectMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The scroll view holds a single horizontal row, so items wider than the menu scroll
        // instead of wrapping.
        listView = new HorizontalScrollView(context);
        listView.setHorizontalScrollBarEnabled(false);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(HORIZONTAL);
        listView.addView(itemsLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds the list of effects and selects the current one.
     *
     * @param effects the effects the camera supports, in menu order
     * @param currentValue value of the effect in use
     * @param listener told when the user picks an effect
     */
    public void init(List<MakeupEffect> effects, byte currentValue, OnValueChangeListener listener) {
        // The caller's list is kept as given. It must not change afterwards, because
        // setSelectedValue reads it by index alongside itemViews.
        this.effects = effects;
        this.onValueChangeListener = listener;
        // Clearing the old views and lists first lets init run again with a new set of effects.
        itemsLayout.removeAllViews();
        itemViews.clear();
        iconViews.clear();
        // 8 dp of padding on every side of each item, converted to pixels once.
        int padding = AppUtil.dpToPixel(8);
        for (final MakeupEffect effect : effects) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            item.setPadding(padding, padding, padding, padding);

            RotateImageView icon = new RotateImageView(getContext());
            icon.setImageResource(effect.iconId);
            icon.setOrientation(orientation, false);
            item.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView title = new TextView(getContext());
            title.setText(effect.titleId);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            Util.setLKTypeFace(getContext(), title);
            item.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            item.setContentDescription(getContext().getString(effect.titleId));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selection is updated before the listener runs. Clicking the effect that
                    // is already chosen still calls the listener.
                    setSelectedValue(effect.value);
                    if (onValueChangeListener != null) {
                        onValueChangeListener.onValueChanged(effect.value);
                    }
                }
            });
            itemsLayout.addView(item);
            itemViews.add(item);
            iconViews.add(icon);
        }
        // If no effect matches currentValue, every item is left dimmed and none is selected.
        setSelectedValue(currentValue);
    }

    private void setSelectedValue(byte value) {
        // For example, with values 0, 1 and 2 and a chosen value of 1, the middle item gets alpha
        // 1.0 and the other two get 0.6.
        for (int i = 0; i < itemViews.size(); i++) {
            boolean isSelected = effects.get(i).value == value;
            View item = itemViews.get(i);
            item.setSelected(isSelected);
            item.setAlpha(isSelected ? 1.0f : UNSELECTED_ALPHA);
        }
    }

    /**
     * Makes the menu itself visible again after it was hidden from outside.
     */
    public void forceShown() {
        // Only the outer menu is made visible. The list inside keeps its own state, so a hidden
        // list stays hidden.
        setVisibility(View.VISIBLE);
    }

    public boolean isListShown() {
        return isListShown;
    }

    public void showListView() {
        if (isListShown) {
            return;
        }
        // The flag is set before the fade starts, so a hide requested during the fade is accepted.
        isListShown = true;
        // Cancelling a fade-out still in progress keeps its end action from hiding the list after
        // it has been shown again.
        listView.animate().cancel();
        // Starting from alpha 0 makes the fade always run the full way, even when a fade-out was
        // cut short.
        listView.setAlpha(0.0f);
        listView.setVisibility(View.VISIBLE);
        listView.animate().alpha(1.0f).setDuration(FADE_DURATION);
    }

    /**
     * Hides the list, fading it out when asked to.
     *
     * @param animation whether to fade out
     * @return true when the list was shown and is now hidden
     */
    public boolean hideListView(boolean animation) {
        // Returns false without touching the view when the list is already hidden, so the caller
        // can tell whether this call hid it.
        if (!isListShown) {
            return false;
        }
        isListShown = false;
        listView.animate().cancel();
        if (animation) {
            listView.animate().alpha(0.0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.GONE);
                }
            });
        } else {
            // Without animation the view is gone at once, but its alpha is left unchanged.
            // showListView resets the alpha to 0 before fading in.
            listView.setVisibility(View.GONE);
        }
        return true;
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged event) {
        // -1 is the unknown orientation and keeps the icons as they are.
        if (event == null || event.orientationChanged == -1) {
            return;
        }
        orientation = event.orientationChanged;
        for (RotateImageView icon : iconViews) {
            // Animated here, unlike in init, because these icons are already on screen.
            icon.setOrientation(orientation, true);
        }
    }
}
