/*
 * Guide bar for the front-camera panorama that shows the guide image, a step hint text and the
 * sliding direction arrows. init must run first: it stores the mode context, creates the
 * AnimationProcessor and registers the bar as a parameter listener. After that, every parameter
 * change is handled on the UI thread in onParameterChanged. These changes refresh the guide
 * bitmap, start or clear the arrow animation, and show, hide or retext the hint through
 * updateHintText. updateHintText switches between the in-view hint in portrait and the tip
 * service's landscape prompt, and destroy unregisters the listener.
 */
package com.huawei.camera2.mode.panorama.ui.front;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.ParameterChangedListener;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaHelpState;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaParameter;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

@edu.umd.cs.findbugs.annotations.SuppressWarnings("SIC_INNER_SHOULD_BE_STATIC_ANON")
public class FrontPanoramaGuideBar extends RelativeLayout implements ParameterChangedListener {

    private static final String TAG = "osgi NCAM_" +
            FrontPanoramaGuideBar.class.getSimpleName();
    private IPanoramaModeContext mContext;
    private ImageView mGuideBarImage;
    private TextView mHintTextView;
    private LinearLayout mDirecLinearLayout;
    private AnimationProcessor mAnimationProcessor;
    private ImageView mRightArrow;
    private ImageView mLeftArrow;
    private Handler mHandler = new Handler();

    public FrontPanoramaGuideBar(Context context) {
        super(context);
    }

