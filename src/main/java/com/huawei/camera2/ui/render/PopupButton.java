/*
 * A tab-bar image button that shows the icon of the selected option and, when tapped, opens a
 * drop-down PopupWindow with one PopupItem per option; picking an item updates currentIndex,
 * notifies the OnSelectListener and redraws the icon. A main-looper Handler drives dismissal:
 * showing the popup or lifting a finger schedules a close after 3000 ms, and pressing an item
 * cancels it. Focus, shutter and zoom key events, lost window focus and item clicks close it at
 * once. Every dismissal queues a 100 ms MSG_POP_DELAY, during which onTouchEvent refuses
 * ACTION_DOWN, so a tap in that window does not reach the click listener. MenuConfiguration
 * changes refresh the option lists and the icon on the UI thread, and orientation events from the
 * bus, received between attach and detach, fade the open popup out and show it again rotated.
 */
package com.huawei.camera2.ui.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.event.CameraKeyEvent;
import com.huawei.camera2.event.GlobalChangeEvent.OrientationChanged;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.ui.element.RotateLayout;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.UIUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * A view of Popup button.
 */
public class PopupButton extends RotateImageView implements MenuConfiguration.MenuConfigurationChangeListener {
    static final String TAG = PopupButton.class.getSimpleName();
    // message that dismisses the popup window.
    private static final int MSG_DISMISS_POPUP = 1;
    // message posted after the popup window is dismissed, blocks clicks for a short time.
    private static final int MSG_POP_DELAY = 2;
    /**
     * Parallel list to descriptions and contentDescriptions; buildPopItems reads the same index
     * from all three, so the lists must be the same length.
     */
    private List<Drawable> drawables = new ArrayList<Drawable>();
    /**
     * Stays at its default 0 when the constructor is given a negative index; changed() can set it
     * to the option count, which update() then clamps.
     */
    private int currentIndex;
    /**
     * Holds only the most recently built item, because each pass of buildPopItems overwrites it.
     */
    private PopupItem popupItem;
    private LinearLayout popupItems;
    /**
     * Field initializers run after super(context), so getContext() already returns the
     * constructor's context here.
     */
    private PopupWindow popupWindow = new PopupWindow(getContext());
    // listener of selecting an image.
    private final OnSelectListener onSelectListener;
    private List<String> descriptions = new ArrayList<String>();
    private List<String> contentDescriptions = new ArrayList<String>();
    private boolean enabled = true;
    /**
     * Root of the inflated menu layout; it is the popup's content view and the part that
     * setPopMenuRotate turns.
     */
    private RotateLayout popMenu;
    private Bus bus;
    /**
     * Set by the orientation listener while the popup is open; the fade-out end callback reads it
     * to decide whether to show the popup again.
     */
    private boolean isRotate = false;
    /**
     * Stops a second bus registration when the view is attached more than once without a detach in
     * between.
     */
    private boolean hasRegister = false;
    /**
     * Bound to the main looper, so dismissal messages run on the UI thread whichever thread sends
     * them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DISMISS_POPUP:
                if (popupWindow.isShowing()) {
                    // Queued messages are cleared before dismiss(), because the dismiss listener
                    // then queues MSG_POP_DELAY; clearing afterwards would also remove that new
                    // message.
                    removeCallbacksAndMessages(null);
                    popupWindow.dismiss();
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Create this View.
     *
     * @param context the context, this must be an Activity.
     * @param drawables a list of Drawable.
     * @param descriptions a list of description.
     * @param contentDescriptions a list of contentDescription.
     * @param currentIndex index of selected item.
     * @param onSelectListener notify the position of selected item.
     * @param bus message center.
     */
    public PopupButton(Context context, List<Drawable> drawables, List<String> descriptions,
                       List<String> contentDescriptions,
                       int currentIndex, OnSelectListener onSelectListener, Bus bus) {
        super(context);
        this.drawables = drawables;
        this.descriptions = descriptions;
        this.contentDescriptions = contentDescriptions;
        this.bus = bus;
        // A negative index is logged and ignored, which leaves the first option selected.
        if (currentIndex < 0) {
            Log.e(TAG, "current index = " + currentIndex + " , it is wrong.");
        } else {
            this.currentIndex = currentIndex;
        }
        this.onSelectListener = onSelectListener;
        // Must run before refresh(), because update() reads popupItems, and popupItems is created
        // here.
        initialize(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popupWindow.isShowing()) {
                    // A popup opened by a click shows without animation; only the re-show after a
                    // rotation uses the PopupAnim style.
                    popupWindow.setAnimationStyle(0);
                    showPopupWindow();
                } else {
                    dismissPopWindow();
                }
            }
        });
        refresh();
    }

    /**
     * Appends one PopupItem per drawable to popupItems, in list order, and wires each item's touch
     * and click handling back to this button.
     */
    private void buildPopItems(Context context) {
        int size = drawables.size();
        for (int i = 0; i < size; i++) {
            popupItem = new PopupItem(context);
            popupItem.setId(R.id.popup_item);
            popupItem.setPopupImage(drawables.get(i));
            popupItem.setPopupText(descriptions.get(i));
            popupItem.setContentDescription(contentDescriptions.get(i));
            // The last item hides its divider; with three options, only items 0 and 1 keep a line
            // below them.
            if (i == size - 1) {
                popupItem.setPopupLineGone();
            }
            // A per-iteration copy of the loop index, captured by the click listener so that each
            // item reports its own position.
            final int currentIndex = i;
            popupItem.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // A press cancels the pending auto-dismiss so the popup stays open while
                    // touched, and a release or cancel restarts the 3000 ms timer.
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        handler.removeCallbacksAndMessages(null);
                    } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL
                            || motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                        dismissPopWindowDelay();
                    }
                    // Returning false leaves the event unconsumed, so the item's click listener
                    // still fires.
                    return false;
                }
            });
            popupItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupButton.this.onClick(view, currentIndex);
                    dismissPopWindowImmediately();
                }
            });
            popupItems.addView(popupItem);
        }
    }

    /**
     * Dismisses through the handler rather than directly, and drops any pending delayed close
     * first.
     */
    private void dismissPopWindow() {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessage(MSG_DISMISS_POPUP);
    }

    /**
     * Replaces any pending close, so each call restarts the full 3000 ms countdown.
     */
    private void dismissPopWindowDelay() {
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(MSG_DISMISS_POPUP, 3000);
    }

    /**
     * Fades the given view over mDuration ms and dismisses the popup when the fade ends; a view
     * that is null or not visible is not animated.
     */
    private void fadeOut(View view, int mDuration) {
        if (view != null && view.getVisibility() == VISIBLE) {
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(mDuration);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When a rotation started the fade, the flag is cleared and the popup is shown
                    // again, which reapplies the offsets and the new orientation.
                    if (!isRotate) {
                        popupWindow.dismiss();
                    } else {
                        isRotate = false;
                        popupWindow.dismiss();
                        showPopupWindow();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(fadeOut);
        }
    }

    /**
     * The menu layout is inflated once; later calls reuse popMenu and only append items.
     */
    private void initialize(Context context) {
        if (popupItems == null) {
            // inflate a new layout and store it.
            popMenu = (RotateLayout) LayoutInflater.from(context).inflate(R.layout.new_pop_menu_layout, null);
            popupItems = (LinearLayout) popMenu.findViewById(R.id.pop_items);
        }
        buildPopItems(context);
        popupWindow.setContentView(popMenu);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.update();
        // An empty ColorDrawable gives the window a background, and setOutsideTouchable lets
        // touches outside it reach the window's outside-touch handling.
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        // Not focusable, so the popup does not take input focus from the activity window.
        popupWindow.setFocusable(false);
        // dismissListener is declared further down, but all field initializers run before the
        // constructor body, so it is already set when initialize() runs.
        popupWindow.setOnDismissListener(dismissListener);
    }

    /**
     * Ignores an out-of-range index or the one already selected; for example, with currentIndex 1,
     * tapping item 1 returns without notifying the listener or refreshing.
     */
    private void onClick(View view, int supportId) {
        if (supportId >= drawables.size() || supportId == currentIndex) {
            return;
        }
        currentIndex = supportId;
        if (onSelectListener != null) {
            onSelectListener.onSelect(currentIndex);
        }
        Log.d(TAG, "supportId: " + supportId);
        refresh();
    }

    /**
     * Applies the button's current orientation to the menu without animation, then update()
     * resizes the window to match.
     */
    private void setPopMenuRotate() {
        if (popMenu == null || popupWindow == null) {
            return;
        }
        popMenu.setOrientation(orientation, false);
        popupWindow.update();
    }

    /**
     * Places the popup under the button. With left padding P, button width W and icon width I, the
     * offset is P - (W - I) / 2; for P=20, W=60, I=40 it is 10, and the popup is shown 10 to the
     * left of the button's left edge.
     */
    private void showPopupWindow() {
        final int popupMenuWidth = getWidth();
        int offsetX = AppUtil.toBaseDimension(getContext().getResources().
                getDimensionPixelSize(R.dimen.pop_window_item_left_padding));
        // At 90 or 270 degrees, the top padding resource is used in place of the left padding.
        if (orientation == 90 || orientation == 270) {
            offsetX = AppUtil.toBaseDimension(getContext().getResources().
                    getDimensionPixelSize(R.dimen.pop_window_item_top_padding));
        }
        int horizontalOff = offsetX
                - (popupMenuWidth
                - AppUtil.toBaseDimension(getContext().getResources()
                .getDimensionPixelSize(R.dimen.pop_window_item_icon_width))) / 2;
        // For right-to-left layouts, the unconstrained size of the item list (its width, or its
        // height when rotated) is used to measure from the far side. With itemWidth 200, P 20, I
        // 40 and W 60, the offset is 200 - 20 - 40 - 10 = 130.
        if (UIUtil.isLayoutDirectionRTL(getContext())) {
            popupItems.measure(0, 0);
            int itemWidth = popupItems.getMeasuredWidth();
            if (orientation == 90 || orientation == 270) {
                itemWidth = popupItems.getMeasuredHeight();
            }
            horizontalOff = itemWidth - offsetX
                    - AppUtil.toBaseDimension(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.pop_window_item_icon_width))
                    - (popupMenuWidth
                    - AppUtil.toBaseDimension(getContext().getResources()
                    .getDimensionPixelSize(R.dimen.pop_window_item_icon_width))) / 2;
        }
        Log.d(TAG, "popupbutton padding horizontalOff = " + horizontalOff);
        // Rotates the menu before it is shown, so it opens in the current orientation.
        setPopMenuRotate();
        int verticalOff = AppUtil.toBaseDimension(getContext().getResources()
                .getDimensionPixelSize(R.dimen.pop_window_item_top_separating));
        popupWindow.showAsDropDown(this, -horizontalOff, verticalOff);
        // Every show starts the auto-dismiss countdown.
        dismissPopWindowDelay();
    }

    @SuppressWarnings("unchecked")
    private void update() {
        // After changed() replaces the lists with a different count, the child count no longer
        // matches, and the items are rebuilt from the new lists.
        final int N = drawables.size();
        if (N != popupItems.getChildCount()) {
            buildPopupGroup(N);
        }
        if (currentIndex < 0) {
            Log.e(TAG, "wrong index = " + currentIndex);
            return;
        }
        if (N == 0) {
            return;
        }
        int index = currentIndex;
        // Clamps an index past the end to the last option; for example, when the configuration's
        // value matches no name in changed(), the index equals the option count and the last icon
        // is shown.
        if (currentIndex >= N) {
            index = N - 1;
        }
        Drawable selectedImg = drawables.get(index);
        Drawable.ConstantState constantState = selectedImg.getConstantState();
        if (constantState != null) {
            // newDrawable() gives the button its own Drawable instance from the shared constant
            // state, apart from the one shown in the popup item; if there is no constant state,
            // neither the icon nor the description changes.
            setImageDrawable(constantState.newDrawable());
            setContentDescription(contentDescriptions.get(index));
        }
    }

    /**
     * Clears every item and rebuilds them from the current drawables, descriptions and
     * contentDescriptions.
     */
    public void buildPopupGroup(int count) {
        popupItems.removeAllViews();
        buildPopItems(getContext());
    }

    @Override
    public void changed(MenuConfiguration configuration) {
        if (configuration.getValue() == null) {
            return;
        }
        if (!(configuration instanceof OptionConfiguration)) {
            return;
        }
        String value = configuration.getValue();
        List options = ((OptionConfiguration) configuration).getOptions();
        // The lists are replaced only when the option count changes; with an equal count, the
        // existing icons and texts are kept.
        if (drawables.size() != options.size()) {
            drawables = new ArrayList<>(options.size());
            descriptions = new ArrayList<>(options.size());
            contentDescriptions = new ArrayList<>(options.size());
            for (Object option : options) {
                drawables.add(((OptionConfiguration.Option) option).getIcon());
                descriptions.add(((OptionConfiguration.Option) option).getDesc());
                contentDescriptions.add(((OptionConfiguration.Option) option).getContentDesc());
            }
        }
        int index = 0;
        // Finds the first option whose name equals the value; if none matches, the index ends at
        // options.size().
        for (Object option : options) {
            if (((OptionConfiguration.Option) option).getName().equals(value)) {
                break;
            }
            index++;
        }
        currentIndex = index;
        enabled = configuration.isEnabled();
        // The context must be an Activity for this cast; enabling is posted to the UI thread
        // because this callback may arrive on another thread.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                PopupButton.this.setEnabled(enabled);
            }
        });
        Log.d(TAG, "changed value=" + value + ", enabled=" + enabled);
        updateUi(false);
    }

    /**
     * To dismiss the window immediately.
     */
    public void dismissPopWindowImmediately() {
        // Also drops any pending MSG_POP_DELAY; the dismiss listener then queues a fresh one.
        handler.removeCallbacksAndMessages(null);
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!hasRegister) {
            hasRegister = true;
            bus.register(orientationChangeListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the flag lets the next attach register the orientation listener again.
        hasRegister = false;
        bus.unregister(orientationChangeListener);
    }

    /**
     * things to do when receive FocusEvent.
     *
     * @param event data.
     */
    @Subscribe
    public void onFocusEvent(CameraKeyEvent.FocusEvent event) {
        // Any focus key event closes the popup at once.
        dismissPopWindowImmediately();
    }

    /**
     * things to do when receive ShutterEvent.
     *
     * @param event data.
     */
    @Subscribe
    public void onShutterEvent(CameraKeyEvent.ShutterEvent event) {
        // Any shutter event closes the popup at once.
        dismissPopWindowImmediately();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Within 100 ms of a dismissal, ACTION_DOWN returns false, so the view does not take the
        // gesture and its click listener does not run.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (handler.hasMessages(MSG_POP_DELAY)) {
                Log.d(TAG, "cancel click because MSG POP DELAY.");
                return false;
            }
            Log.d(TAG, "ACTION DOWN.");
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (popupWindow == null) {
            return;
        }
        // Losing window focus closes an open popup and cancels its pending messages.
        if (!hasWindowFocus && popupWindow.isShowing()) {
            handler.removeCallbacksAndMessages(null);
            popupWindow.dismiss();
        }
    }

    /**
     * things to do when receive ZoomEvent.
     *
     * @param event data.
     */
    @Subscribe
    public void onZoomEvent(CameraKeyEvent.ZoomEvent event) {
        // Any zoom event closes the popup at once.
        dismissPopWindowImmediately();
    }

    public void refresh() {
        // A hidden button is not updated; a visible one posts update() to the UI thread.
        if (this.getVisibility() != VISIBLE) {
            return;
        }
        updateUi(false);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.enabled = enabled;
        // Each popup item follows the button's enabled state.
        for (int i = 0; i < popupItems.getChildCount(); i++) {
            popupItems.getChildAt(i).setEnabled(this.enabled);
        }
    }

    public void updateUi(boolean animate) {
        // Posts update() through the Activity, so list and drawable changes reach the views on the
        // UI thread.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                update();
                Log.d(TAG, "updateUi");
            }
        });
    }

    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Each dismissal queues a 100 ms click block; if the message cannot be queued, this is
            // only logged.
            if (!handler.sendEmptyMessageDelayed(MSG_POP_DELAY, 100)) {
                Log.d(TAG, "send empty message failure!");
            }
        }
    };

    /**
     * Receives orientation events from the bus on behalf of the button; the button registers and
     * unregisters it as it attaches and detaches.
     */
    public class OrientationChangeListener {
        @Subscribe
        public void onOrientationChanged(OrientationChanged evt) {
            // ORIENTATION_UNKNOWN is ignored, so the last known orientation is kept.
            if (evt != null && evt.orientationChanged != OrientationEventListener.ORIENTATION_UNKNOWN) {
                orientation = evt.orientationChanged;
                PopupButton.this.setOrientation(orientation, true);
                // set the menu rotate.
                if (popupWindow != null && popupWindow.isShowing() && popupItems != null) {
                    isRotate = true;
                    fadeOut(popupItems, 250);
                    popupWindow.setAnimationStyle(R.style.PopupAnim);
                }
            }
        }
    }

    /**
     * A single instance, so register and unregister act on the same subscriber object.
     */
    private OrientationChangeListener orientationChangeListener = new OrientationChangeListener();
}
