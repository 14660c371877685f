/*
 * Holds front-panorama UI values (an animation flag, animation info and a hint string id) and
 * passes change notifications, named by a key, to registered listeners. init must run before any
 * add, remove or notify call, because the listener list is created there.
 */
package com.huawei.camera2.mode.panorama.front;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.PanoramaParameter;
import com.huawei.camera2.mode.panorama.ParameterChangedListener;
import com.huawei.camera2.mode.panorama.ui.front.AnimationInfo;

import java.util.ArrayList;
import java.util.List;

public class FrontPanoramaParameter extends PanoramaParameter {
    private static final String TAG = "osgi NCAM_" + FrontPanoramaParameter.class.getSimpleName();
    private boolean mNeedShowAnimation;
    private int mHintID = R.string.Toast_FrontCameraPanorama_FirstPhotoTakenPrompt;
    private AnimationInfo mAnimationInfo;
    /**
     * Created in init and kept if init runs again; listeners stay in add order, with no
     * duplicates.
     */
    private List<ParameterChangedListener> mParameterListener;

    public void init() {
        if (mParameterListener == null) {
            mParameterListener = new ArrayList<ParameterChangedListener>();
        }
    }

    public void notifyParameterChanged(Class source, String parameterId) {
        // Calls each listener synchronously, in add order, on the caller's thread.
        for (ParameterChangedListener listener : mParameterListener) {
            listener.onParameterChanged(source, parameterId);
        }
    }

    public AnimationInfo getAnimationInfo() {
        return mAnimationInfo;
    }

    public void setAnimationInfo(AnimationInfo info) {
        this.mAnimationInfo = info;
    }

    public void setNeedShowAnimation(boolean enable){
        this.mNeedShowAnimation = enable;
        // The flag is stored before the notification, so listeners that read getNeedShowAnimation
        // see the new value.
        this.notifyParameterChanged(FrontPanoramaParameter.class, "animation_parameter");
    }

    public boolean getNeedShowAnimation(){
        return this.mNeedShowAnimation;
    }

    public void addParameterChangedListener(ParameterChangedListener listener) {
        if (!mParameterListener.contains(listener)) {
            mParameterListener.add(listener);
        }
    }

    public void removeParameterChangedListener(ParameterChangedListener listener) {
        mParameterListener.remove(listener);
    }

    public int getHintID() {
        return mHintID;
    }

    public void setHintID(int id) {
        mHintID = id;
    }
}
