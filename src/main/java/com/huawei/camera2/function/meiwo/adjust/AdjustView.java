/*
 * Builds one column of the adjust panel: a vertical seek bar with a name label and a value label
 * that follows the thumb. setAction binds an Action and the adapter, maps the Action's 0–255
 * parameter onto the seek bar's usable range and reports it to the adapter. Later user changes
 * flow from the seek bar's change listener back through the adapter, as the parameter value plus
 * the bar value measured from its minimum. The seek bar calls onUpdateTextView on each draw to
 * move and refresh the value label.
 */
package com.huawei.camera2.function.meiwo.adjust;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.camera2.utils.Util;

/**
 * Class for multi-types adjust view
 */
public class AdjustView extends RelativeLayout implements VerticalSeekBar.Listener {
    private TextView mAdjustValueLabelView;
    private TextView mAdjustLabelView;
    private VerticalSeekBar mAdjustSeekBar;

    private Action mAction;
    private AdjustViewAdapter mAdjustViewAdapter;

    private int mIndex;
    private int mItemWidth;

    /**
     * Converts each seek bar change back to the 0–255 parameter; for example, bar progress 6 with
     * minimum 1 and section 10 gives round(255 * 5 / 10) = 128.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int progressIndex = progressToBeautyMeParameterProgress(progress);
            mAdjustViewAdapter.onProgressChanged(mIndex,
                    progressIndex, mAdjustSeekBar.getProgress() - mAdjustSeekBar.getMinDefProgress());
        }
    };

    public AdjustView(Context context, boolean isLastView, int index) {
        super(context);
        mIndex = index;
        ViewGroup viewGroup = (ViewGroup) inflate(context, R.layout.editor_adjust_view, null);
        mItemWidth = AppUtil.getDimensionPixelSize(R.dimen.adjust_view_width);
        LayoutParams params = new LayoutParams(mItemWidth, LayoutParams.MATCH_PARENT);
        // Views other than the last pin their content to the right edge; the last view keeps it at
        // the left, where the adapter's padding places it.
        if (!isLastView) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        }
        viewGroup.setLayoutParams(params);
        addView(viewGroup);

        mAdjustValueLabelView = (TextView) viewGroup.findViewById(R.id.adjust_value);
        mAdjustLabelView = (TextView) viewGroup.findViewById(R.id.adjust_label);
        Util.setLKTypeFace(getContext(), mAdjustValueLabelView, mAdjustLabelView);
        mAdjustSeekBar = (VerticalSeekBar) viewGroup.findViewById(R.id.adjust_seekBar);
        // A step count of 10 gives a bar range of 0 to 12, with usable values 1 to 11 and a start
        // of 6. The change listener is attached only after this, so the initial setProgress here
        // cannot reach mAdjustViewAdapter while it is still null.
        mAdjustSeekBar.setProgressStepNum(10);
        mAdjustSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mAdjustSeekBar.setListener(this);
    }

    /**
     * Clamps the parameter to 0..255 and scales it onto the section above the minimum; with
     * section 10 and minimum 1, 128 becomes round(1280 / 255) + 1 = 6, and 255 becomes 11.
     */
    private int beautyMeParameterProgressToProgress(int parameterProgress) {
        if (parameterProgress > 255) {
            parameterProgress = 255;
        }
        if (parameterProgress < 0) {
            parameterProgress = 0;
        }
        return Math
                .round((parameterProgress * mAdjustSeekBar.getProgressSection()) / 255.0f) + mAdjustSeekBar.getMinDefProgress();
    }

    private int progressToBeautyMeParameterProgress(int progress) {
        return Math
                .round((255 * (progress - mAdjustSeekBar.getMinDefProgress())) / (float) mAdjustSeekBar.getProgressSection());
    }

    public int getItemWidth() {
        return mItemWidth;
    }

    @Override
    public void onUpdateTextView(boolean muted, boolean pressedDown, int thumbOffset) {
        // The displayed number is the bar value less its minimum, 0 to 10 for a step count of 10;
        // the label is moved so it sits thumbOffset pixels above the bar's bottom.
        int textNum = mAdjustSeekBar.getProgress() - mAdjustSeekBar.getMinDefProgress();
        mAdjustValueLabelView.setTranslationY((mAdjustSeekBar.getHeight() - thumbOffset));
        mAdjustValueLabelView.setText(LocalizeUtil.getLocalizeNumber(textNum));
        if (textNum >= 0) {
            setContentDescription(mAdjustLabelView.getText() + "" + textNum + "%");
        } else {
            setContentDescription(mAdjustLabelView.getText() + "Negative" + textNum + "%");
        }
    }

    /**
     * Ser params for AdjustView
     * @param action the action
     * @param adjustViewAdapter the adjust image Adapter
     */
    public void setAction(Action action, AdjustViewAdapter adjustViewAdapter) {
        mAction = action;
        mAdjustViewAdapter = adjustViewAdapter;
        mAdjustLabelView.setText(mAction.getNameRes());
        mAdjustLabelView.setSingleLine(true);
        mAdjustLabelView.setEllipsize(TextUtils.TruncateAt.END);
        setContentDescription(mAdjustLabelView.getText());
        mAdjustSeekBar.setThumb(getResources().getDrawable(mAction.getThumbRes()));
        // The adapter must be stored before this call, since setProgress can fire the change
        // listener, which uses it.
        mAdjustSeekBar.setProgress(beautyMeParameterProgressToProgress(action.getProgress()));
        // Reports the Action's exact parameter rather than its rounded round trip, and also covers
        // the case where the bar value did not change, so the listener did not fire.
        mAdjustViewAdapter.onProgressChanged(mIndex,
                action.getProgress(), mAdjustSeekBar.getProgress() - mAdjustSeekBar.getMinDefProgress());
        invalidate();
    }
}
