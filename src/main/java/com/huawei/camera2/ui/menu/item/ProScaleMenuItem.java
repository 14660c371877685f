/*
 * Shows an OptionConfiguration on a ProScaleView and keeps a level-3 configuration view in step
 * with the chosen option. initView stores the configuration and both parent views, and takes the
 * view of the first option with a next level as the level-3 view. It then loads the scale entity.
 * A value picked on the scale is written to the configuration, and the parent view then shows or
 * hides the level-3 view. changed refreshes the parent option view and rebuilds the scale, and
 * setVisibility applies the same show and hide rule when this item appears or disappears.
 */
package com.huawei.camera2.ui.menu.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.utils.ActivityUtil;

import java.util.List;

/**
 * Wrap ProScaleView, the main is track index need change
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class ProScaleMenuItem extends LinearLayout implements ConfigurationView,
        MenuConfiguration.MenuConfigurationChangeListener {
    /**
     *  3rd level option configuration view
     */
    protected ConfigurationView proLevel3ConfigurationView;

    /**
     * up level's configuration view
     */
    private ConfigurationView upLevelConfigurationView = null;

    /**
     * proScale view
     */
    private ProScaleView proScaleView;

    /**
     *  inflater
     */
    protected final LayoutInflater inflater;

    /**
     * option configuration
     */
    protected OptionConfiguration optionConfiguration;

    /**
     * a container only use for accept change to upLevelOptionView
     */
    private OptionView upLevelOptionView = null;

    ProScaleView.OnChangeListener changeListener = new ProScaleView.OnChangeListener() {

        @Override
        public void onIndexChange(float index) {
        }

        @Override
        public void onValueChange(String value) {
            optionConfiguration.changeValue(value);
            // Nothing is shown or hidden until initView has set both views. After changeValue the
            // selected option is read again: without a next level the parent hides the level-3
            // view, and with one it shows it. Example: for options [auto, manual] where only
            // manual has a next level, choosing manual shows the level-3 view and choosing auto
            // hides it.
            if (proLevel3ConfigurationView != null && upLevelConfigurationView != null) {
                if (null == optionConfiguration.getSelectedOption().getNextLevelConfiguration()) {
                    upLevelConfigurationView.hideMoreView(proLevel3ConfigurationView);
                } else {
                    upLevelConfigurationView.showMoreView(proLevel3ConfigurationView);
                }
            }
        }

    };

    /**
     * The constructor.
     * @param context the context
     */
    public ProScaleMenuItem(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        createView();
    }

    private void createView() {
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.pro_scale_layout, this);
        proScaleView = rootLayout.findViewById(R.id.pro_scale_view);
        // This calls the overridden setVisibility. During construction upLevelConfigurationView is
        // still null, so it returns right after hiding this item.
        setVisibility(GONE);
    }

    @Override
    public void changed(MenuConfiguration menuConfiguration) {
        // The context is cast to Activity, so an Activity context is required. upLevelOptionView
        // is set only by initView, so this expects initView to have run. The parent option view is
        // updated before the scale is rebuilt from the new configuration with the stored parent
        // views.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                upLevelOptionView.update();
                initView(upLevelConfigurationView, upLevelOptionView, menuConfiguration);
            }
        });
    }

    @Override
    public void hideMoreView(ConfigurationView view) {
    }

    @Override
    public void initView(ConfigurationView upLevelConfigurationView, OptionView upLevelOptionView,
                         MenuConfiguration menuConfiguration) {
        if (!(menuConfiguration instanceof OptionConfiguration)) {
            return;
        }
        OptionConfiguration optionConfiguration = (OptionConfiguration) menuConfiguration;
        this.optionConfiguration = optionConfiguration;
        this.upLevelConfigurationView = upLevelConfigurationView;
        this.upLevelOptionView = upLevelOptionView;

        // Only the first option with a next level is used. If none has one,
        // proLevel3ConfigurationView keeps whatever an earlier initView set.
        for (OptionConfiguration.Option tempOption : optionConfiguration.getOptions()) {
            MenuConfiguration nextLevelConfiguration = tempOption.getNextLevelConfiguration();
            if (null != nextLevelConfiguration) {
                proLevel3ConfigurationView = (ConfigurationView) nextLevelConfiguration.getView();
                break;
            }
        }
        String[] texts = new String[optionConfiguration.getOptions().size()];
        String[] values = new String[optionConfiguration.getOptions().size()];
        for (int i = 0; i < optionConfiguration.getOptions().size(); i++) {
            texts[i] = optionConfiguration.getOptions().get(i).getName();
            values[i] = optionConfiguration.getOptions().get(i).getValue();
        }
        ProScaleView.Entity entity = new ProScaleView.Entity();
        // Text mode is on only for the PRO_SCALE_TEXT type, and any other type sets it to false.
        entity.setIsText(OptionConfiguration.Type.PRO_SCALE_TEXT.equals(optionConfiguration.getType()));
        // indexOf gives -1 if the selected option is not in the list.
        entity.setOrginIndex(optionConfiguration.getOptions().indexOf(optionConfiguration.getSelectedOption()));
        List<OptionConfiguration.Option> options = optionConfiguration.getOptions();
        Drawable[] drawables = new Drawable[options.size()];
        Drawable[] selectedDrawables = new Drawable[options.size()];
        for (int i = 0; i < options.size(); i++) {
            drawables[i] = options.get(i).getIcon();
            selectedDrawables[i] = options.get(i).getSelectedIcon();
        }
        entity.setSelectedDrawbles(selectedDrawables);
        entity.setDrawbles(drawables);
        entity.setTexts(texts);
        entity.setValues(values);
        entity.setStep(optionConfiguration.getScaleStep());
        proScaleView.setEntity(entity);
        proScaleView.setValueChangeListener(changeListener);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Before initView there is no parent view, so only this view's own visibility changes.
        if (upLevelConfigurationView == null) {
            return;
        }

        // Any non-visible state, GONE or INVISIBLE, hides the level-3 view. Becoming visible can
        // only show it, and only when a selected option with a non-null value exists and that
        // option has a next level; it never hides it.
        if (visibility != View.VISIBLE) {
            upLevelConfigurationView.hideMoreView(proLevel3ConfigurationView);
        } else {
            if (optionConfiguration.getSelectedOption() == null ||
                    optionConfiguration.getSelectedOption().getValue() == null) {
                return;
            }

            if (optionConfiguration.getSelectedOption().getNextLevelConfiguration() != null) {
                upLevelConfigurationView.showMoreView(proLevel3ConfigurationView);
            }
        }
    }

    @Override
    public void showMoreView(ConfigurationView view) {
    }
}
