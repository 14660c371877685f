/*
 * Adapts a FunctionExecutor to the FunctionBase plugin lifecycle by passing init, availability,
 * camera-open and detach on to it. init runs the base init first, so context, plugin context and
 * preferences exist before the executor builds its option; the option returned is then used as
 * this function's option. preAttach attaches the executor and applies its value to the mode.
 * getConfiguration reports the executor's option together with the function configuration.
 */
package com.huawei.camera2.function.simpleparameter;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.internal.ConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.plugin.configuration.Configuration;
import com.huawei.camera2.api.plugin.configuration.ConfigurationItem;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.utils.Log;

import org.osgi.framework.BundleContext;

public class SimpleParameterExtension extends FunctionBase {

	private static final String TAG = "SimpleParameterExtension";
	private FunctionExecutor functionExecutor = null;

	public SimpleParameterExtension(BundleContext context, FunctionExecutor functionExecutor, FunctionConfiguration functionConfiguration) {
		super(context, functionConfiguration);
		this.functionExecutor = functionExecutor;
	}

	@Override
	public void init(CameraEnvironment env) {
		super.init(env);
		functionExecutor.init(context, pluginContext, preferences, getBaseOptionConfigurationBuilder());
		// Null when the executor has no menu resources, in which case the configuration array
		// holds a null option entry.
		optionConfiguration = functionExecutor.getOptionConfiguration();
	}

	@Override
    public void onCameraOpened(SilentCameraCharacteristics characteristics) {
		functionExecutor.onCameraOpened(characteristics);
    }

	@Override
	public boolean isAvailable(SilentCameraCharacteristics characteristics) {
		return functionExecutor.isAvailable(characteristics);
	}
	
	@Override
    public void preAttach(Mode mode) {
    	super.preAttach(mode);
    	Log.d(TAG,"executor " + functionConfiguration.getName() +" preAttach.");
    	// The executor is passed as its own first argument, and apply follows right after, so the
    	// parameter is set while the mode is being prepared.
    	functionExecutor.attach(functionExecutor, mode, optionConfiguration, platformService);
    	functionExecutor.apply(mode);
    }
	
	@Override
    public void attach(Mode mode) {
    	super.attach(mode);
    	Log.d(TAG,"executor " + functionConfiguration.getName() +" attach.");
        this.mode = mode;
    }
    
	@Override
    public void detach() {
		// The executor is detached before the base detach runs.
		functionExecutor.detach();
        super.detach();
    }
	
	@Override
    public Configuration getConfiguration() {
        return ConfigurationBuilder.of(new ConfigurationItem[] {optionConfiguration, functionConfiguration});
    }
}
