/*
 * Presents tips through a TipManager created together with this service. Most methods forward
 * directly to it. show() additionally applies per-configuration display rules before a toast is
 * shown.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.internal.TipManager;
import com.huawei.camera2.api.platform.TipsPlatformService;
import com.huawei.camera2.api.plugin.configuration.TipConfiguration;
import com.huawei.camera2.api.plugin.core.TipService;

public class DefaultTipsPlatformService implements TipsPlatformService {
    /**
     * Created once at construction and exposed through getTipService, so callers share this same
     * manager instance.
     */
    private TipService tipManager = new TipManager();

    public TipService getTipService() {
        return this.tipManager;
    }

    @Override
    public void hideBottomTextTip() {
        if (this.tipManager != null) {
            this.tipManager.hideBottomTextTip();
        }
    }

    @Override
    public void hideHint(String content) {
        if (this.tipManager != null) {
            this.tipManager.hideOnScreenHint(content);
        }
    }

    @Override
    public void show(TipConfiguration tipConfiguration, String tip, int style) {
        // Configurations of hint type are ignored by show(). tipConfiguration must be non-null,
        // because its type is read before any other check.
        if (this.tipManager != null && !tipConfiguration.getType().equals(TipConfiguration.Type.TIP_HINT)) {
            // For this show type, the first call marks the configuration as shown, even when
            // isNeedShow is false, and any later call returns early. For example, the first call
            // shows the toast and sets the flag, and the second call shows nothing.
            if (tipConfiguration.getTipShowType().equals("tip_show_every_entracnce")) {
                if (tipConfiguration.hasShown()) {
                    return;
                }
                tipConfiguration.shown(true);
            }
            if (tipConfiguration.isNeedShow()) {
                this.tipManager.showOnScreenToast(tip, style);
                // For this show type, the configuration is persisted after the toast is shown.
                if (tipConfiguration.getTipShowType().equals("tip_show_once")) {
                    tipConfiguration.persist();
                }
            }
        }
    }

    @Override
    public void showBottomTextTip(int resourceID) {
        if (this.tipManager != null) {
            this.tipManager.showBottomTextTip(resourceID);
        }
    }

    @Override
    public void showBottomTextTip(String content) {
        if (this.tipManager != null) {
            this.tipManager.showBottomTextTip(content);
        }
    }

    @Override
    public void showHint(String content) {
        if (this.tipManager != null) {
            this.tipManager.showOnScreenHint(content);
        }
    }

    @Override
    public void showToast(String tip, int style) {
        if (this.tipManager != null) {
            this.tipManager.showOnScreenToast(tip, style);
        }
    }
}
