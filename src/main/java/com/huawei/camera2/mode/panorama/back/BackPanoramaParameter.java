/*
 * Holds back-camera panorama UI parameters as one process-wide object reached through instance():
 * preview flags and a preview bitmap guarded by a private lock, a hint string resource,
 * small-preview settings, and the stored shooting direction. Setters for the small-preview
 * settings push a change notice to every registered ParameterChangedListener, while the preview
 * state calls notifyParameterChanged itself after batching several updates. The direction is kept
 * in persistent preferences as "horizontal" or "vertical" and read back either as a boolean or as
 * a "true"/"false" string.
 */
package com.huawei.camera2.mode.panorama.back;

import android.graphics.Bitmap;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.PanoramaParameter;
import com.huawei.camera2.mode.panorama.ParameterChangedListener;
import com.huawei.camera2.mode.panorama.ui.back.SmallPreviewInfo;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class BackPanoramaParameter extends PanoramaParameter {
    private static final String TAG = ("osgi NCAM_" + BackPanoramaParameter.class.getSimpleName());
    private boolean isDisplayPreviewDraw;
    private boolean isDisplayPreviewUse;
    private boolean isUse;
    private int mHintID;
    /**
     * Created by init, so init must have run before any listener is added, removed or notified;
     * instance() does this. Adding a listener that is already present does nothing.
     */
    private List<ParameterChangedListener> mParameterListener;
    public Bitmap mPreviewImage;
    private boolean mNeedShowSmallPreview;
    private SmallPreviewInfo mSmallPreviewInfo;
    /**
     * Lock for isDisplayPreviewDraw, isDisplayPreviewUse, isUse and mPreviewImage; each access
     * holds it only for a single read or write. The other fields are accessed without it.
     */
    private Object mSyncObj;
    private static BackPanoramaParameter instance = null;

    public BackPanoramaParameter() {
        this.mHintID = R.string.hint_when_enter_panorama;
        this.mPreviewImage = null;
        this.mSyncObj = new Object();
        this.isUse = false;
        this.isDisplayPreviewUse = false;
        this.isDisplayPreviewDraw = false;
        this.mSmallPreviewInfo = null;
    }

    /**
     * Creates the shared object and its listener list on the first call under the class lock, so
     * concurrent first callers get the same object with init already done.
     */
    public static BackPanoramaParameter instance() {
        synchronized (BackPanoramaParameter.class) {
            if (instance == null) {
                instance = new BackPanoramaParameter();
                instance.init();
            }
            return instance;
        }
    }

    public void addParameterChangedListener(ParameterChangedListener listener) {
        if (!this.mParameterListener.contains(listener)) {
            this.mParameterListener.add(listener);
        }
    }

    public boolean getDisplayPreviewDrawFlag() {
        boolean flag;
        synchronized (this.mSyncObj) {
            flag = this.isDisplayPreviewDraw;
        }
        return flag;
    }

    public boolean getDisplayPreviewUseFlag() {
        boolean flag;
        synchronized (this.mSyncObj) {
            flag = this.isDisplayPreviewUse;
        }
        return flag;
    }

    public int getHintID() {
        return this.mHintID;
    }

    public boolean getNeedShowSmallPreview() {
        return this.mNeedShowSmallPreview;
    }

    public Bitmap getPreviewImage() {
        Bitmap bitmap;
        synchronized (this.mSyncObj) {
            bitmap = this.mPreviewImage;
        }
        return bitmap;
    }

    public void init() {
        if (this.mParameterListener == null) {
            this.mParameterListener = new ArrayList();
        }
    }

    public boolean isHorizontalShot(IPanoramaModeContext context) {
        return readBackPanoramaDirectionValue(context);
    }

    /**
     * Calls listeners in the order they were added, on the caller's thread.
     * setNeedShowSmallPreview sends a null class with the "small_preview_parameter" tag, while
     * setPreviewInfo and the preview state send this class with a null tag.
     */
    public void notifyParameterChanged(Class clazz, String bitmap) {
        for (ParameterChangedListener listener : this.mParameterListener) {
            listener.onParameterChanged(clazz, bitmap);
        }
    }

    /**
     * A missing key defaults to "horizontal", giving "true"; only a stored "vertical" gives
     * "false", so any other stored text also gives "true".
     */
    public String readBackPanoramaDirectionValue() {
        String value = "true";
        if ("vertical".equals(PreferencesUtil.readString("persist_forever",
                "back_panorama_direction", "horizontal"))) {
            value = "false";
        }
        return value;
    }

    /**
     * True only when the stored text is exactly "horizontal" or the key is absent.
     */
    public boolean readBackPanoramaDirectionValue(IPanoramaModeContext reference) {
        return "horizontal".equals(PreferencesUtil.readString("persist_forever",
                "back_panorama_direction", "horizontal"));
    }

    public void removeParameterChangedListener(ParameterChangedListener listener) {
        this.mParameterListener.remove(listener);
    }

    public void setDisplayPreviewDrawFlag(boolean value) {
        synchronized (this.mSyncObj) {
            this.isDisplayPreviewDraw = value;
        }
    }

    public void setDisplayPreviewUseFlag(boolean value) {
        synchronized (this.mSyncObj) {
            this.isDisplayPreviewUse = value;
        }
    }

    public void setHintID(int value) {
        this.mHintID = value;
    }

    public void setNeedShowSmallPreview(boolean mNeedShowSmallPreview) {
        this.mNeedShowSmallPreview = mNeedShowSmallPreview;
        notifyParameterChanged((Class) null, "small_preview_parameter");
    }

    public void setPreviewImage(Bitmap bmp) {
        // the image is not replaced while it is in use
        synchronized (this.mSyncObj) {
            if (this.isUse) {
                return;
            }
        }
        synchronized (this.mSyncObj) {
            this.mPreviewImage = bmp;
        }
    }

    public void setPreviewInfo(SmallPreviewInfo info) {
        this.mSmallPreviewInfo = info;
        notifyParameterChanged(BackPanoramaParameter.class, (String) null);
    }

    /**
     * While this is true, setPreviewImage returns without storing the bitmap it is given.
     */
    public void setPreviewUseFlag(boolean value) {
        synchronized (this.mSyncObj) {
            this.isUse = value;
        }
    }

    /**
     * Maps "true" to "horizontal" and anything else, null included, to "vertical". For example,
     * writing "false" makes a later isHorizontalShot return false.
     */
    public void writeBackPanoramaDirectionValue(IPanoramaModeContext context, String newValue) {
        Log.d(TAG, "value == " + newValue);
        String mode = "vertical";
        if ("true".equals(newValue)) {
            mode = "horizontal";
        }
        PreferencesUtil.writeString(context.getPreferences(), "persist_forever",
                "back_panorama_direction", mode);
    }
}
