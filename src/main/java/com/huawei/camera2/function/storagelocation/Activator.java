/*
 * Registers two storage-location function instances with the plugin registry. Both share one
 * toast-info object and the same plugin config, which names the storage location service. The
 * first serves single, multi and video capture modes and shows the SD-card preference option. The
 * second serves only the document recognition mode and passes true for noOption, so its option
 * stays hidden.
 */
package com.huawei.camera2.function.storagelocation;

import com.huawei.camera2.api.builtin.BuiltinPluginActivator;
import com.huawei.camera2.api.builtin.BuiltinPluginRegister;
import com.huawei.camera2.api.builtin.PluginConfig;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.constant.ModeType;

import java.util.EnumSet;

public class Activator implements BuiltinPluginActivator {
    @Override
    public void start(BuiltinPluginRegister registor) {
        PluginConfig privateUserStorageConfig = new PluginConfig("com.huawei.camera2.function.storagelocation.StorageLocationService", "1.0.0");
        // One instance is shared by both registrations, so both extensions hand the same object to
        // their strategy managers.
        StoragePrivateToastInfo privateToastInfo = new StoragePrivateToastInfo();
        // capture and video modes, with the storage location option
        registor.registerFunction(new StorageLocationExtension(null,
                FunctionConfiguration.newInstance().name("storage_location_extension").
                        supportedModeTypes(EnumSet.of(ModeType.SINGLE_CAPTURE, ModeType.MULTI_CAPTURE, ModeType.VIDEO_CAPTURE)),
                false, privateToastInfo), privateUserStorageConfig);

        // document recognition mode, without the storage location option
        registor.registerFunction(new StorageLocationExtension(null,
                FunctionConfiguration.newInstance().name("storage_location_extension").
                        specificSupportedMode(new String[]{"com.huawei.camera2.mode.documentrecognition.DocumentRecognitionMode"}),
                true, privateToastInfo), privateUserStorageConfig);

    }
}
