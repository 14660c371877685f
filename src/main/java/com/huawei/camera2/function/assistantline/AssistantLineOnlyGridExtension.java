/*
 * Shows a single nine-part grid over the preview, driven by an on/off toggle in the settings menu.
 * A toggle value of "on" maps to "nine_part" and any other value maps to "off", so the view only
 * ever receives those two. init creates the view and the toggle and subscribes to mode switches.
 * attach applies the saved value, detach releases the view, and destroy removes the callback.
 * During a mode switch the view is hidden and shown again only while the toggle is not off.
 */
package com.huawei.camera2.function.assistantline;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.R;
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
import java.util.List;

import org.osgi.framework.BundleContext;

public class AssistantLineOnlyGridExtension extends FunctionBase {

    private static final String TAG = "osgi NCAM_" + AssistantLineOnlyGridExtension.class.getSimpleName();

    /**
     * Set on attach and at switch begin; onSwitchModeEnd reads this cached copy.
     */
    private String assistantLineFunction = "off";
    private AssistantLineView assistantLineView;
    private ModeSwitchService modeSwitchService;

    public AssistantLineOnlyGridExtension(BundleContext context, FunctionConfiguration configuration) {
        super(context, configuration);
    }

    /**
     * Both branches set the view's function on the caller's thread and post the redraw to the UI
     * thread. For example, "on" becomes "nine_part", while "off", null or any other string becomes
     * "off".
     */
    private void setAssistantLineFunction(String assistantLineFunction) {
        if ("on".equals(assistantLineFunction)) {
            assistantLineView.updateAssistantLineFunction("nine_part");
            ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                @Override
                public void run() {
                    assistantLineView.updateView("nine_part");
                }
            });
        } else {
            assistantLineView.updateAssistantLineFunction("off");
            ActivityUtil.runOnUiThread((Activity) context, new Runnable() {
                @Override
                public void run() {
                    assistantLineView.updateView("off");
                }
            });
        }
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        bus.register(this);
        // The toggle defaults to "off", so on first use the view receives "off".
        assistantLineFunction = optionConfiguration.getValue();
        setAssistantLineFunction(assistantLineFunction);
    }

    @Override
    public void destroy() {
        super.destroy();
        assistantLineView.destroy();
        if (modeSwitchService != null) {
            Log.d(TAG, " removeModeChangedService !");
            modeSwitchService.removeModeSwitchCallback(modeSwitchCallback);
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
        return Arrays.asList(new UiElement[]{new UiElementImpl(0, Location.PREVIEW_AREA, this.assistantLineView, null, null)});
    }

    @Override
    public void init(CameraEnvironment environment) {
        super.init(environment);
        assistantLineView = new AssistantLineView(pluginContext, bus);
        // Built after the view exists, because its listener calls setAssistantLineFunction, which
        // uses the view.
        optionConfiguration = initOptionConfiguration();

        // If either service is missing, no callback is added, and destroy then skips the removal.
        if (platformService != null) {
            modeSwitchService = platformService.getService(ModeSwitchService.class);
            if (modeSwitchService != null) {
                Log.d(TAG, " getModeChangedService !");
                modeSwitchService.addModeSwitchCallback(modeSwitchCallback);
            }
        }
    }

    @Override
    protected OptionConfiguration initOptionConfiguration() {
        // A toggle, unlike the full menu's single choice. Its value is later compared with "on" in
        // setAssistantLineFunction, and it shares the rank and icon of the full menu.
        return getBaseOptionConfigurationBuilder() .rank(UiRankConstant.SettingsMenu.ASSISTANT_LINE.ordinal())
                .icon(pluginContext.getDrawable(R.drawable.ic_camera_setting_grid))
                .title(pluginContext.getString(R.string.grid))
                .defaultValue("off")
                .optionChangeListener(new MenuConfiguration.ValueChangedListener() {
                    @Override
                    public void onValueChanged(String value) {
                        setAssistantLineFunction(value);
                    }
                })
                .toggle(Location.SETTINGS_MENU);
    }

    private ModeSwitchService.ModeSwitchCallback modeSwitchCallback = new ModeSwitchService.ModeSwitchCallback() {
        @Override
        public void onSwitchModeBegin(String srcModeName, String dstModeName) {
            if (optionConfiguration == null) {
                return;
            }
            assistantLineFunction = optionConfiguration.getValue();
            // Hides the view only while the toggle is not off. The value is cached for
            // onSwitchModeEnd.
            if (!"off".equalsIgnoreCase(assistantLineFunction)
                    && assistantLineView != null) {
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
            // Reshows only when the cached value is not off, which matches the condition that hid
            // the view at switch begin.
            if (!"off".equalsIgnoreCase(assistantLineFunction)
                    && assistantLineView != null) {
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
