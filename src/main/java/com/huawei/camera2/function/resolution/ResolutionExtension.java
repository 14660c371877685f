/*
 * Reports to the platform resolution service, once, that the preview restarted after a resolution
 * change the user made. preAttach resets the flag, fetches the service as the callback and
 * registers the preview state callback on the mode. Subclasses such as the video resolution
 * extension set changedFromUser when the user picks a value. detach drops the callback.
 */
package com.huawei.camera2.function.resolution;

import com.huawei.camera2.api.platform.service.ResolutionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;

import org.osgi.framework.BundleContext;

public class ResolutionExtension extends FunctionBase {
    protected boolean changedFromUser;
    protected ResolutionService.ResolutionCallback defaultCallback = null;
    /**
     * On the first preview frame after a restart, the flag is cleared before notifying, so later
     * restarts report nothing until the next user change.
     */
    private Mode.CaptureFlow.PreviewStateCallback previewStateCallback = new Mode.CaptureFlow.PreviewStateCallback() {
        @Override
        public void onRestartFirstPreviewArrived() {
            if (ResolutionExtension.this.changedFromUser) {
                ResolutionExtension.this.changedFromUser = false;
                if (ResolutionExtension.this.defaultCallback != null) {
                    ResolutionExtension.this.defaultCallback.onRestartFirstPreviewArrived(true);
                }
            }
        }
    };

    public ResolutionExtension(BundleContext context, FunctionConfiguration functionConfiguration) {
        super(context, functionConfiguration);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
    }

    @Override
    public void detach() {
        super.detach();
        this.defaultCallback = null;
    }

    @Override
    public void preAttach(Mode mode) {
        super.preAttach(mode);
        this.changedFromUser = false;
        // The service object is cast to ResolutionCallback, so the registered ResolutionService
        // must implement that interface.
        this.defaultCallback = (ResolutionService.ResolutionCallback) this.platformService.getService(ResolutionService.class);
        mode.getPreviewFlow().addPreviewStateCallback(this.previewStateCallback);
    }
}
