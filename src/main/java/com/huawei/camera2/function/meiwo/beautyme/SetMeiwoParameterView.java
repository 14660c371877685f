/*
 * Shows the beauty-adjust page: it inflates the layout, builds a SetMeiwoParameterService, and
 * receives each rendered face bitmap through that service's callback to display it. resume() shows
 * the page, starts the service, then builds the slider adapter from the actions the service has
 * just loaded. It also shows the original face until the first processed image arrives. Save
 * stores the parameters and sends the "None" command, and pause() hides the page and stops the
 * service. Every displayed bitmap replaces and recycles the one before, and the header and footer
 * bars are resized to frame the image.
 */
package com.huawei.camera2.function.meiwo.beautyme;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.service.UserActionService;
import com.huawei.camera2.function.meiwo.IMeiwoContext;
import com.huawei.camera2.function.meiwo.adjust.AdjustViewAdapter;
import com.huawei.camera2.function.meiwo.adjust.AdjustViewTrack;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.BitmapUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

/**
 * 加载响应美我调节界面
 */
public class SetMeiwoParameterView extends AbstractMeiwoView {
    private static final String TAG = SetMeiwoParameterService.class.getSimpleName();

    private View mLayout;
    private AdjustViewTrack mAdjustViewTrack;
    private ImageView mReviewImage;
    private ImageView mSaveButton;
    private ImageView mCancelButton;
    private SetMeiwoParameterService mSetMeiwoParameterService;
    private HorizontalScrollView mHorizontalScrollView;

    private Bitmap mFaceBitmap;

    /**
     * Posts to the UI thread through the Activity taken from the review image's context; the cast
     * requires that view to be hosted by an Activity.
     */
    private SetMeiwoParameterService.OnBeautyFaceCallback mOnBeautyFaceCallback = new SetMeiwoParameterService.OnBeautyFaceCallback() {
        @Override
        public void onBeautyFaceReport(final Bitmap bitmap) {
            Log.v(TAG, "onBeautyFaceReport new Bitmap");
            ActivityUtil.runOnUiThread((Activity) mReviewImage.getContext(), new Runnable() {
                @Override
                public void run() {
                    showFace(bitmap);
                }
            });
        }
    };

