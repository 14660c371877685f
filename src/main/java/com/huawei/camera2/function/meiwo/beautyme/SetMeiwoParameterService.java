/*
 * Runs the beauty-adjust session for one stored face image: it loads the face YUV file and its
 * size and format, creates the BeautyMeImpl engine, and reads the current SFBParameter to fill the
 * shared slider list. Slider moves update mSFBParameter, and a ratio change starts an
 * UpdateImageTask. The task renders a new preview bitmap off the main thread and hands it to the
 * OnBeautyFaceCallback. resume() must run before getAdjustViewAdapter() and before any slider
 * event, because it fills sActions and mSFBParameter. pause() cancels work and destroys the
 * engine, and saveSFBParameter() reports the progress values and writes the parameter back.
 */
package com.huawei.camera2.function.meiwo.beautyme;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.bumptech.glide.R;
import com.huawei.camera.model.capture.beautyme.BeautyMeImpl;
import com.huawei.camera.model.capture.beautyme.IMeiwo;
import com.huawei.camera.model.capture.beautyme.SFBParameter;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.function.meiwo.IMeiwoContext;
import com.huawei.camera2.function.meiwo.MeiwoUtil;
import com.huawei.camera2.function.meiwo.YUVUtil;
import com.huawei.camera2.function.meiwo.adjust.Action;
import com.huawei.camera2.function.meiwo.adjust.AdjustViewAdapter;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 调整美我参数
 */
public class SetMeiwoParameterService {
    private static final String TAG = SetMeiwoParameterService.class.getSimpleName();

    /**
     * Static, so every instance shares one list; initializeActions clears and refills it, and
     * getAdjustViewAdapter copies its current contents into each new adapter.
     */
    private static final List<Action> sActions = new ArrayList<>();

    private int mPreviewFormat;
    private int mFaceWidth;
    private int mFaceHeight;
    /**
     * Raw face frame read from disk; UpdateImageTask processes a copy of it, and
     * getOriginFaceBitmap converts it directly, so it keeps the unadjusted image.
     */
    private byte[] mImageBytes;

    private UpdateImageTask mUpdateImageTask;

    private SFBParameter mSFBParameter;
    private IMeiwoContext mMeiwoContext;
    private final UserActionService.Callback mUserActionCallback;
    private OnBeautyFaceCallback mOnBeautyFaceCallback;

    private IMeiwo mBeautyMe = BeautyMeImpl.instance();

    /**
     * Cases 0 to 4 map to smoothing, skin toning, eye enlargement, eye enhancement and face
     * slimming, the same order in which initializeActions adds the ratios. adjustIndex is stored
     * as the ratio and adjustType as the progress value.
     */
    private AdjustViewAdapter.ProgressChangedListener mListener = new AdjustViewAdapter.ProgressChangedListener() {
        @Override
        public void onProgressChanged(int contentDescription, int adjustIndex, int adjustType) {
            // Only a ratio change re-renders the preview; a change to progress alone is stored
            // quietly and is used later by saveSFBParameter.
            boolean needReBuildAction = false;
            switch (contentDescription) {
                //美肤
                case 0:
                    if (mSFBParameter.getSmoothingRatio() != adjustIndex) {
                        needReBuildAction = true;
                        mSFBParameter.setSmoothingRatio(adjustIndex);
                    }
                    if (mSFBParameter.getSmoothingRatioProgress() != adjustType) {
                        mSFBParameter.setSmoothingRatioProgress(adjustType);
                    }
                    break;
                //美白
                case 1:
                    if (mSFBParameter.getSkinToningRatio() != adjustIndex) {
                        needReBuildAction = true;
                        mSFBParameter.setSkinToningRatio(adjustIndex);
                    }
                    if (mSFBParameter.getSkinToningRatioProgress() != adjustType) {
                        mSFBParameter.setSkinToningRatioProgress(adjustType);
                    }
                    break;
                //大眼
                case 2:
                    if (mSFBParameter.getEyeEnlargmentRatio() != adjustIndex) {
                        needReBuildAction = true;
                        mSFBParameter.setEyeEnlargmentRatio(adjustIndex);
                    }
                    if (mSFBParameter.getEyeEnlargmentRatioProgress() != adjustType) {
                        mSFBParameter.setEyeEnlargmentRatioProgress(adjustType);
                    }
                    break;
                //亮眼
                case 3:
                    if (mSFBParameter.getEyeEnhancementRatio() != adjustIndex) {
                        needReBuildAction = true;
                        mSFBParameter.setEyeEnhancementRatio(adjustIndex);
                    }
                    if (mSFBParameter.getEyeEnhancementRatioProgress() != adjustType) {
                        mSFBParameter.setEyeEnhancementRatioProgress(adjustType);
                    }
                    break;
                //瘦脸
                case 4:
                    if (mSFBParameter.getFaceSlimmingRatio() != adjustIndex) {
                        needReBuildAction = true;
                        mSFBParameter.setFaceSlimmingRatio(adjustIndex);
                    }
                    if (mSFBParameter.getFaceSlimmingRatioProgress() != adjustType) {
                        mSFBParameter.setFaceSlimmingRatioProgress(adjustType);
                    }
                    break;
                default:
                    // Any other contentDescription leaves the parameter untouched and starts no
                    // task.
                    break;
            }
            if (needReBuildAction) {
                execute();
            }
        }
    };

