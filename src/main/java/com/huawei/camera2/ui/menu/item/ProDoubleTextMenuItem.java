/*
 * Draws an option as a title line and a value line on top of AbstractOptionView. initView sets the
 * title, typeface and shadows, and update later writes the level-2 configuration's remark into the
 * value line. Choose and press state only recolour or fade the two lines. Either text is squeezed
 * to 80% width when it measures wider than 46dp.
 */
package com.huawei.camera2.ui.menu.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.CustomConfigurationUtil;
import com.huawei.camera2.utils.Util;

/**
 * Option view that displays two lines of text: a title and a value.
 */
public class ProDoubleTextMenuItem extends AbstractOptionView {
    private static final String TAG = "osgi NCAM_" + ProDoubleTextMenuItem.class.getSimpleName();
    protected TextView tvTitle;
    protected TextView tvValue;

    /**
     * Constructor.
     *
     * @param context dependent context
     */
    public ProDoubleTextMenuItem(Context context) {
        super(context);
    }

    /**
     * Shrinks the text horizontally when it is wider than the available width,
     * otherwise uses the normal scale.
     *
     * @param tv view analysis for font size
     * @param title The text need to set
     */
    private void adjustTypefaceSpaceIfNeed(TextView tv, String title) {
        if (title == null) {
            return;
        }
        // A previous squeeze is undone before measuring because the paint's scale affects
        // measureText. Without this, a long title followed by a short one would stay at 0.8. The
        // tolerance is needed because the stored float 0.8f differs slightly from the double 0.8.
        if (Math.abs(tv.getTextScaleX() - 0.8) < 0.001) {
            tv.setTextScaleX(1.0f);
        }
        float textWidth = tv.getPaint().measureText(title);
        // Example: text measuring above the converted 46dp gets scale 0.8, and text at or below it
        // keeps 1.0.
        float availableWidth = Util.dpToPixel(46.0f, getContext());
        if (textWidth > availableWidth) {
            tv.setTextScaleX(0.8f);
        }
    }

    private void setLKTypeFace() {
        Typeface lkTypeFace = Util.getProLKTypeFace(getContext());
        // When no typeface is available, both lines keep the typeface from the layout.
        if (lkTypeFace != null) {
            tvTitle.setTypeface(lkTypeFace);
            tvValue.setTypeface(lkTypeFace);
        }
    }

    private void setShadow(TextView textView) {
        // A black shadow of radius 1 with zero offset surrounds the glyphs evenly.
        textView.setShadowLayer(1.0f, 0.0f, 0.0f, Color.BLACK);
    }

    private void setTitle(String titleText) {
        adjustTypefaceSpaceIfNeed(tvTitle, titleText);
        tvTitle.setText(titleText);
    }

    @Override
    protected void createView() {
        // tvTitle and tvValue are assigned only here, so every other method relies on createView
        // having run first.
        layoutMenuItem = (LinearLayout) inflater.inflate(R.layout.pro_menu_item_double_text, this);
        tvTitle = layoutMenuItem.findViewById(R.id.pro_double_text_title);
        tvValue = layoutMenuItem.findViewById(R.id.pro_double_text_value);
    }

    @Override
    public void initView(MenuConfiguration level1Configuration, MenuConfiguration configuration) {
        // The superclass runs first, and the title, typeface and shadows are applied afterwards.
        super.initView(level1Configuration, configuration);
        setTitle(configuration.getTitle());
        setLKTypeFace();
        setShadow(tvTitle);
        setShadow(tvValue);
        invalidate();
    }

    @Override
    public void setChooseState(boolean chooseState) {
        int color;
        if (chooseState) {
            color = getContext().getColor(R.color.selected_text_color);
        } else {
            color = Color.WHITE;
        }
        tvTitle.setTextColor(color);
        tvValue.setTextColor(color);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // With DM support the alphas are left untouched. Otherwise pressing dims the title from
        // 0.7 to 0.35 and the value from 1.0 to 0.5.
        if (!CustomConfigurationUtil.isDMSupported()) {
            float alphaWhenPressed = 0.35f;
            float alphaWhenReleased = 0.7f;
            float valueAlphaWhenPressed = 0.5f;
            float valueAlphaWhenReleased = 1.0f;
            tvTitle.setAlpha(pressed ? alphaWhenPressed : alphaWhenReleased);
            tvValue.setAlpha(pressed ? valueAlphaWhenPressed : valueAlphaWhenReleased);
        }
    }

    @Override
    public void update() {
        // The remark is read from level2Configuration when the runnable runs. super.update() is
        // called right after handing the runnable over, not from inside it.
        ActivityUtil.runOnUiThread((Activity) getContext(), new Runnable() {
            @Override
            public void run() {
                String titleValue = level2Configuration.getRemark();
                adjustTypefaceSpaceIfNeed(tvValue, titleValue);
                tvValue.setText(titleValue);
            }
        });
        super.update();
    }
}