    /**
     * 构造函数
     *
     * @param context 美我模式功能的上下文
     */
    public SetMeiwoParameterView(IMeiwoContext context, UserActionService.Callback callback) {
        super(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLayout = layoutInflater.inflate(R.layout.beauty_me_adjust_controls_page, null);
        mHorizontalScrollView = (HorizontalScrollView) mLayout.findViewById(R.id.editor_adjust_scrollview);
        mAdjustViewTrack = (AdjustViewTrack) mLayout.findViewById(R.id.listItems);
        mSaveButton = (ImageView) mLayout.findViewById(R.id.meiwo_parameter_save);
        mSaveButton.setContentDescription(mSaveButton.getContext().getString(R.string.accessibility_save_beauty_effect));

        mCancelButton = (ImageView) mLayout.findViewById(R.id.meiwo_parameter_cancel);
        mCancelButton.setContentDescription(mSaveButton.getContext().getString(R.string.accessibility_cancel_beauty_effect));
        mReviewImage = (ImageView) mLayout.findViewById(R.id.review_image);
        TextView textView = (TextView) mLayout.findViewById(R.id.meiwo_setparameter_title);
        Util.setLKTypeFace(mLayout.getContext(),textView);
        // Uses mMeiwoContext set by the superclass constructor, so this must come after
        // super(context).
        mSetMeiwoParameterService = new SetMeiwoParameterService(mMeiwoContext, callback);
        mSetMeiwoParameterService.setOnBeautyFaceCallback(mOnBeautyFaceCallback);

        /**
         * 添加调节完成后的保存响应事件
         */
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves before sending the command that leaves this page.
                saveSFBParameter();
                exitSetMeiwo();
            }
        });
        /**
         * 添加取消按钮的响应事件
         */
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * 设置美肤参数调节界滑条ViewPageData<br>
     */
    private void initializeAdjust() {
        AdjustViewAdapter adjustViewAdapter = mSetMeiwoParameterService.getAdjustViewAdapter();
        adjustViewAdapter.setMargin(AppUtil.getDimensionPixelSize(R.dimen.adjust_view_width));
        // The slider item height is 45% of screen height; e.g. a 1920-pixel screen gives (int)
        // 864.0 = 864.
        adjustViewAdapter.setItemHeight((int) (0.45F * AppUtil.getScreenHeight()));
        mAdjustViewTrack.setAdapter(adjustViewAdapter);
    }

    /**
     * 不显示预览
     */
    @Override
    public boolean hasPreview() {
        return false;
    }

    /**
     * 不在pause时隐藏<br>
     */
    @Override
    public boolean isHideOnPause() {
        return false;
    }

    /*
     * 设置界面Negative响应动作，取消界面
     */
    @Override
    public void negativeBackPressed() {
        // Uses the base positive handling but skips saveSFBParameter, so leaving this way keeps
        // the engine's parameters as they were.
        super.positiveBackPressed();
    }

    /*
     * 设置界面Positive响应动作，取消界面并保存美肤参数<br>
     */
    @Override
    public void positiveBackPressed() {
        // Saves first, then hands over to the base class's positive handling.
        saveSFBParameter();
        super.positiveBackPressed();
    }

    /**
     * 点击完成按钮后，保存SFBParameter参数<br>
     */
    private void saveSFBParameter() {
        mSetMeiwoParameterService.saveSFBParameter(mMeiwoContext);
        // Shows the save confirmation for 2000 milliseconds after the parameters are stored.
        mMeiwoContext.showToast(R.string.beauty_me_save_parameter_toast, 2000);
    }

    /*
     * 返回预览界面设置<br>
     */
    private void exitSetMeiwo() {
        mMeiwoContext.getCommander().sendCommand("None");
    }

    /**
     * 显示界面<br>
     */
    public void show() {
        mLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 隐藏界面
     */
    public void hide() {
        mLayout.setVisibility(View.GONE);
    }

    /*
     * 从底层获取原人脸图
     */
    private void initializeReviewImage() {
        // Each call converts the stored face bytes again, so the bitmap that is checked and the
        // one that is shown are separate objects.
        if (null != mSetMeiwoParameterService.getOriginFaceBitmap()) {
            showFace(mSetMeiwoParameterService.getOriginFaceBitmap());
        }
    }

    @Override
    public int getPositiveButtonResId() {
        return R.string.beauty_me_dialog_message_2_ok;
    }

    @Override
    public int getMessageResId() {
        return R.string.beauty_me_dialog_message_2;
    }

    /**
     * 设置界面显示<br>
     */
    @Override
    public void resume() {
        // The service must resume before initializeAdjust, since that reads the slider actions the
        // service loads. The review image then shows the original face while the first render
        // runs.
        show();
        mSetMeiwoParameterService.resume();
        initializeAdjust();
        initializeReviewImage();
        // Resets the slider strip to its left end each time the page opens.
        mHorizontalScrollView.scrollTo(0, 0);
    }

    /**
     * 设置界面Pause<br>
     */
    @Override
    public void pause() {
        hide();
        mSetMeiwoParameterService.pause();
    }

    /*
     * 获取View<br>
     */
    @Override
    public View getView() {
        return mLayout;
    }

    /*
     * 设置界面方向<br>
     */
    public void setOrientation(int orientation, boolean animation) {
        // Stores the orientation even when no dialog exists, so a dialog created later can use it.
        this.orientation = orientation;
        if (mDialogRotate != null) {
            mDialogRotate.setOrientation(orientation, animation);
        }
    }

    /*
     * 收到美肤调节后的图片回调,在此处显示<br>
     */
    private void showFace(Bitmap bmp) {
        if (mReviewImage == null) {
            return;
        }

        // Recycles the previous bitmap before replacing it, so a bitmap passed here must not be
        // used again by anyone else once a newer one arrives.
        BitmapUtil.recycleBitmap(mFaceBitmap);
        mFaceBitmap = bmp;
        mReviewImage.setImageBitmap(mFaceBitmap);
        setHeadFootBackgroundLayout(mFaceBitmap.getWidth(), mFaceBitmap.getHeight());
    }

    /**
     * head_bottom & footbottom size<br>
     *
     * @param width  单张图片的宽度
     * @param height 单张图片的高度
     */
    private void setHeadFootBackgroundLayout(int width, int height) {
        if (mLayout == null) {
            return;
        }
        int screenWidth = AppUtil.getScreenPixel().getWidth();
        int screenHeight = AppUtil.getScreenPixel().getHeight();
        // Scales the image to the screen width and splits the leftover height between the two
        // bars; e.g. a 1080x1920 screen and a 480x640 image give ratio 2.25, scaled height 1440
        // and bars of (1920 - 1440) / 2 = 240 each.
        double ratio = screenWidth / (double) width;
        double realHeight = ratio * height;
        int y = (int) (screenHeight - realHeight) / 2;
        View headBackground = mLayout.findViewById(R.id.head_background);
        View footBackground = mLayout.findViewById(R.id.foot_background);
        // If either bar is absent from the layout, both keep their current heights.
        if (headBackground == null || footBackground == null) {
            return;
        }
        ViewGroup.LayoutParams headLayoutParams = headBackground.getLayoutParams();
        ViewGroup.LayoutParams footLayoutParams = footBackground.getLayoutParams();
        footLayoutParams.height = y;
        headLayoutParams.height = y;
        headBackground.setLayoutParams(headLayoutParams);
        footBackground.setLayoutParams(footLayoutParams);
    }
}
