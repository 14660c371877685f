package com.huawei.camera2.ui.render;

import com.huawei.camera2.api.platform.Bus;
import com.huawei.camera2.api.platform.PlatformService;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration.Type;
import com.huawei.camera2.api.plugin.configuration.RangeConfiguration;
import com.huawei.camera2.api.uicontroller.Location;

import java.util.EnumMap;

/**
 * Builds one render per pair of location and configuration type. Each render instance is shared by
 * every configuration of that pair, so renders holding fields keep the state of the last
 * configuration they rendered.
 */
public class RenderFactory {

    private final Bus bus;
    private EnumMap<Location, EnumMap<Type, MenuConfigurationRender>> menuConfigurationRenderMap;
    private EnumMap<Location, EnumMap<RangeConfiguration.Type, RangeConfigurationRender>> rangeConfigurationRenderMap;
    private final PlatformService platformService;

    /**
     * @param bus the bus from which receive the event
     * @param platformService the camera platform service
     */
    public RenderFactory(Bus bus, PlatformService platformService){
        // Both fields must be set before the init calls, because several renders take the bus or
        // platform service in their constructors.
        this.bus = bus;
        this.platformService = platformService;
        initMenuRenders();
        initRangeRender();
    }

    /**
     * Creates the per-location map on first use. Registering the same location and type again
     * replaces the earlier render.
     */
    private void addMenuRender(Location location, Type type, MenuConfigurationRender render){
        EnumMap<Type, MenuConfigurationRender> map = menuConfigurationRenderMap.get(location);
        if(map == null){
            map = new EnumMap<Type, MenuConfigurationRender>(Type.class);
            menuConfigurationRenderMap.put(location, map);
        }
        map.put(type, render);
    }

    private void addRangeRender(Location location, RangeConfiguration.Type type, RangeConfigurationRender render){
        EnumMap<RangeConfiguration.Type, RangeConfigurationRender> map = rangeConfigurationRenderMap.get(location);
        if(map == null){
            map = new EnumMap<RangeConfiguration.Type, RangeConfigurationRender>(RangeConfiguration.Type.class);
            rangeConfigurationRenderMap.put(location, map);
        }
        map.put(type, render);
    }

    /**
     * initialize all the capabilities of different types of menu configuration renders.
     */
    private void initMenuRenders(){
        menuConfigurationRenderMap = new EnumMap<Location, EnumMap<Type,MenuConfigurationRender>>(Location.class);
        // Each entry is one supported pair. A pair not listed here makes
        // getMenuConfigurationRender return null.
        addMenuRender(Location.SETTINGS_MENU, Type.TOGGLE_ITEM, new ToggleMenuConfigurationRender());
        addMenuRender(Location.SETTINGS_MENU, Type.DESCRIBED_TOGGLE_ITEM, new DoubleToggleMenuConfigurationRender());
        addMenuRender(Location.SETTINGS_MENU, Type.SINGLE_CHOICE_ITEM, new SingleChoiceMenuConfigurationRender());
        addMenuRender(Location.TAB_BAR, Type.FOLD_ITEM, new FoldButtonGroupRenderer(bus));
        addMenuRender(Location.TAB_BAR, Type.POP_UP_ITEM, new PopupButtonRender(bus));
        addMenuRender(Location.TAB_BAR, Type.SWITCH_ITEM, new SwitchButtonGroupRenderer());
        addMenuRender(Location.TAB_BAR, Type.MULTI_BUTTON_ITEM, new MultiButtonGroupRenderer(bus));
        addMenuRender(Location.PRO_MENU, Type.PRO_MENU_ITEM, new ProMenuConfigurationRender());
        addMenuRender(Location.MANUAL_BUTTON_AREA, Type.WAVE_BAR, new WaveBarConfigurationRender());
        addMenuRender(Location.EFFECT_BAR, Type.FOLDING_SCROLL, new FoldingScrollBarRender(bus, platformService));
        addMenuRender(Location.EFFECT_BAR, Type.TOGGLE_BUTTON, new ToggleButtonRender());
    }

    private void initRangeRender(){
        rangeConfigurationRenderMap = new EnumMap<Location, EnumMap<RangeConfiguration.Type,RangeConfigurationRender>>(Location.class);
        // SEEK_BAR_ITEM is registered for two locations with separate instances. WAVE_BAR_ITEM on
        // EFFECT_BAR is also drawn by a plain SeekBarRenderer.
        addRangeRender(Location.EFFECT_BAR, RangeConfiguration.Type.SEEK_BAR_ITEM, new SeekBarRenderer());
        addRangeRender(Location.TAB_BAR, RangeConfiguration.Type.SEEK_BAR_ITEM, new SeekBarRenderer());
        addRangeRender(Location.EFFECT_BAR, RangeConfiguration.Type.WAVE_BAR_ITEM, new SeekBarRenderer());
        addRangeRender(Location.CURVE_BAR, RangeConfiguration.Type.VERTICAL_SEEK_BAR_ITEM, new VerticalSeekBarRenderer(platformService));
        addRangeRender(Location.EFFECT_BAR, RangeConfiguration.Type.HORIZONTAL_SEEK_BAR_ITEM, new HorizontalSeekBarRenderer());
        // The foldable horizontal seek bar is a range type but is drawn by
        // FoldingMenuConfigurationRender.
        addRangeRender(Location.EFFECT_BAR, RangeConfiguration.Type.FOLDABLE_HORIZONTAL_SEEK_BAR_ITEM, new FoldingMenuConfigurationRender(bus, platformService));
    }

    /**
     * get the right type of renders by the location and type.
     * @param location the location of the configuration will be shown.
     * @param type the type of the configuration.
     * @return the right render according to the input parameter
     */
    public MenuConfigurationRender getMenuConfigurationRender(Location location, Type type){
        // Returns null both for a location with no renders and for an unregistered type at a known
        // location. Callers must handle null.
        if (menuConfigurationRenderMap.get(location) == null) {
            return null;
        }
        return menuConfigurationRenderMap.get(location).get(type);
    }

    /**
     * get the right type of renders by the location and type.
     * @param location the location of the configuration will be shown.
     * @param type the type of the configuration.
     * @return the right render according to the input parameter
     */
    public RangeConfigurationRender getRangeConfigurationRender(Location location, RangeConfiguration.Type type){
        // Same null rule as getMenuConfigurationRender: an unknown location or an unknown type
        // yields null.
        if (rangeConfigurationRenderMap.get(location) == null) {
            return null;
        }
        return rangeConfigurationRenderMap.get(location).get(type);
    }

}
