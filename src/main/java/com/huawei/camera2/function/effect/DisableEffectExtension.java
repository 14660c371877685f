/*
 * Exposes the "effect menu" option as a tab-bar multi-button group but disables it each time it is
 * attached to a mode. init builds the option configuration, and attach depends on that having run
 * first because it writes to that configuration. No change listener is set, so this function only
 * shows the option in a disabled state.
 */
package com.huawei.camera2.function.effect;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.functionbase.FunctionBase;

import org.osgi.framework.BundleContext;

public class DisableEffectExtension extends FunctionBase {
    public DisableEffectExtension(final BundleContext context, final FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    @Override
    public void attach(final Mode mode) {
        super.attach(mode);
        // The option is disabled and then update() is called, so the new state is applied after
        // the base attach has run.
        this.optionConfiguration.setEnable(false, true);
        this.optionConfiguration.update();
    }

    @Override
    public void detach() {
        super.detach();
    }

    @Override
    public void init(final CameraEnvironment environment) {
        super.init(environment);
        // Must run before attach, which dereferences optionConfiguration.
        this.optionConfiguration = this.initOptionConfiguration();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // Rank 20 with an empty default value; the null change listener means selections are not
        // acted on here.
        return this.getBaseOptionConfigurationBuilder().rank(20).defaultValue("")
                .option("effect menu", "effect menu", this.pluginContext.getDrawable(R.drawable.btn_effect_dr))
                .optionChangeListener(null).multiButtonGroup(Location.TAB_BAR);
    }
}