    /**
     * 构造函数
     *
     * @param meiwoContext 美我模式功能的上下文
     * @param callback     用户动作的回调
     */
    public SetMeiwoParameterService(IMeiwoContext meiwoContext, UserActionService.Callback callback) {
        this.mMeiwoContext = meiwoContext;
        this.mUserActionCallback = callback;
    }

    /**
     * 执行美肤参数的更新动作
     */
    private void execute() {
        // A cancelled task still finishes doInBackground, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so only the newest task reports a bitmap.
        if (mUpdateImageTask != null) {
            //取消之前任务
            mUpdateImageTask.cancel(true);
        }
        mUpdateImageTask = new UpdateImageTask();
        mUpdateImageTask.execute();

    }

    /**
     * 从底层获取最新的美我参数
     *
     * @return SFBParameter 所有的美我调节类都包含在这个结构里
     */
    private SFBParameter getBeautyMeParameter() {
        return mBeautyMe.getSFBParameter(1);
    }

    /**
     * 初始化调节滑条ViewpagerData
     */
    private void initializeActions() {
        // Reads the parameter again, so the slider start values match what the engine holds now.
        mSFBParameter = getBeautyMeParameter();
        Log.v(TAG, "read SFBParameter from hal :" + mSFBParameter);
        sActions.clear();
        sActions.add(new Action(R.string.beauty_me_set_beauty_smooth, R.drawable.ic_beauty_me_control_smooth, mSFBParameter.getSmoothingRatio()));
        sActions.add(new Action(R.string.beauty_me_set_beauty_enlarger_eye, R.drawable.ic_beauty_me_control_whitening, mSFBParameter.getSkinToningRatio()));
        sActions.add(new Action(R.string.beauty_me_set_beauty_eyebright, R.drawable.ic_beauty_me_control_enlarger_eye, mSFBParameter.getEyeEnlargmentRatio()));
        sActions.add(new Action(R.string.beauty_me_set_beauty_pouch, R.drawable.ic_beauty_me_control_eyebright, mSFBParameter.getEyeEnhancementRatio()));
        sActions.add(new Action(R.string.beauty_me_set_beauty_tooth, R.drawable.ic_beauty_me_control_face, mSFBParameter.getFaceSlimmingRatio()));
    }

    /**
     * 初始化默认参数
     */
    private void initializeFaceParam() {
        // Uses the first file whose name matches "1_0" in the face YUV folder. If none exists, it
        // returns early and leaves the bytes, size and format from any earlier call unchanged.
        String yuvFolderPath = MeiwoUtil.getFaceYuvDirectory(mMeiwoContext.getContext());
        File[] faceYuv = FileUtil.listFiles(yuvFolderPath, "1_0");
        if (null == faceYuv || faceYuv.length == 0) {
            return;
        }
        String fileName = faceYuv[0].getName();

        mImageBytes = FileUtil.readBytes(yuvFolderPath + File.separator + fileName);

        // The name's underscore-separated fields hold the format at index 2, width at 3 and height
        // at 4; e.g. "a_b_17_640_480" gives format 17, width 640, height 480.
        String[] params = fileName.split("_");
        //...,previewFormat,width,height
        try {
            mFaceWidth = Integer.parseInt(params[3]);
            mFaceHeight = Integer.parseInt(params[4]);
            mPreviewFormat = Integer.parseInt(params[2]);
        } catch (Exception e) {
            Log.e(TAG, "initializeFaceParam got an exception:" + e.getMessage());
        }
    }

    /**
     * copy byte[]
     *
     * @param srcBytes src byte[]
     */
    public byte[] copyBytes(byte[] srcBytes) {
        // A null array throws NullPointerException; an empty one yields a new empty array.
        int len = srcBytes.length;
        byte[] destBytes = new byte[len];
        System.arraycopy(srcBytes, 0, destBytes, 0, len);
        return destBytes;
    }

    /**
     * 获取ViewpagerData
     *
     * @return AdjustViewAdapter
     */
    public AdjustViewAdapter getAdjustViewAdapter() {
        // Builds a fresh adapter on each call, so it reflects sActions as last filled by resume().
        AdjustViewAdapter adjustViewAdapter = new AdjustViewAdapter(mMeiwoContext.getContext());
        adjustViewAdapter.setListener(mListener);
        for (Action action : sActions) {
            adjustViewAdapter.add(action);
        }

        return adjustViewAdapter;
    }

