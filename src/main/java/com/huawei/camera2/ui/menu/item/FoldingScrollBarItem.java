/*
 * Presents the options of an OptionConfiguration on a WaveView and writes the user's pick back to
 * that configuration. initView copies names, values, icons, selected icons, the selected index and
 * the scale step into a WaveView.Entity and attaches changeListener, so from then on each value
 * chosen on the wave goes to changeValue. changed moves the wave back to the configuration's
 * selected option through ActivityUtil.runOnUiThread, which needs initView to have stored
 * optionConfiguration first.
 */
package com.huawei.camera2.ui.menu.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.utils.ActivityUtil;

import java.util.List;

/**
 * Menu item that shows the options of a configuration in a wave view.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings("URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD")
public class FoldingScrollBarItem extends LinearLayout implements ConfigurationView,
        MenuConfiguration.MenuConfigurationChangeListener {
    /**
     * Built from the constructor's context before createView runs, because createView inflates the
     * layout with it.
     */
    protected final LayoutInflater inflater;
    private WaveView waveView;
    protected OptionConfiguration optionConfiguration;

    /**
     * Index moves are ignored, and only a settled value string is written to the stored
     * configuration, so initView must have set that configuration before the user touches the
     * wave.
     */
    WaveView.OnChangeListener changeListener = new WaveView.OnChangeListener() {

        @Override
        public void onIndexChange(float index) {
        }

        @Override
        public void onValueChange(String value) {
            optionConfiguration.changeValue(value);
        }

    };

    /**
     * The constructor.
     * @param context the context
     */
    public FoldingScrollBarItem(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        createView();
    }

    @Override
    public void changed(MenuConfiguration menuConfiguration) {
        // Only option configurations carry an option list to index into, so other menu
        // configurations leave the wave as it is.
        if (!(menuConfiguration instanceof OptionConfiguration)) {
            return;
        }
        // The context is cast to Activity, so this item must be built with an Activity context or
        // the cast throws ClassCastException. The index comes from the stored configuration, not
        // from the argument.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                // indexOf gives -1 when the selected option is not in the list, and that -1 is
                // passed on unchanged.
                waveView.setIndex(optionConfiguration.getOptions().indexOf(optionConfiguration.getSelectedOption()));
            }
        });
    }

    /**
     * method to create view.
     */
    protected void createView() {
        // Inflating with this as root attaches the layout's children to this LinearLayout, so the
        // returned view is this item itself and wave_view is searched for inside it.
        LinearLayout rootLayout = (LinearLayout) inflater.inflate(R.layout.folding_scroll_bar_item_layout, this);
        waveView = (WaveView) rootLayout.findViewById(R.id.wave_view);
    }

    @Override
    public void hideMoreView(ConfigurationView menu) {
    }

    @Override
    public void initView(ConfigurationView upLevelConfigurationView, OptionView upLevelOptionView,
        MenuConfiguration menuConfiguration) {
        if (!(menuConfiguration instanceof OptionConfiguration)) {
            return;
        }
        optionConfiguration = (OptionConfiguration) menuConfiguration;

        // Both arrays are sized from the option list and filled in list order, so texts[i],
        // values[i] and the two icon arrays all describe the same option i.
        String[] texts = new String[optionConfiguration.getOptions().size()];
        String[] values = new String[optionConfiguration.getOptions().size()];
        for (int i = 0; i < optionConfiguration.getOptions().size(); i++) {
            texts[i] = optionConfiguration.getOptions().get(i).getName();
            values[i] = optionConfiguration.getOptions().get(i).getValue();
        }
        WaveView.Entity entity = new WaveView.Entity();
        // The wave is always in text mode here, whatever the configuration's type.
        entity.setIsText(true);
        // Example: options [low, mid, high] with mid selected give origin index 1.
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
        waveView.setEntity(entity);
        waveView.setValueChangeListener(changeListener);
    }

    @Override
    public void showMoreView(ConfigurationView menu) {
    }
}
