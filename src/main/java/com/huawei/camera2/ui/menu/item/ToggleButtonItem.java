/*
 * Shows an on/off icon for an OptionConfiguration and keeps it in step with the configuration. The
 * icon comes from the option whose value matches the current value. A tap flips the value through
 * changeValue and redraws the icon, and changed() reapplies visibility and the icon whenever the
 * menu configuration reports a change.
 */
package com.huawei.camera2.ui.menu.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.ui.element.ConflictableRelativeLayout;
import com.huawei.camera2.ui.element.RotateImageView;
import com.huawei.camera2.utils.Log;

import java.util.List;

public class ToggleButtonItem extends ConflictableRelativeLayout
        implements MenuConfiguration.MenuConfigurationChangeListener {
    private static final String TAG = "osgi NCAM_" + ToggleButtonItem.class.getSimpleName();

    private RelativeLayout layout;
    private RotateImageView icon;
    private List<OptionConfiguration.Option> optionList;

    public ToggleButtonItem(Context context, final OptionConfiguration item) {
        super(context);
        init(context, item);
    }

    /**
     * Returns the first option whose value equals the given one, or null for a null value, a
     * missing list or no match.
     */
    private OptionConfiguration.Option getOptionByValue(String value) {
        if (value != null && optionList != null) {
            for (OptionConfiguration.Option option : optionList) {
                if (value.equals(option.getValue())) {
                    return option;
                }
            }
        }
        return null;
    }

    private void init(Context context, final OptionConfiguration item) {
        LayoutInflater inflater = LayoutInflater.from(context);
        layout = (RelativeLayout) inflater.inflate(R.layout.toggle_button_layout, this);

        // If inflation or the image lookup fails, init stops early: icon or optionList stays null
        // and no click handler is set, so updateDrawable draws nothing.
        if (layout == null) {
            Log.d(TAG, "inflate toggle_button_layout failure");
            return;
        }

        icon = (RotateImageView) layout.findViewById(R.id.toggle_image);
        if (icon == null) {
            Log.d(TAG, "findViewById(R.id.toggle_image) failure");
            return;
        }

        optionList = item.getOptions();
        updateDrawable(item.getValue());

        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any value other than "on", including null, switches to "on", and only "on"
                // switches to "off"; the icon is then redrawn from the value read back from the
                // item.
                item.changeValue("on".equals(item.getValue()) ? "off" : "on");
                updateDrawable(item.getValue());
            }
        });
    }

    private void updateDrawable(String value) {
        OptionConfiguration.Option option = getOptionByValue(value);
        // An unknown value keeps the previous drawable.
        if (option == null) {
            return;
        }
        if (icon != null) {
            icon.setImageDrawable(option.getIcon());
        }
    }

    @Override
    public void changed(MenuConfiguration item) {
        setVisible(item.isVisible());
        updateDrawable(item.getValue());
    }

    @Override
    public int getPriority() {
        // Fixed priority of 2, compared with the 1 that WaveBar returns.
        return 2;
    }
}