    /**
     * 设置美肤调节后的图片回调
     *
     * @param onBeautyFaceCallback 把美肤调节后的图片通过回调传出去
     */
    public void setOnBeautyFaceCallback(OnBeautyFaceCallback onBeautyFaceCallback) {
        mOnBeautyFaceCallback = onBeautyFaceCallback;
    }

    /**
     * 获取原始人脸图
     *
     * @return bitmap
     */
    public Bitmap getOriginFaceBitmap() {
        Bitmap bitmap;
        // Front-camera frames are mirrored so the face looks the same as the front preview; the
        // same rule is used for processed frames in UpdateImageTask.
        if (mMeiwoContext.isFrontCamera()) {
            bitmap = YUVUtil.yuvToBitmap(mImageBytes, mFaceWidth, mFaceHeight, mPreviewFormat, null);
            bitmap = BitmapUtil.mirrorBitmap(bitmap);
        } else {
            bitmap = YUVUtil.yuvToBitmap(mImageBytes, mFaceWidth, mFaceHeight, mPreviewFormat, null);
        }
        return bitmap;
    }

    /**
     * 关闭调节界面<br>
     */
    public void pause() {
        // Cancels before destroying the engine, so no new render is started once the engine is
        // destroyed; a render already inside doInBackground still runs to its end.
        if (mUpdateImageTask != null) {
            mUpdateImageTask.cancel(true);
        }
        BeautyMeImpl.instance().destoryMeiwO();
    }

    /**
     * 打开调节界面执行送动作<br>
     */
    public void resume() {
        // The order matters: the face size must be parsed before createMeiwo uses it, the
        // parameter must be read before the actions are built, and execute() then renders the
        // first adjusted preview.
        initializeFaceParam();
        BeautyMeImpl.instance().createMeiwo(mFaceWidth, mFaceHeight);
        mSFBParameter = getBeautyMeParameter();
        initializeActions();
        execute();
    }

    /**
     * 点击完成按钮后，保存SFBParameter参数<br>
     *
     * @param meiwoContext 美我上下文
     */
    public void saveSFBParameter(IMeiwoContext meiwoContext) {
        // Replaces the stored context with the one passed in before reporting.
        this.mMeiwoContext = meiwoContext;
        // Sends the slider progress values, not the ratios, to the user-action callback. Then it
        // stores the full parameter, ratios included, in the engine.
        UserActionService.MeiwoEffectParams meiwoEffectParams = new UserActionService.MeiwoEffectParams(
                mSFBParameter.getSmoothingRatioProgress(),
                mSFBParameter.getSkinToningRatioProgress(),
                mSFBParameter.getEyeEnlargmentRatioProgress(),
                mSFBParameter.getEyeEnhancementRatioProgress(),
                mSFBParameter.getFaceSlimmingRatioProgress());
        mUserActionCallback.onAction(UserActionService.UserAction.ACTION_MEIWO_SAVE_EFFECT_PARAMS, meiwoEffectParams);
        BeautyMeImpl.instance().saveSFBParameter(1, mSFBParameter);
        Log.v(TAG, "save SFBParameter to hal :" + mSFBParameter);
    }

    /**
     * 美我预览更新图Task
     */
    private class UpdateImageTask extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Passes a fresh copy of the face bytes on each run, so the processing call is never
            // handed mImageBytes itself.
            byte[] afterBytes = mBeautyMe.setSFBParameter(1, mSFBParameter, copyBytes(mImageBytes), mPreviewFormat, mFaceWidth, mFaceHeight);
            Bitmap bitmap;
            if (mMeiwoContext.isFrontCamera()) {
                bitmap = YUVUtil.yuvToBitmap(afterBytes, mFaceWidth, mFaceHeight, mPreviewFormat, null);
                bitmap = BitmapUtil.mirrorBitmap(bitmap);
            } else {
                bitmap = YUVUtil.yuvToBitmap(afterBytes, mFaceWidth, mFaceHeight, mPreviewFormat, null);
            }
            return bitmap;
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            super.onCancelled(bitmap);
            BitmapUtil.recycleBitmap(bitmap);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread; with no callback set, the rendered bitmap is simply
            // dropped.
            if (mOnBeautyFaceCallback != null) {
                mOnBeautyFaceCallback.onBeautyFaceReport(bitmap);
            }
        }
    }

    /**
     * 美肤调节后的图片回调
     */
    public interface OnBeautyFaceCallback {
        /**
         * 美肤调节后的图片通过回调传出
         *
         * @param bitmap 美肤调节后的bitmap
         */
        void onBeautyFaceReport(Bitmap bitmap);
    }

}
