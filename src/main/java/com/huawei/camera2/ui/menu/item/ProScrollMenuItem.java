/*
 * Turns an option configuration into a scale entity for the inflated wave view, and keeps the
 * level-2 view's extra level-3 panel in step with the selected option. initView copies each
 * option's name, value, icon and selected icon into parallel arrays. It also takes the view of the
 * first option that has a next-level configuration as the level-3 view, then registers the
 * listener. When a value is picked, the listener writes it back to the configuration and shows or
 * hides that panel. changed re-runs initView on the UI thread with the stored arguments, so
 * initView must have run first; setVisibility repeats the same show or hide decision.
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
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration.Option;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;

import java.util.List;

/**
 * The scrollbar wave frame view controller in professional mode.
 */
public class ProScrollMenuItem extends LinearLayout implements ConfigurationView, MenuConfiguration.MenuConfigurationChangeListener {

    protected final LayoutInflater inflater;
    /**
     * Wave Frame views
     */
    private WaveView waveView;
    /**
     * The configuration of the current option layer, from the configuration of the current option level from the
     * configuration
     */
    protected OptionConfiguration optionConfiguration;
    /**
     * 3 level configuration interface
     */
    protected ConfigurationView proLevel3ConfigurationView;

    /**
     * * Level 2 view interface.
     */
    private ConfigurationView upLevelConfigView = null;

    /**
     * * Level 2 option view interface.
     */
    private OptionView upLevelOptionView = null;

    /**
     * Used to monitor the changes in parameter values
     */
    WaveView.OnChangeListener changeListener = new WaveView.OnChangeListener() {

        // changeValue is called before getSelectedOption is read, so the show or hide decision
        // reads the configuration after the new value has been written.
        public void onValueChange(String value) {
            optionConfiguration.changeValue(value);
            // Both views are null until initView sets them, and the level-3 view is only set when
            // some option has a next-level configuration, so until then a value change only
            // updates the configuration.
            if (proLevel3ConfigurationView != null && upLevelConfigView != null) {
                if (optionConfiguration.getSelectedOption().getNextLevelConfiguration() != null) {
                    upLevelConfigView.showMoreView(proLevel3ConfigurationView);
                } else {
                    upLevelConfigView.hideMoreView(proLevel3ConfigurationView);
                }
            }
        }

        public void onIndexChange(float index) {
        }
    };

    /**
     * Level 3 menu class
     * @param context context
     */

    public ProScrollMenuItem(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.pro_scroll_layout, this);
        waveView = (WaveView) layout.findViewById(R.id.pro_wave_view);
        // This calls the override below while upLevelConfigView is still null, so it returns early
        // and only the layout's own visibility changes.
        setVisibility(GONE);
    }

    /**
     * Rebuilds everything from the stored configuration rather than the argument, which needs
     * initView to have set upLevelOptionView and the context to be an Activity for the cast.
     */
    public void changed(final MenuConfiguration menuConfiguration) {
        ActivityUtil.runOnUiThread((Activity) this.getContext(), new Runnable() {
            public void run() {
                upLevelOptionView.update();
                initView(upLevelConfigView, upLevelOptionView, optionConfiguration);
            }
        });
    }

    public void hideMoreView(ConfigurationView viewInterface) {
    }

    public void initView(ConfigurationView upLevelConfigView, OptionView upLevelOptionView1, final MenuConfiguration optionCon) {
        // Only option configurations can be turned into a scale; any other type returns early and
        // leaves the earlier state untouched.
        if (!(optionCon instanceof OptionConfiguration)) {
            return;
        }

        this.optionConfiguration = (OptionConfiguration) optionCon;
        this.upLevelConfigView = upLevelConfigView;
        this.upLevelOptionView = upLevelOptionView1;

        // Options without a next-level configuration are skipped; if none has one, the field keeps
        // whatever an earlier call stored.
        for (OptionConfiguration.Option option : optionConfiguration.getOptions()) {
            MenuConfiguration configuration = option.getNextLevelConfiguration();
            if (configuration == null) {
                continue;
            }
            proLevel3ConfigurationView = (ConfigurationView)configuration.getView();
            break;
        }


        String[]names = new String[optionConfiguration.getOptions().size()];
        String[]values = new String[optionConfiguration.getOptions().size()];
        for (int i = 0; i < optionConfiguration.getOptions().size(); i++) {
            names[i] = optionConfiguration.getOptions().get(i).getName();
            values[i] = optionConfiguration.getOptions().get(i).getValue();
        }
        WaveView.Entity adapter = new WaveView.Entity();
        adapter.setIsText(OptionConfiguration.Type.PRO_SCALE_TEXT.equals(optionConfiguration.getType()));
        // indexOf gives -1 when the selected option is not in the list, and that -1 is passed on
        // as the origin index.
        adapter.setOrginIndex(optionConfiguration.getOptions().indexOf(optionConfiguration.getSelectedOption()));

        List<Option> sourceList = optionConfiguration.getOptions();

        final int size = sourceList.size();
        Drawable[] drawables = new Drawable[size];
        Drawable[] selectedDrawables = new Drawable[size];
        // Icons are copied for every option even in text mode, so the entity's drawable arrays
        // always match the option count.
        for (int i = 0; i < size; i++) {
            Option option = sourceList.get(i);
            drawables[i] = option.getIcon();
            selectedDrawables[i] = option.getSelectedIcon();
        }
        adapter.setSelectedDrawbles(selectedDrawables);
        adapter.setDrawbles(drawables);
        adapter.setTexts(names);
        adapter.setValues(values);
        adapter.setStep(optionConfiguration.getScaleStep());

        waveView.setTextSize(AppUtil.getDimensionPixelSize(R.dimen.pro_level2_text_size));
        waveView.setEntity(adapter);
        waveView.setValueChangeListener(changeListener);
    }


    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (upLevelConfigView == null) {
            return;
        }

        // Hiding the item always hides the level-3 panel, while showing it shows the panel only
        // when the selected option exists, has a value and carries a next-level configuration.
        if (visibility != View.VISIBLE) {
            upLevelConfigView.hideMoreView(proLevel3ConfigurationView);
        } else {
            if (optionConfiguration.getSelectedOption() == null || optionConfiguration.getSelectedOption().getValue() == null) {
                return;
            }
            if(optionConfiguration.getSelectedOption().getNextLevelConfiguration()!= null) {
                upLevelConfigView.showMoreView(proLevel3ConfigurationView);
            }
        }
    }

    @Override
    public void showMoreView(ConfigurationView viewInterface) {

    }
}
