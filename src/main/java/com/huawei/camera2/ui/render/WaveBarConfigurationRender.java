/*
 * Renders an option configuration as a WaveBar in the manual button area, paired with a
 * FoldingScrollBarItem kept as the configuration's second view. The first render creates both
 * views, links the scroll item to the wave bar, stores both on the configuration and registers
 * this renderer as its listener; later renders fetch both back. changed keeps both views in step
 * with each new option value.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;

import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.ui.menu.item.FoldingScrollBarItem;
import com.huawei.camera2.ui.menu.item.WaveBar;

public class WaveBarConfigurationRender implements MenuConfigurationRender, MenuConfiguration.MenuConfigurationChangeListener {
    @Override
    public void changed(MenuConfiguration sender) {
        // Only option configurations carry the value and second view used below; any other sender
        // is ignored.
        if (!(sender instanceof OptionConfiguration)) {
            return;
        }

        OptionConfiguration option = (OptionConfiguration) sender;
        WaveBar waveBar = (WaveBar) option.getView();
        String value = option.getValue();
        // The wave bar shows the new value first and the scroll item is then told of the change,
        // so both views reflect the same option value.
        waveBar.setIconValue(value);
        FoldingScrollBarItem foldingScrollBarItem = (FoldingScrollBarItem) option.getSecondView();
        foldingScrollBarItem.changed(sender);
    }

    @Override
    public UiElement render(Context context, OptionConfiguration optionConfiguration) {
    	WaveBar newWaveBar = null;
    	FoldingScrollBarItem newScrollBarItem = null;
        // A null view marks the first render; the listener is added only here, so repeated renders
        // do not register it twice.
        if (optionConfiguration.getView() == null) {
        	newWaveBar = new WaveBar(context);
            optionConfiguration.addConfigurationChangeListener(this);
            optionConfiguration.setView(newWaveBar);
            newScrollBarItem = new FoldingScrollBarItem(context) ;
            // The scroll item is initialised from the configuration alone, with its first two
            // arguments null.
            newScrollBarItem.initView(null, null, optionConfiguration);
            newWaveBar.setManualMenuScaleMenuItem(newScrollBarItem);
            optionConfiguration.setSecondView(newScrollBarItem);
        } else {
        	newWaveBar = (WaveBar) optionConfiguration.getView();
        	 newScrollBarItem = (FoldingScrollBarItem) optionConfiguration.getSecondView() ;
        }

        // Icon and value are refreshed on every render, for new and reused bars alike.
        newWaveBar.setIcon(optionConfiguration.getIcon());
        newWaveBar.setIconValue(optionConfiguration.getValue());
        // Only a visible configuration triggers show; when it is not visible the bar's current
        // show state is left as it is.
        if (optionConfiguration.isVisible()) {
        	newWaveBar.show();
        }
        
        // The location is fixed to the manual button area whatever the configuration says, and the
        // scroll item is passed as the element's second view alongside the title.
        UiElementImpl uiElementImp = new UiElementImpl(optionConfiguration.getRank(),
        		Location.MANUAL_BUTTON_AREA,
                newWaveBar, optionConfiguration.getTitle(), newScrollBarItem);
        optionConfiguration.setUiElement(uiElementImp);
        return uiElementImp;
    }

}
