/*
 * Help screen for the front panorama. After inflation it fills three step views with a text, a
 * picture and stacking rules, and applies the custom typeface to the button and the reminder text.
 * On its first layout it positions the button using a top margin and a 4:3 area as wide as the
 * screen. setContext only stores the mode context.
 */
package com.huawei.camera2.mode.panorama.ui.front;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.Util;

public class FrontPanoramaHelpComponent extends RelativeLayout {
    private static final String TAG = "osgi NCAM_" + FrontPanoramaHelpComponent.class.getSimpleName();

    /**
     * 0 px on wide-screen tablets, otherwise 36 dp converted to pixels; the value is fixed once
     * when the class loads.
     */
    public static final int PREVIEW_MARGIN_TOP;

    static
    {
        if (AppUtil.isTabletProduct() && AppUtil.isWideScreenTablet()) {
            PREVIEW_MARGIN_TOP = 0;
        } else {
            PREVIEW_MARGIN_TOP = AppUtil.dpToPixel(36);
        }
    }

    private IPanoramaModeContext mContext;
    private Button mButton;
    private CheckBox mCheckBox;
    private TextView mTextView;
    private boolean isButtonParamsSet = false;
    private Typeface typeface;

    public FrontPanoramaHelpComponent(Context context) {
        super(context);
    }

    public FrontPanoramaHelpComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each step view holds a text_step TextView and an image_step ImageView. A belowRuleId of -1
     * marks the first step, which keeps its start and end margins but gets a 40 dp top margin and
     * a 0 bottom margin. Any other ID places the step below that view.
     */
    private void initializeFrontPanoramaHelpItem(int viewId, int stringId, int drawableId,
                                                 int belowRuleId) {
        View view = findViewById(viewId);

        TextView textView = (TextView) view.findViewById(R.id.text_step);
        Util.setLKTypeFace(this.getContext(), textView);
        textView.setText(stringId);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_step);
        imageView.setImageResource(drawableId);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (-1 == belowRuleId) {
            layoutParams.setMargins(layoutParams.getMarginStart(), AppUtil.dpToPixel(40), layoutParams.getMarginEnd(), 0);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, belowRuleId);
        }
        view.setLayoutParams(layoutParams);
    }

    private void initializeFrontPanoramaHelpView() {
        mButton = (Button) findViewById(R.id.front_panorama_tips_button);
        mCheckBox = (CheckBox) findViewById(R.id.front_panorama_tips_checkbox);
        mTextView = (TextView) findViewById(R.id.text_remind);
        typeface = Util.getLKTypeFace(this.getContext());
        if (typeface != null && mButton != null) {
            mButton.setTypeface(typeface);
        }
        Util.setLKTypeFace(this.getContext(), mTextView);

        // Steps are chained: step 1 sits 40 dp from the top, step 2 below step 1, and step 3 below
        // step 2.
        initializeFrontPanoramaHelpItem(R.id.front_panorama_help_step1,
                R.string.Toast_FrontCameraPanorama_FirstPhotoTakenPrompt,
                R.drawable.pic_phone_1, -1);
        initializeFrontPanoramaHelpItem(R.id.front_panorama_help_step2,
                R.string.Toast_FrontCameraPanorama_SecondPhotoTakenPrompt,
                R.drawable.pic_phone_2, R.id.front_panorama_help_step1);
        initializeFrontPanoramaHelpItem(R.id.front_panorama_help_step3,
                R.string.Toast_FrontCameraPanorama_ThirdtPhotoTakenPrompt,
                R.drawable.pic_phone_3, R.id.front_panorama_help_step2);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initializeFrontPanoramaHelpView();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The button is positioned only on the first layout; later layouts keep that margin.
        if (isButtonParamsSet) {
            return;
        }
        // Height is read after super.onLayout, so the button has already been measured.
        int buttonHeight = mButton.getHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
        // Example: a screen width of 1080 gives 1080 * 4 / 3 = 1440. With a 108 px top margin, a
        // 60 px button distance and a 120 px button, topMargin = 108 + 1440 - 60 - 120 = 1368. The
        // button bottom then sits 60 px above the bottom of the 4:3 area.
        layoutParams.topMargin = PREVIEW_MARGIN_TOP
                + AppUtil.getScreenWidth() * 4 / 3
                - getContext().getResources().getDimensionPixelSize(
                R.dimen.front_panorama_tips_button_distance_between_button_bottom_and_foot_bar_top)
                - buttonHeight;
        mButton.setLayoutParams(layoutParams);
        isButtonParamsSet = true;
    }

    /**
     * Use context
     *
     * @param context is IPanoramaModeContext
     */
    public void setContext(IPanoramaModeContext context) {
        this.mContext = context;
    }
}
