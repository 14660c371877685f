/*
 * Ties a preview overlay that shows device tilt to the platform's orientation angle service and to
 * a persisted on/off toggle in the settings menu. init must run first, because it creates the view
 * hidden and builds the option that later calls read. attach subscribes to angle updates and shows
 * or hides the view from the option value; detach unsubscribes, and destroy tears the view down.
 * Each angle reading goes straight to the view, and each toggle change re-runs the same visibility
 * check on the UI thread.
 */
package com.huawei.camera2.function.horizonlevel;

import android.app.Activity;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.OrientationAngleService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;

public class HorizonLevelExtension extends FunctionBase {
    private static final String TAG = "osgi NCAM_" +
            HorizonLevelExtension.class.getSimpleName();

    private OrientationAngleService orientationAngleService;
    private HorizonLevelView horizonLevelView;

    /**
     * Only the angle is forwarded and gravity data is dropped. Readings still reach the view while
     * it is hidden, so its smoothing window stays current.
     */
    private OrientationAngleService.OrientationAngleCallback orientationAngleCallback =
            new OrientationAngleService.OrientationAngleCallback() {
                @Override
                public void onOrientationAngleChanged(int degree) {
                    horizonLevelView.onOrientationAngleChanged(degree);
                }

                @Override
                public void onGSensorDataChanged(float gSensorX, float gSensorY, float gSensorZ) {
                }
            };

    public HorizonLevelExtension(BundleContext bundleContext, FunctionConfiguration configuration) {
        super(bundleContext, configuration);
    }

    private void showHorizonLevel(boolean show) {
        if (show) {
            horizonLevelView.show();
        } else {
            horizonLevelView.hide();
        }
    }

    /**
     * Only the exact value "on" shows the view; "off", any other value or null hides it. The work
     * is posted through ActivityUtil.runOnUiThread, which needs context to be an Activity.
     */
    private void showHorizonLevelIfNeed() {
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                showHorizonLevel("on".equals(optionConfiguration.getValue()));
            }
        });
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        // If the service is missing, no callback is added, so the view gets no readings and its
        // angle stays where it was.
        orientationAngleService = platformService.getService(OrientationAngleService.class);
        if (orientationAngleService != null) {
            orientationAngleService.addOrientationAngleCallback(orientationAngleCallback);
        }
        // Runs on each attach, so the persisted toggle value is applied every time the function is
        // attached to a mode.
        showHorizonLevelIfNeed();
    }

    @Override
    public void destroy() {
        // The view is torn down first, which unregisters it from the bus and drops its pending
        // update ticks.
        horizonLevelView.destroy();
        super.destroy();
    }

    @Override
    public void detach() {
        if (orientationAngleService != null) {
            orientationAngleService.removeOrientationAngleCallback(orientationAngleCallback);
        }
        super.detach();
    }

    @Override
    public List<UiElement> getUiElements() {
        return Arrays.asList(
                (UiElement) new UiElementImpl(0, Location.PREVIEW_AREA, horizonLevelView, null, null)
        );
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        horizonLevelView = new HorizonLevelView(pluginContext, bus);
        // Stays GONE until attach checks the option value.
        horizonLevelView.setVisibility(View.GONE);
        optionConfiguration = initOptionConfiguration();
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // The toggle defaults to "off" and its value is kept with persist_forever; each change
        // logs the value and re-runs the visibility check.
        return getBaseOptionConfigurationBuilder()
                .persistType("persist_forever")
                .rank(UiRankConstant.SettingsMenu.HORIZONTAL_LEVEL.ordinal())
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_horizon))
                .title(pluginContext.getString(R.string.horizontal_level))
                .defaultValue("off")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        Log.d(TAG, "onValueChanged:" + value);
                        showHorizonLevelIfNeed();
                    }
                })
                .toggle(Location.SETTINGS_MENU);
    }

    @Override
    public void onCameraOpened(SilentCameraCharacteristics cameraCharacteristics) {
        super.onCameraOpened(cameraCharacteristics);
        // Refreshes the option state each time a camera opens.
        optionConfiguration.update();
    }
}
