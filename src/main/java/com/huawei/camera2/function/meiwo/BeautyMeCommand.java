/*
 * Turns named commands into full-screen views and tracks which one is on screen. sendCommand
 * records the command, reports it to the command service, pauses the previous view, asks
 * getViewProvider for the next one, and then either shows that view or hides the full-screen
 * layer. The three view objects are created once, cached and reused.
 */
package com.huawei.camera2.function.meiwo;

import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.api.platform.service.BeautyMeCommandService;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.function.meiwo.beautyme.AbstractMeiwoView;
import com.huawei.camera2.function.meiwo.beautyme.MeiwoTipsView;
import com.huawei.camera2.function.meiwo.beautyme.RegisterFaceView;
import com.huawei.camera2.function.meiwo.beautyme.SetMeiwoParameterView;

public class BeautyMeCommand {
    private IMeiwoContext mMeiwoContext;
    private BeautyMeCommandService.BeautyMeCommandCallback commandServiceCallback;
    private UIController mUiController;

    /**
     * View shown by the previous sendCommand, or null if none was shown; it is paused before the
     * next command takes effect.
     */
    private AbstractMeiwoView mLastProvider;
    private final UserActionService.Callback mUserActionCallback;
    private MeiwoTipsView mBeautyMeTipsPage;

    private String mCommand;

    private RegisterFaceView mRegisterFaceViewProvider;

    private SetMeiwoParameterView mSetMeiwoParameterViewProvider;

    BeautyMeCommand(IMeiwoContext context, BeautyMeCommandService service,UserActionService.Callback actionCallback) {
        mLastProvider = null;
        mMeiwoContext = context;
        mUiController = mMeiwoContext.getUIController();
        // A non-null service must also implement BeautyMeCommandCallback, or this cast throws
        // ClassCastException.
        commandServiceCallback = (BeautyMeCommandService.BeautyMeCommandCallback) service;
        mUserActionCallback = actionCallback;
    }

    public String getCommand() {
        return mCommand;
    }

    /**
     * None, both panorama commands, and unknown or null commands give no view. Switch2Front also
     * gives no view, but first switches to the front beauty camera.
     */
    public AbstractMeiwoView getViewProvider(String command, String additionalParam) {

        if ("None".equals(command)) {
            return null;
        } else if ("MeiwoTips".equals(command)) {
            if (null == mBeautyMeTipsPage) {
                mBeautyMeTipsPage = new MeiwoTipsView(mMeiwoContext);
            }
            // The tips page is shared, so each MeiwoTips request replaces its parameter.
            mBeautyMeTipsPage.setParam(additionalParam);
            return mBeautyMeTipsPage;
        } else if ("RegisterFace".equals(command)) {
            if (null == mRegisterFaceViewProvider) {
                mRegisterFaceViewProvider = new RegisterFaceView(mMeiwoContext);
            }
            return mRegisterFaceViewProvider;
        } else if ("SetMeiwoParameter".equals(command)) {
            if (null == mSetMeiwoParameterViewProvider) {
                mSetMeiwoParameterViewProvider = new SetMeiwoParameterView(mMeiwoContext, mUserActionCallback);
            }
            return mSetMeiwoParameterViewProvider;
        } else if ("FrontPanorama".equals(command)) {
            return null;
        } else if ("BackPanorama".equals(command)) {
            return null;
        } else if ("Switch2Front".equals(command)) {
            mMeiwoContext.switch2FrontBeauty();
            return null;
        }
        return null;
    }

    public void sendCommand(String command) {
        sendCommand(command, null);
    }

    public void sendCommand(String command, String additionalParam) {
        mCommand = command;
        if (null != commandServiceCallback) {
            commandServiceCallback.onBeautyMeCommandChanged(command);
        }

        if (null != mLastProvider) {
            mLastProvider.pause();
        }

        // The lookup runs after the old view is paused and can have side effects, such as the
        // camera switch. Re-sending the same command pauses and then resumes the same cached view.
        AbstractMeiwoView providerCurrent = getViewProvider(mCommand, additionalParam);
        if (null != providerCurrent) {
            providerCurrent.resume();
            if (null != mUiController) {
                mUiController.showFullScreenView(providerCurrent);
            }
        } else if (null != mLastProvider) {
            if (null != mUiController) {
                mUiController.hideFullScreenView();
            }
        }
        mLastProvider = providerCurrent;
    }

    /**
     * Creates any missing view first, so all three hold the latest orientation, including views
     * not yet shown.
     */
    public void setOrientation(int orientation, boolean bAble) {
        if (mBeautyMeTipsPage == null) {
            mBeautyMeTipsPage = new MeiwoTipsView(mMeiwoContext);
        }
        mBeautyMeTipsPage.setOrientation(orientation, bAble);
        if (null == mRegisterFaceViewProvider) {
            mRegisterFaceViewProvider = new RegisterFaceView(mMeiwoContext);
        }
        mRegisterFaceViewProvider.setOrientation(orientation, bAble);

        if (null == mSetMeiwoParameterViewProvider) {
            mSetMeiwoParameterViewProvider = new SetMeiwoParameterView(mMeiwoContext, mUserActionCallback);
        }
        mSetMeiwoParameterViewProvider.setOrientation(orientation, bAble);
    }
}
