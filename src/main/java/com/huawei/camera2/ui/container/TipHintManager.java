/*
 * Shows and hides the current mode's hint content behind a single toggle button.
 * onCurrentModeChanged takes the first hint view and the first hint text from the mode and
 * registers a menu-configuration listener for each one's option. updateButtonVisibility shows the
 * button only when at least one of them is present and enabled. Each click flips isHintShown: the
 * view is shown full screen through the UIController with a hide button on top, and otherwise the
 * text goes to the tip service. Orientation events move the show and hide buttons to the same
 * corner.
 */
package com.huawei.camera2.ui.container;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.SimpleFullScreenView;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.MenuConfigurationService;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.TipService;
import com.huawei.camera2.event.GlobalChangeEvent;
import com.huawei.camera2.function.bdreporter.ReporterWrap;
import com.huawei.camera2.plugin.mode.ModePluginWrap;
import com.huawei.camera2.ui.element.ExtendableHintView;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

class TipHintManager implements View.OnClickListener {
    private final Context context;                              // Platform UI interface context
    private final View btnShowHint;                             // Hint icon button
    private final ImageView btnHideHint;                        // Hint full-screen icon button
    private final RelativeLayout fullScreenLayout;              // Full-screen layout
    private final TipService tipService;                        // Tips service of the platform UI
    private final UIController uiController;                    // UIController
    /**
     * Used to add and remove the two option listeners under the option names taken from the mode's
     * hint contents.
     */
    private final MenuConfigurationService menuConfigurationService;

    /**
     * Flipped at the end of every click, so the next click takes the opposite branch of onClick.
     */
    private boolean isHintShown;                                // Whether the hint content is being displayed
    private boolean needShowHintView;                           // Whether the hint full-screen icon and its content need to be displayed
    private boolean needShowHintText;                           // Whether the hint text is needed to be displayed

    private View hintView;                                      // The hint full-screen icon and its content
    private String hintViewOption;                              // The configuration option for controlling whether show the hint full-screen icon and its content
    private String hintText;                                    // Hint text shown on screen by the tips service
    private String hintTextOption;                              // The configuration option for controlling whether show the hint text

    // Create TipHintManager according to the appearance icon button and platform services
    public TipHintManager(View iconHint, TipService tipService, UIController uiController, MenuConfigurationService menuConfigurationService) {
        this.context = iconHint.getContext();
        this.btnShowHint = iconHint;
        this.tipService = tipService;
        this.uiController = uiController;
        this.menuConfigurationService = menuConfigurationService;

        // Reused for every full-screen show and emptied before each use.
        fullScreenLayout = new RelativeLayout(context);

        // Create hide hint icon button for full-screen display
        btnHideHint = new RotateImageView(context);
        btnHideHint.setId(R.id.hint_image);
        btnHideHint.setOnClickListener(TipHintManager.this);
        // Layout params and padding are copied so the hide button sits where the show button sits;
        // onOrientationChanged later gives both buttons the same new params.
        btnHideHint.setLayoutParams(iconHint.getLayoutParams());
        btnHideHint.setPadding(iconHint.getPaddingLeft(), iconHint.getPaddingTop(), iconHint.getPaddingRight(), iconHint
                .getPaddingBottom());
        btnHideHint.setImageDrawable(context.getDrawable(R.drawable.ic_camera_information_tips));
        btnHideHint.setContentDescription(AppUtil.getString(R.string.accessibility_tips_off));
    }

    /**
     * Any value other than "on", including null, turns the hint view off; the button is then
     * recomputed.
     */
    private MenuConfigurationService.MenuConfigurationListener onHintViewOptionValueChanged = new MenuConfigurationService.MenuConfigurationListener() {
        @Override
        public void onConfigurationChanged(int configurationType, String configurationName, final String configurationValue) {
            needShowHintView = "on".equals(configurationValue);

            updateButtonVisibility();
        }
    };

    /**
     * Same rule as the view listener, applied to the hint text option.
     */
    private MenuConfigurationService.MenuConfigurationListener onHintTextOptionValueChanged = new MenuConfigurationService.MenuConfigurationListener() {
        @Override
        public void onConfigurationChanged(int configurationType, String configurationName, final String configurationValue) {
            needShowHintText = "on".equals(configurationValue);

            updateButtonVisibility();
        }
    };

