/*
 * Wraps a function plugin together with its bundle symbolic name and version. Plugins delivered as
 * OSGi services also keep their service reference, and a wrap without one counts as built-in.
 * attach, changeMode and detach keep an attached flag in step with the calls made on the plugin,
 * and changeMode attaches lazily on first use. Equality and hashing let a wrap rebuilt from the
 * same reference match an earlier one.
 */
package com.huawei.camera2.plugin.function;

import com.huawei.camera2.api.cameraservice.SilentCameraCharacteristics;
import com.huawei.camera2.api.plugin.FunctionPlugin;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;

import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

public class FunctionPluginWrap {
    public FunctionPlugin plugin;
    public String symbolicName;
    public String version;
    public ServiceReference reference;
    /**
     * True between an attach, direct or lazy, and the next detach.
     */
    private boolean isAttached;

    /**
     * 构造方法
     *
     * @param functionPlugin 插件实例
     * @param symbolicName   插件名
     * @param version        版本
     */
    public FunctionPluginWrap(FunctionPlugin functionPlugin, String symbolicName, String version) {
        this.plugin = functionPlugin;
        this.symbolicName = symbolicName;
        this.version = version;
        this.isAttached = false;
    }

    /**
     * 构造方法
     *
     * @param extensionRoArg ServiceReference
     */
    public FunctionPluginWrap(ServiceReference<FunctionPlugin> extensionRoArg) {
        // A null reference is rejected up front because the header and service lookups below need
        // it.
        if (extensionRoArg == null) {
            throw new RuntimeException("plugin reference can't be null");
        }

        this.reference = extensionRoArg;
        Bundle bundle = extensionRoArg.getBundle();
        Dictionary dictionary = bundle.getHeaders();
        plugin = bundle.getBundleContext().getService(extensionRoArg);
        // Name and version come from the manifest headers and are cast to String; Dictionary.get
        // gives null for a missing header.
        symbolicName = (String) dictionary.get("Bundle-SymbolicName");
        version = (String) dictionary.get("Bundle-Version");
        isAttached = false;
    }

    /**
     * 绑定方法
     *
     * @param mode Mode
     */
    public void attach(Mode mode) {
        plugin.attach(mode);
        isAttached = true;
    }

    /**
     * 切换方法
     *
     * @param mode Mode
     */
    public void changeMode(Mode mode) {
        if (!isAttached) {
            // When not yet attached, the full preAttach then attach sequence runs first. A plugin
            // first reached through a mode change therefore still gets both calls before
            // changeMode.
            plugin.preAttach(mode);
            plugin.attach(mode);
            isAttached = true;
        }
        plugin.changeMode(mode);
    }

    /**
     * 解绑方法
     */
    public void detach() {
        plugin.detach();
        isAttached = false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final FunctionPluginWrap that = (FunctionPluginWrap) o;

        // reference is unique
        if (reference != null && that.reference != null) {
            if (reference.compareTo(that.reference) != 0) {
                return false;
            } else {
                return true;
            }
        }

        if (!symbolicName.equals(that.symbolicName)) {
            return false;
        }
        if (!version.equals(that.version)) {
            return false;
        }
        return plugin.equals(that.plugin);

    }

    public FunctionConfiguration getFunctionConfiguration() {
        return plugin.getConfiguration().getFunctionConfiguration();
    }

    @Override
    public int hashCode() {
        // Combines reference, name, version and plugin using the multiplier 31. With no reference
        // the start value is 0, so the next step is 31*0 plus the name hash.
        int result = reference != null ? reference.hashCode() : 0;
        result = 31 * result + symbolicName.hashCode();
        result = 31 * result + version.hashCode();
        result = 31 * result + plugin.hashCode();
        return result;
    }

    /**
     * @param silentCameraCharacteristics 相机特性
     * @return boolean
     */
    public boolean isAvailable(SilentCameraCharacteristics silentCameraCharacteristics) {
        return plugin.isAvailable(silentCameraCharacteristics);
    }

    public boolean isBuiltin() {
        // No service reference means the wrap was built with the direct constructor.
        return reference == null;
    }

    /**
     * 判断相机id
     *
     * @param supportedCamera 相机id
     * @return boolean
     */
    public boolean isSupportCamera(int supportedCamera) {
        FunctionConfiguration functionConfiguration = getFunctionConfiguration();
        int configurationSupportedCamera = functionConfiguration.supportedCamera;
        // True only when every bit asked for is also set in the configuration. Asking 1 against
        // configuration 3 gives 1&3=1, which is true; asking 3 against configuration 1 gives 1,
        // which is false. Asking 0 always passes.
        return (supportedCamera & configurationSupportedCamera) == supportedCamera;
    }

    public void preAttach(Mode mode) {
        plugin.preAttach(mode);
    }
}
