/*
 * Collects configuration items into storage by kind: tip, option and range items build up in
 * lists, while the function and mode items each fill a single slot where the last one added wins.
 * Items come in through the static factory, through varargs or list adds, or by merging another
 * Configuration, and each path ends in the list-based add. That add sorts items by runtime type
 * and skips nulls. Removal works the same way, except that the two single slots are cleared by any
 * item of their kind. The getters hand out the live lists, so a caller that edits them edits this
 * builder.
 */
package com.huawei.camera2.api.internal;

import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.ModeConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.uicontroller.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Build configuration contents.
 */

/**
 * 对Configuration的实现(add remove get 相关配置)
 */
public class ConfigurationBuilder implements Configuration {
    private List<TipConfiguration> tipConfigurations = new ArrayList<>();
    private List<OptionConfiguration> optionConfigurations = new ArrayList<>();
    private List<RangeConfiguration> rangeConfigurations = new ArrayList<>();
    private FunctionConfiguration functionConfiguration = null;
    private ModeConfiguration modeConfiguration = null;

    /**
     * Private, so instances come only from of(), which passes its varargs here.
     */
    private ConfigurationBuilder(List<ConfigurationItem> configurationItems) {
        add(configurationItems);
    }

    /**
     * build configuration contents.
     * @param items add contents
     * @return builder of configuration
     */
    public static Configuration of(ConfigurationItem... items) {
        return new ConfigurationBuilder(Arrays.asList(items));
    }

    @Override
    public void add(Configuration configuration){
        add(configuration.getOptionConfigurations());
        add(configuration.getTipConfigurations());
        add(configuration.getRangeConfigurations());
        add(configuration.getFunctionConfiguration());
        add(configuration.getModeConfiguration());
    }

    public void add(List<? extends ConfigurationItem> items){
        for (ConfigurationItem item : items) {
            if(item != null) {
                // The instanceof checks run in the order tip, option, function, range, mode. An
                // item matching several kinds is stored only under the first one, and an item
                // matching none is dropped without notice.
                if (item instanceof TipConfiguration) {
                    // Duplicates are kept: adding the same tip twice stores it twice.
                    tipConfigurations.add((TipConfiguration) item);
                } else if (item instanceof OptionConfiguration) {
                    optionConfigurations.add((OptionConfiguration) item);
                } else if (item instanceof FunctionConfiguration) {
                    // Replaces any earlier function configuration; after adding two, only the
                    // second remains.
                    functionConfiguration = (FunctionConfiguration) item;
                } else if (item instanceof RangeConfiguration) {
                    rangeConfigurations.add((RangeConfiguration) item);
                } else if (item instanceof ModeConfiguration) {
                    modeConfiguration = (ModeConfiguration) item;
                }
            }
        }
    }

    @Override
    public void add(ConfigurationItem... items){
        add(Arrays.asList(items));
    }

    @Override
    public FunctionConfiguration getFunctionConfiguration(){
        return this.functionConfiguration;
    }

    @Override
    public ModeConfiguration getModeConfiguration(){
        return this.modeConfiguration;
    }

    @Override
    public List<OptionConfiguration> getOptionConfigurations(){
        // Returns the live list, not a copy.
        return optionConfigurations;
    }

    @Override
    public List<OptionConfiguration> getOptionConfigurations(Location location){
        // A fresh list on each call, so changing the result does not touch this builder; a null
        // location gives an empty list.
        List<OptionConfiguration> locatedOptionConfigurations = new ArrayList<>();
        if(location == null){
            return locatedOptionConfigurations;
        }

        for (OptionConfiguration optionConfiguration : optionConfigurations) {
            // An option whose location is null never matches, because equals is called on the
            // given non-null location.
            if(location.equals(optionConfiguration.getLocation())){
                locatedOptionConfigurations.add(optionConfiguration);
            }
        }
        return locatedOptionConfigurations;
    }

    @Override
    public List<RangeConfiguration> getRangeConfigurations(){
        return rangeConfigurations;
    }

    @Override
    public List<TipConfiguration> getTipConfigurations(){
        return tipConfigurations;
    }

    @Override
    public void remove(Configuration configuration) {
        remove(configuration.getOptionConfigurations());
        remove(configuration.getTipConfigurations());
        remove(configuration.getRangeConfigurations());
        remove(configuration.getFunctionConfiguration());
        remove(configuration.getModeConfiguration());
    }

    public void remove(List<? extends ConfigurationItem> items) {
        for (ConfigurationItem item : items) {
            if(item != null) {
                if (item instanceof TipConfiguration) {
                    // List.remove drops only the first equal element, so a tip added twice needs
                    // two removals.
                    tipConfigurations.remove(item);
                } else if (item instanceof OptionConfiguration) {
                    optionConfigurations.remove(item);
                } else if (item instanceof FunctionConfiguration) {
                    // Clears the slot whether or not the passed item equals the stored one.
                    functionConfiguration = null;
                } else if (item instanceof RangeConfiguration) {
                    rangeConfigurations.remove(item);
                } else if (item instanceof ModeConfiguration) {
                    modeConfiguration = null;
                }
            }
        }
    }

    public void remove(ConfigurationItem... items) {
        remove(Arrays.asList(items));
    }
}
