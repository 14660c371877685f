/*
 * Draws composition guide lines over the camera preview. The line type comes from a five-entry
 * single-choice settings menu. init creates the view, builds the menu from a localized string
 * array, and subscribes to mode switches. attach pushes the stored choice to the view, and later
 * menu changes take the same path through setAssistantLineFunction. During a mode switch the view
 * is hidden and then shown again, but only while a choice other than off is active. init must run
 * before attach, detach or destroy, because each of them uses the view it creates.
 */
package com.huawei.camera2.function.assistantline;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.R;
import com.huawei.camera2.api.internal.OptionConfigurationBuilder;
import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.ModeSwitchService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.api.uicontroller.Location;
import com.huawei.camera2.api.uicontroller.UiElement;
import com.huawei.camera2.functionbase.FunctionBase;
import com.huawei.camera2.modebase.UiElementImpl;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.constant.UiRankConstant;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;

public class AssistantLineExtension extends FunctionBase {

    private static final String TAG = "osgi NCAM_" + AssistantLineExtension.class.getSimpleName();

    /**
     * Last menu value seen. It is set on attach and at switch begin, and onSwitchModeEnd decides
     * from this cached value.
     */
    private String assistantLineFunction = "off";

    /**
     * LinkedHashMap keeps insertion order, so the menu lists its options in the order init adds
     * them.
     */
    private Map<String, String> assistantLineMenu = new LinkedHashMap<>();
    private AssistantLineView assistantLineView;
    private ModeSwitchService mModeSwitchService;

    public AssistantLineExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * The view's function is updated on the calling thread, while the redraw is posted to the UI
     * thread. The parameter is final so the Runnable can capture it.
     */
    private void setAssistantLineFunction(final String assistantLineFunction) {
        assistantLineView.updateAssistantLineFunction(assistantLineFunction);
        ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
            @Override
            public void run() {
                assistantLineView.updateView(assistantLineFunction);
            }
        });
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        bus.register(this);
        // Reads the stored menu value, which defaults to "off", so the lines match the saved
        // setting on every attach.
        assistantLineFunction = optionConfiguration.getValue();
        setAssistantLineFunction(assistantLineFunction);
    }

    @Override
    public void destroy() {
        super.destroy();
        assistantLineView.destroy();
        if (null != mModeSwitchService) {
            Log.d(TAG, " removeModeChangedService !");
            // Removes the same callback instance that init added.
            mModeSwitchService.removeModeSwitchCallback(modeSwitchCallback);
        }
    }

    @Override
    public void detach() {
        bus.unregister(this);
        super.detach();
        // Only releases the view here; destroying it is left to destroy.
        assistantLineView.release();
    }

    @Override
    public List<UiElement> getUiElements() {
        // A single element at rank 0 places the view in the preview area.
        return Arrays.asList(new UiElement[]{new UiElementImpl(0, Location.PREVIEW_AREA, this.assistantLineView, null, null)});
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        assistantLineView = new AssistantLineView(pluginContext, bus);
        // The array must hold at least five entries. Entry i labels the i-th key below; for
        // example, menuItems[1] labels "nine_part".
        String[] menuItems = pluginContext.getResources().getStringArray(R.array.assistant_line_type);
        assistantLineMenu.put("off", menuItems[0]);
        assistantLineMenu.put("nine_part", menuItems[1]);
        assistantLineMenu.put("nine_golden_part", menuItems[2]);
        assistantLineMenu.put("left_circumgyratetion", menuItems[3]);
        assistantLineMenu.put("right_circumgyratetion", menuItems[4]);
        // Built after the map is filled, because the builder loop below iterates over it.
        optionConfiguration = initOptionConfiguration();

        // If the platform service or the switch service is missing, no callback is added, and
        // destroy then skips the removal.
        if (null != platformService) {
            mModeSwitchService = platformService.getService(ModeSwitchService.class);
            if (null != mModeSwitchService) {
                Log.d(TAG, " getModeChangedService !");
                mModeSwitchService.addModeSwitchCallback(modeSwitchCallback);
            }
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        OptionConfigurationBuilder optionConfigurationBuilder = getBaseOptionConfigurationBuilder()
                .title(pluginContext.getString(R.string.assistant_design))
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_grid))
                .rank(UiRankConstant.SettingsMenu.ASSISTANT_LINE.ordinal())
                .defaultValue("off");

        for (Map.Entry<String, String> entry : assistantLineMenu.entrySet()) {
            // The localized label is what the menu shows, and the key is the stored value. For
            // example, "nine_part" is the value that attach and the listener pass on.
            optionConfigurationBuilder.option(entry.getValue(), entry.getKey());
        }
        return optionConfigurationBuilder.optionChangeListener(new MenuConfiguration.ValueChangedListener() {
            @Override
            public void onValueChanged(String value) {
                setAssistantLineFunction(value);
            }
        })
                .singleChoice(Location.SETTINGS_MENU);
    }

    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
        @Override
        public void onSwitchModeBegin(String srcModeName, String dstModeName) {
            if (null == optionConfiguration) {
                return;
            }
            assistantLineFunction = optionConfiguration.getValue();
            // The case-insensitive check hides the view only when lines are showing. The value
            // read here is cached for onSwitchModeEnd.
            if (!"off".equalsIgnoreCase(assistantLineFunction)
                    && null != assistantLineView) {
                Log.d(TAG, "hide assistant line.");
                ActivityUtil.runOnUiThread((Activity)context, new Runnable() {
                    @Override
                    public void run() {
                        assistantLineView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }

        @Override
        public void onSwitchModeEnd() {
            // Uses the value cached at switch begin rather than a fresh read. If begin returned
            // early because optionConfiguration was null, the earlier cached value decides.
            if (!"off".equalsIgnoreCase(assistantLineFunction)
                    && null != assistantLineView) {
                Log.d(TAG, "show assistant line.");
                ActivityUtil.runOnUiThread((Activity)context, new Runnable() {
                    @Override
                    public void run() {
                        assistantLineView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };
}
