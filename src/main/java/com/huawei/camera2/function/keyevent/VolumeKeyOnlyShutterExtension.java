/*
 * Forwards volume key presses to a VolumeKeyController fixed to the shutter function, with no
 * settings menu and no conflict handling. init fetches the UserActionService, attach registers the
 * key callback and creates the controller, and detach removes the callback. init must run before
 * attach, which uses the service.
 */
package com.huawei.camera2.function.keyevent;

import android.util.Log;
import android.view.KeyEvent;

import com.huawei.camera2.api.platform.CameraEnvironment;
import com.huawei.camera2.api.platform.service.UserActionBarrier;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.api.plugin.configuration.FunctionConfiguration;
import com.huawei.camera2.api.plugin.core.Mode;
import com.huawei.camera2.functionbase.FunctionBase;

import org.osgi.framework.BundleContext;

public class VolumeKeyOnlyShutterExtension extends FunctionBase {
    private static final String TAG = VolumeKeyOnlyShutterExtension.class.getSimpleName();
    private UserActionService userActionService;

    private VolumeKeyController mVolumeKeyController;
    /**
     * Not reassigned anywhere here, so the controller always gets "shutter".
     */
    private String mVolumeKeyFunction = "shutter";
    private UserActionService.Callback processVolumeKeyCallback = new UserActionService.Callback() {

        @Override
        public void onAction(UserActionService.UserAction userAction, Object obj) {

        }

        @Override
        public void onKeyEvent(KeyEvent keyEvent) {
            // Because the function is always shutter, this guard never returns early here; the
            // keys pass through even under key-event barriers.
            if (!mVolumeKeyController.isVolumeKeyShutter() &&
                    (userActionService.hasBarrier(UserActionBarrier.Type.AllExceptShutter)
                    || userActionService.hasBarrier(UserActionBarrier.Type.KeyEventExceptShutter))) {
                return;
            }
            int keyCode = keyEvent.getKeyCode();
            int action = keyEvent.getAction();
            switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mVolumeKeyController.onKeyDown((KeyEvent.KEYCODE_VOLUME_UP == keyCode), keyEvent);
                } else if (KeyEvent.ACTION_UP == action) {
                    mVolumeKeyController.onKeyUp(keyEvent);
                }
                break;

            default:
                break;
            }

        }
    };

    public VolumeKeyOnlyShutterExtension(BundleContext context, FunctionConfiguration config) {
        super(context, config);
    }

    @Override
    public void attach(Mode mode) {
        super.attach(mode);
        userActionService.addCallback(processVolumeKeyCallback);
        // A new controller is created on each attach; the callback uses it, so it exists before
        // any key event can arrive.
        mVolumeKeyController = new VolumeKeyController(this.bus);
        mVolumeKeyController.updateVolumeKeyFunction(mVolumeKeyFunction);
    }

    @Override
    public void detach() {
        Log.d(TAG, "VolumeKeyExtension is destroy");
        userActionService.removeCallback(processVolumeKeyCallback);

        super.detach();
    }

    @Override
    public void init(CameraEnvironment env) {
        super.init(env);
        userActionService = platformService.getService(UserActionService.class);
    }

}