    /**
     * The button shows if an enabled view or an enabled text exists; for example, a view whose
     * option is off plus a text with no option still shows it, because needShowHintText stays
     * true.
     */
    private void updateButtonVisibility() {
        // Clears any on-screen hint text first, so text shown under the old settings does not stay
        // on screen after the button changes.
        tipService.hideOnScreenHint(null);

        // When there is hint full-screen icon content to be displayed or there is text that needs to be displayed, the hint button is displayed
        if (hintView != null && needShowHintView || hintText != null && needShowHintText) {
            // When the hint menu will shown, updates the listener
            btnShowHint.setOnClickListener(TipHintManager.this);
            btnShowHint.setVisibility(View.VISIBLE);
            btnShowHint.setContentDescription(context.getString(R.string.accessibility_information_tips));
        }
        else {
            // Dropping the listener as well as hiding the button keeps a gone button from toggling
            // anything.
            btnShowHint.setOnClickListener(null);
            btnShowHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (!isHintShown) {
            // When the hint view is an ExtendableHintView, the hint text is added to it as an item
            // if text is enabled, so it appears inside the full-screen view; otherwise the view is
            // reset.
            if (hintText != null) {
                if (hintView != null && hintView instanceof ExtendableHintView) {
                    if (needShowHintText) {
                        ((ExtendableHintView) hintView).addItem(null, hintText);
                    } else {
                        ((ExtendableHintView) hintView).reset();
                    }
                }
            }

            // Show hint full-screen icon content first
            if (hintView != null && needShowHintView) {
                // hintView and btnHideHint can still be children from an earlier show, and adding
                // a view that already has a parent throws, so the layout is emptied first.
                fullScreenLayout.removeAllViews();
                fullScreenLayout.addView(hintView);
                // Children added later are drawn over earlier ones, which keeps the hide button
                // clickable above the hint content.
                fullScreenLayout.addView(btnHideHint); // Hide button should be on Top
                uiController.showFullScreenView(new HintFullScreenView(fullScreenLayout));
            } else if (hintText != null && needShowHintText) {
                // Text goes to the tip service only when no enabled view is shown; an enabled view
                // takes precedence.
                tipService.showOnScreenHint(hintText);
            }

            // After showing, the description announces that the next tap turns the tips off.
            v.setContentDescription(AppUtil.getString(R.string.accessibility_tips_off));

            ReporterWrap.atModeIntroduceStatus("open");
        } else {
            // Hide hint full-screen icon content first
            if (hintView != null && needShowHintView) {
                // Uses the same view-first order as the show branch to decide what to hide.
                uiController.hideFullScreenView();
            } else if (hintText != null && needShowHintText) {
                tipService.hideOnScreenHint(hintText);
            }

            v.setContentDescription(AppUtil.getString(R.string.accessibility_tips_on));

            ReporterWrap.atModeIntroduceStatus("close");
        }
        isHintShown = !isHintShown;
    }

    /**
     * Full-screen wrapper for the hint layout that hides the tip screen, the preview overlay and,
     * on curved screens, the wave layout while visible, and restores them otherwise.
     */
    private static class HintFullScreenView extends SimpleFullScreenView {
        // The view context used to show this full-screen icon
        private final Context context;

        public HintFullScreenView(View rootView) {
            super(rootView);
            this.context = rootView.getContext();
        }

        @Override
        public List<FullScreenView.MainUiAears> needHideAreas() {
            // The list holds only NONE.
            List<FullScreenView.MainUiAears> result = new ArrayList<>();
            result.add(FullScreenView.MainUiAears.NONE);
            return result;
        }

        @Override
        public void onVisibilityChanged(int visibility) {
            // The context must be an Activity, because the views are looked up on it on every
            // visibility change.
            PreviewArea previewArea = (PreviewArea) ((Activity) context).findViewById(R.id.preview);
            View tipScreen = ((Activity) context).findViewById(R.id.tip_screen);
            View waveLayout = ((Activity) context).findViewById(R.id.wave_layout);
            // Hide the preview overlay
            if (visibility == View.VISIBLE) {
                tipScreen.setVisibility(View.GONE);
                if (Util.isCurveScreen(context)) {
                    waveLayout.setVisibility(View.GONE);
                }
                previewArea.hidePreviewOverlay();
            } else {
                tipScreen.setVisibility(View.VISIBLE);
                if (Util.isCurveScreen(context)) {
                    waveLayout.setVisibility(View.VISIBLE);
                }
                previewArea.showPreviewOverlay();
            }
        }
    }

    // When the mode changed, updates to display or not display the hint icon
    public void onCurrentModeChanged(ModePluginWrap mode) {
        // Listeners of the previous mode must be removed before the option names are cleared,
        // because removal needs those names.
        if (hintViewOption != null) {
            menuConfigurationService.removeMenuConfigurationListener(onHintViewOptionValueChanged, hintViewOption);
        }

        if (hintTextOption != null) {
            menuConfigurationService.removeMenuConfigurationListener(onHintTextOptionValueChanged, hintTextOption);
        }

        hintView = null;
        hintViewOption = null;

        hintText = null;
        hintTextOption = null;

        // Defaults to true, so hint contents without an option are shown until a listener reports
        // otherwise.
        needShowHintView = true;
        needShowHintText = true;

        // Hides the button and any on-screen text right away, since both hint fields are now null.
        updateButtonVisibility();

        // View and text are picked independently. For example, contents [text A with option X,
        // view V with option Y, text B] give hintView V with option Y and hintText A with option
        // X; B is ignored.
        List<TipConfiguration.HintContent> hintContentList = mode.getHintContents();
        // Take the first view in the hints as the hint full-screen icon content
        // and the first text in the hints as the hint text
        for (TipConfiguration.HintContent hintContent : hintContentList) {
            if (hintView == null && hintContent.view != null) {
                hintView = hintContent.view;
                hintViewOption = hintContent.optionConfigurationName;
            }
            if (hintText == null && hintContent.text != null) {
                hintText = hintContent.text;
                hintTextOption = hintContent.optionConfigurationName;
            }
        }

        // With no option, visibility is recomputed at once; otherwise it is recomputed only when
        // the option listener reports a value.
        if (hintView != null) {
            if (hintViewOption == null) {
                updateButtonVisibility();
            } else {
                menuConfigurationService.addMenuConfigurationListener(onHintViewOptionValueChanged, hintViewOption);
            }
        }
        if (hintText != null) {
            if (hintTextOption == null) {
                updateButtonVisibility();
            } else {
                menuConfigurationService.addMenuConfigurationListener(onHintTextOptionValueChanged, hintTextOption);
            }
        }
    }

    @Subscribe
    public void onOrientationChanged(GlobalChangeEvent.OrientationChanged orientation) {
        // New wrap-content params are built for each event, so no rule from an earlier orientation
        // carries over.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup
                .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int marginTop = context.getResources().getDimensionPixelSize(R.dimen.tips_area_margin_top);
        int marginEndHorizontal = context.getResources().getDimensionPixelOffset(R.dimen.tips_button_margin_end_in_horizontal);
        int marginHorizontal = context.getResources().getDimensionPixelOffset(R.dimen.tips_button_margin_bottom_in_landscape);

        int orientationAngel = orientation.orientationChanged;
        // 270 puts the button at the top left and 90 at the top right, both with the landscape
        // margin on that side; any other angle, such as 0, uses top end with the end margin.
        if (orientationAngel == 270) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.setMargins(marginHorizontal,marginTop,0,0);
        } else if (orientationAngel == 90) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0,marginTop,marginHorizontal,0);
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.topMargin = marginTop;
            layoutParams.setMarginEnd(marginEndHorizontal);
        }

        // Both buttons get this one params object, so they stay in the same spot.
        btnShowHint.setLayoutParams(layoutParams);
        // Removing and re-adding the button under its parent makes it lay out again with the new
        // params and moves it to the last child position, drawn on top.
        ViewParent parent = btnShowHint.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(btnShowHint);
            ((ViewGroup) parent).addView(btnShowHint);
        }
        // The hide button has a parent only while the full-screen layout holds it.
        btnHideHint.setLayoutParams(layoutParams);
        parent = btnHideHint.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(btnHideHint);
            ((ViewGroup) parent).addView(btnHideHint);
        }
    }

    /**
     * Only the tip-service text is hidden here; isHintShown and any full-screen view are left as
     * they are.
     */
    public void onPause() {
        tipService.hideOnScreenHint(null);
    }
}
