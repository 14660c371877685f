/*
 * Registers four functions under one shared PluginConfig when the plugin starts. Two are full
 * assistant-line functions for single and multi capture; they differ only in entry type. The third
 * is a grid-only toggle for the document recognition mode. The fourth is a plain FunctionBase
 * named no_assistant_line, limited to back panorama mode and set never to persist. All four
 * instances are created with a null bundle context.
 */
package com.huawei.camera2.function.assistantline;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;
import com.huawei.camera2.functionbase.FunctionBase;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {

    @Override
    public void start(BuiltinPluginRegister registery) {
        PluginConfig pluginConfig = new PluginConfig("com.huawei.camera2.function.assistantline.AssistantLineService", "1.0.0");
        // Camera 2 and entry type 48 are passed as raw numbers; the next registration repeats this
        // configuration with entry type 15.
        AssistantLineExtension function = new AssistantLineExtension(null,
                FunctionConfiguration.newInstance()
                        .name("assistant_line_extension")
                        .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                        .supportedCamera(2)
                        .supportedEntryType(48));
        registery.registerFunction(function, pluginConfig);

        // Reassigning the local only points it at a new instance; the object registered above is
        // not changed.
        function = new AssistantLineExtension(null,
                FunctionConfiguration.newInstance()
                        .name("assistant_line_extension")
                        .supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE))
                        .supportedCamera(2)
                        .supportedEntryType(15));
        registery.registerFunction(function, pluginConfig);

        // Uses the same camera and entry-type values as the first registration, but binds the
        // grid-only class to one specific mode.
        AssistantLineOnlyGridExtension functionOnlyGrid = new AssistantLineOnlyGridExtension(null,
                FunctionConfiguration.newInstance()
                        .name("assistant_line_only_grid_extension")
                        .specificSupportedMode(new String[]{"com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode"})
                        .supportedCamera(2)
                        .supportedEntryType(48));
        registery.registerFunction(functionOnlyGrid, pluginConfig);

        // back panorama mode gets a function without assistant lines
        FunctionBase functionNoGrid = new FunctionBase(null,
                FunctionConfiguration.newInstance()
                        .name("no_assistant_line")
                        .persistType("persist_never")
                        .specificSupportedMode(new String[]{"com.huawei.camera2.mode.panorama.back.BackPanoramaMode"})
        );
        registery.registerFunction(functionNoGrid, pluginConfig);
    }
}
