/*
 * Runs the indicator strip for the current mode. It shows a title view, an optional close control
 * that returns to another mode group, and the mode's indicator-bar UI elements. Each non-null mode
 * change goes through assemble on the UI thread, which sets the title area's visibility, rewires
 * click handling and compares the element views with addedViews. A ConflictManager holds the
 * Conflictable children and hides the whole bar when none of them is visible. The title view is
 * registered once and left out of every removal.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera.controller.CameraActivity;
import com.huawei.camera.controller.CameraApi2Module;
import com.huawei.camera.controller.CameraModule;
import com.huawei.camera2.api.plugin.PluginManagerController;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiControllerUtil;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.plugin.PluginManager;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.Conflictable;
import com.huawei.camera2.ui.element.ModeIndicatorView;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CollectionUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class IndicatorBar extends RelativeLayout implements PluginManager.CurrentModeChangedListener {
    private ImageView modeCloseButton;
    private ModeIndicatorView modeIndicator;
    /**
     * Its visibility listener, set in init, controls this bar's own visibility.
     */
    private ConflictManager indicatorManager = new ConflictManager();
    /**
     * Views attached by this class, including the title view once assemble has run.
     */
    private List<View> addedViews;
    /**
     * Set only when the activity's current camera module is a CameraApi2Module; while it is null,
     * the close click does nothing.
     */
    private PluginManagerController pluginManagerController;
    /**
     * The mode group to return to on a close click. It is overwritten on each mode change, so a
     * click uses the latest mode's value.
     */
    private String backToModeName;

    public IndicatorBar(Context context) {
        super(context, null);
        addedViews = new ArrayList<>();
        init(context);
    }

    public IndicatorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        addedViews = new ArrayList<>();
        init(context);
    }

    public IndicatorBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addedViews = new ArrayList<>();
        init(context);
    }

    public IndicatorBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        addedViews = new ArrayList<>();
        init(context);
    }

    private void init(final Context context) {
        // The context must be a CameraActivity, or this cast fails during construction.
        CameraModule module = ((CameraActivity) context).getCurrentCameraModule();
        if (module instanceof CameraApi2Module) {
            pluginManagerController = (PluginManagerController) module;
        }
        indicatorManager.addContentVisibilityChangeListener(new ConflictManager.ContentVisibilityChangeListener() {
            @Override
            public void onContentVisibilityChanged(List<Conflictable> visibleChildren) {
                // The bar is GONE whenever the conflict manager reports no visible children.
                setVisibility(visibleChildren.size() > 0 ? VISIBLE : GONE);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        modeIndicator = (ModeIndicatorView) findViewById(R.id.mode_indicator);
    }

    private void assemble(final ModePluginWrap newPlugin) {
        Activity activity = (Activity) getContext();
        ActivityUtil.runOnUiThread(activity, new Runnable() {
            @Override
            public void run() {
                RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.mode_indicator_bar);

                // The title area is shown only when the mode asks for the indicator and has no pro
                // switch mode set; otherwise it is GONE.
                final int visibility =
                        newPlugin.getModeConfiguration().showModeIndicator
                                && newPlugin.getModeConfiguration().proSwitchMode == null ? VISIBLE : GONE;

                // While there is no title text yet, the layout is hidden first, so the visibility
                // comparison below starts from GONE.
                if (modeIndicator.getText().length() == 0) {
                    barLayout.setVisibility(GONE);
                }
                UIUtil.refreshViewWithFadeIfVisibilityChanged(barLayout, visibility, new Runnable() {
                    @Override
                    public void run() {
                        modeIndicator.updateTitle(newPlugin);
                    }
                });

                modeCloseButton = (ImageView) findViewById(R.id.mode_close_button);
                modeCloseButton.setContentDescription(getContext().getString(R.string.accessibility_close_mode));
                // Click listeners are rewired for the new mode before the title is shown.
                addClickListener(newPlugin);
                modeIndicator.show();
                // The title view joins addedViews and the conflict manager only once, on the first
                // assemble.
                if (!addedViews.contains(modeIndicator)) {
                    addedViews.add(modeIndicator);
                    indicatorManager.addChildConflictable(modeIndicator);
                }
                List<UiElement> uiElements = newPlugin.getUiElements(Location.INDICATOR_BAR);
                refreshUi(uiElements);
            }
        });
    }

    private void refreshUi(List<UiElement> uiElements) {
        if (indicatorManager != null) {
            if (!CollectionUtil.isEmptyCollection(uiElements)) {
                refreshViews(uiElements);
            } else {
                removeOldViews(null);
            }
        }
        // The bar is raised above its siblings and redrawn on every refresh, even when no element
        // changed.
        bringToFront();
        invalidate();
    }

    private void refreshViews(List<UiElement> uiElements) {
        List<View> views = UiControllerUtil.getViewsFromUiElements(uiElements);
        removeOldViews(views);
        addNewViews(views);
    }

    private void addNewViews(List<View> views) {
        List<View> toAddViews = CollectionUtil.subtraction(views, addedViews);
        for (View view : toAddViews) {
            if (view instanceof Conflictable) {
                indicatorManager.addChildConflictable((Conflictable) view);
            }
            // Each element view fills the bar and is centered, so several elements overlap instead
            // of lining up.
            android.widget.RelativeLayout.LayoutParams params1 =
                    new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
            params1.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(view, params1);
        }
        addedViews.addAll(toAddViews);
    }

    private void removeOldViews(List<View> views) {
        List<View> toRemoveViews = CollectionUtil.subtraction(addedViews, views);
        // The title view is kept out of every removal, including the null case, so it stays
        // through modes that have no indicator elements.
        toRemoveViews.remove(modeIndicator);
        for (View view : toRemoveViews) {
            if (view instanceof Conflictable) {
                indicatorManager.remove((Conflictable) view);
            }
            removeView(view);
        }
        addedViews.removeAll(toRemoveViews);
    }

    @Override
    public void onCurrentModeChanged(ModePluginWrap newPlugin) {
        if (newPlugin == null) {
            return;
        }
        assemble(newPlugin);
    }

    private void addClickListener(ModePluginWrap plugin) {
        backToModeName = plugin.getModeConfiguration().backToModeName;
        Log.d("IndicatorBar", "backToModeName=" + backToModeName);
        // With no target mode, both listeners are cleared, so neither the close button nor the
        // title reacts to taps.
        if (backToModeName == null) {
            modeCloseButton.setOnClickListener(null);
            modeIndicator.setOnClickListener(null);

        } else {
            modeCloseButton.setOnClickListener(onClickListener);
            modeIndicator.setOnClickListener(onClickListener);

        }
    }

    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Reports the close action, then switches to the stored mode group. Both steps are
            // skipped when no controller was found.
            if (pluginManagerController != null) {
                ReporterWrap.atModeClose();
                pluginManagerController.setCurrentModeGroup(backToModeName);
            }
        }
    };
}
