/*
 * Forwards metering-mode requests to an executor attached at runtime. While none is bound,
 * setMeteringMode returns false. bindExecutor replaces any previous executor.
 */
package com.huawei.camera2.platform;

import com.huawei.camera2.api.platform.service.ExecutorBinder;
import com.huawei.camera2.api.platform.service.MeteringService;

public class DefaultMeteringService implements MeteringService, ExecutorBinder<MeteringService> {
    private MeteringService executor;

    @Override
    public void bindExecutor(MeteringService executor) {
        this.executor = executor;
    }

    @Override
    public boolean setMeteringMode(MeteringService.MeteringMode currentMode) {
        return this.executor != null && this.executor.setMeteringMode(currentMode);
    }

    @Override
    public void unbindExecutor() {
        this.executor = null;
    }
}