    public FrontPanoramaGuideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isScreenPortrait() {
        return mContext.getOrientation() == 0 || mContext.getOrientation() == 180;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE")
    private void updateHintText() {
        if (mContext.getTipService() == null) {
            mHintTextView.setVisibility(View.INVISIBLE);
            return;
        }
        if (mContext.getCurrentState() instanceof FrontPanoramaHelpState) {
            mHintTextView.setVisibility(View.INVISIBLE);
            return;
        }
        if (isScreenPortrait()) {
            mHintTextView.setText(R.string.Toast_FrontCameraPanorama_FirstPhotoTakenPrompt);
            FrontPanoramaParameter parameters = mContext.getFrontPanoramaParameter();
            // A hint ID of 0 means no hint, so the text is hidden and an error is logged.
            if (parameters.getHintID() != 0) {
                mHintTextView.setText(parameters.getHintID());
                // The content description uses the same string, so accessibility services read the
                // hint that is shown.
                mHintTextView.setContentDescription(getResources().getString(parameters.getHintID()));
                mHintTextView.setVisibility(View.VISIBLE);
            } else if (parameters.getHintID() == 0) {
                Log.e(TAG, "getHintID() == 0");
                mHintTextView.setVisibility(View.INVISIBLE);
            }
            // In portrait the tip service's landscape prompt is withdrawn; this is the counterpart
            // of showHint in the else branch.
            if (mContext.getTipService() != null) {
                mContext.getTipService().hideHint(mContext.getPluginContext().getString(
                        R.string.Toast_FrontCameraPanorama_LandscapePrompt));
            }
        } else {
            mHintTextView.setVisibility(View.INVISIBLE);
            if (mContext.getTipService() != null) {
                Log.d(TAG, "showHint");
                mContext.getTipService().showHint(mContext.getPluginContext().getString(
                        R.string.Toast_FrontCameraPanorama_LandscapePrompt));
            }
        }
    }

    /**
     * destroy FrontPanoramaGuideBar
     */
    public void destroy() {
        // Requires init to have run, otherwise mContext is null.
        mContext.getFrontPanoramaParameter().removeParameterChangedListener(this);
    }

    /**
     * hide FrontPanoramaGuideBar
     */
    public void hide() {
        Log.d(TAG, "hide()");
        // Clears the guide bitmap and stops any arrow animation, then removes the bar from layout
        // with GONE; show does the same reset but makes the bar VISIBLE.
        if (mGuideBarImage != null) {
            mGuideBarImage.setImageBitmap(null);
        }
        if (mAnimationProcessor != null) {
            mAnimationProcessor.hideAnimation();
        }
        this.setVisibility(View.GONE);
    }

    /**
     * init FrontPanoramaGuideBar
     *
     * @param context Provide interface for panorama
     */
    public void init(IPanoramaModeContext context) {
        // Must be called before the bar receives parameter or focus events, because both handlers
        // read mContext and mAnimationProcessor.
        mContext = context;
        mAnimationProcessor = new AnimationProcessor(mContext);
        mContext.getFrontPanoramaParameter().addParameterChangedListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGuideBarImage = (ImageView) findViewById(R.id.imageFrontPanoramaPreview);
        mHintTextView = (TextView) findViewById(R.id.front_panorama_hint);
        // The hint starts invisible until updateHintText decides to show it.
        mHintTextView.setVisibility(INVISIBLE);
        Util.setLKTypeFace(getContext(), mHintTextView);
        mDirecLinearLayout = (LinearLayout) findViewById(R.id.frameHDirections);
        mRightArrow = (ImageView) findViewById(R.id.imageRight);
        mLeftArrow = (ImageView) findViewById(R.id.imageLeft);
    }

    @Override
    public void onParameterChanged(final Class klass, final String parameterKey) {
        // Posting runs the update on the UI thread, which owns these views, whatever thread sends
        // the notification.
        post(new Runnable() {
            @Override
            public void run() {
                // Any FrontPanoramaParameter change refreshes the guide bitmap and the hint; only
                // the animation_parameter key also starts or clears the arrows.
                if (FrontPanoramaParameter.class.equals(klass)) {
                    FrontPanoramaParameter parameters = mContext
                            .getFrontPanoramaParameter();
                    Bitmap bitmap = parameters.getGuideBarImage();
                    mGuideBarImage.setImageBitmap(bitmap);
                    if ("animation_parameter".equals(parameterKey)) {
                        if (!parameters.getNeedShowAnimation()) {
                            mAnimationProcessor.clearCurrentAnimation();
                        } else if (parameters.getNeedShowAnimation()) {
                            // startAnimation ignores this call while an earlier animation is still
                            // running.
                            mAnimationProcessor.startAnimation(
                                    parameters.getAnimationInfo(),
                                    mDirecLinearLayout,
                                    mLeftArrow,
                                    mRightArrow);
                        }
                    }
                    updateHintText();
                }
                // These key checks run whatever klass is, so a FrontPanoramaParameter change with
                // one of these keys also takes the branch above and can update the hint twice.
                if ("screen_orientation_parameter".equals(parameterKey)) {
                    updateHintText();
                } else if ("clean_parameter".equals(parameterKey)) {
                    hide();
                } else if ("show_Parameter".equals(parameterKey)) {
                    show();
                    updateHintText();
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Log.d(TAG, "onWindowFocusChanged hasWindowFocus == " + hasWindowFocus);
        // Regaining focus re-evaluates the hint; losing it hides the text and notifies the
        // parameter with a null class and the window_focus_lost_parameter key.
        if (hasWindowFocus) {
            Log.d(TAG, "updateHintText hasWindowFocus");
            updateHintText();
        } else {
            if (mHintTextView != null) {
                mHintTextView.setVisibility(View.INVISIBLE);
            }
            mContext.getFrontPanoramaParameter().notifyParameterChanged(null, "window_focus_lost_parameter");
        }
    }

    /**
     * show FrontPanoramaGuideBar
     */
    public void show() {
        Log.d(TAG, "show()");
        // Resets the image and animation just as hide does, so a bar that is shown again starts
        // empty.
        if (mGuideBarImage != null) {
            mGuideBarImage.setImageBitmap(null);
        }
        if (mAnimationProcessor != null) {
            mAnimationProcessor.hideAnimation();
        }
        this.setVisibility(View.VISIBLE);
    }
}
