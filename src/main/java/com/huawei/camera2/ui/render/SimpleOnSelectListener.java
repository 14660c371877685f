/*
 * Maps a selected index to the option at that position in the given list and passes its value to
 * changeValue; an index outside the list throws IndexOutOfBoundsException.
 */
package com.huawei.camera2.ui.render;

import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;

import java.util.List;

public class SimpleOnSelectListener implements OnSelectListener {

    private final OptionConfiguration item;
    private final List <OptionConfiguration.Option> options;

    public SimpleOnSelectListener(OptionConfiguration item, List <OptionConfiguration.Option> options) {
        this.item = item;
        this.options = options;
    }

    @Override
    public void onSelect(int newSelect) {
        item.changeValue(options.get(newSelect).getValue());
    }
}
