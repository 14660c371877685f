/*
 * A rotatable image button that steps through a list of icons on each tap. It shows the icon and
 * content description at the current index and reports the new index to an OnSelectListener. When
 * its configuration changes, changed finds the new value among the options and moves to that index
 * without calling the listener. With rotation off, setOrientation drives the parent's animation
 * fields itself and folds 90 and 180 degrees into 270 and 0. drawables and descs are read at the
 * same index, so descs needs at least as many entries as drawables.
 */
package com.huawei.camera2.ui.render;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.huawei.camera2.api.plugin.configuration.MenuConfiguration;
import com.huawei.camera2.api.plugin.configuration.OptionConfiguration;
import com.huawei.camera2.ui.element.RotateImageView;

import java.util.List;

public class SwitchButtonGroup extends RotateImageView implements MenuConfiguration.MenuConfigurationChangeListener {
    private int currentIndex;
    private final List <String> descs;
    private List <Drawable> drawables;
    private boolean rotation;

    /**
     * @param context the application context
     * @param drawables all icons of the switch button
     * @param currentIndex the index at which the menu initialized
     * @param descs the description of all the switch button
     * @param rotation indicate whether the button need to be rotated according to the device
     *  orientation
     * @param onSelectListener the select listener used when switch is selected
     */
    public SwitchButtonGroup(Context context, final List <Drawable> drawables, int currentIndex,
                             final List <String> descs, boolean rotation, final OnSelectListener onSelectListener) {
        super(context);
        // An out-of-range start index, such as -1 from indexOf, falls back to 0. An empty
        // drawables list still makes updateButton throw.
        if (currentIndex < 0 || currentIndex >= drawables.size()) {
            currentIndex = 0;
        }
        this.currentIndex = currentIndex;
        this.drawables = drawables;
        this.descs = descs;
        this.rotation = rotation;
        updateButton();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index wraps around: with three icons, a tap at index 2 moves to 3, which
                // resets to 0.
                SwitchButtonGroup.this.currentIndex++;
                if (SwitchButtonGroup.this.currentIndex >= drawables.size()) {
                    SwitchButtonGroup.this.currentIndex = 0;
                }
                updateButton();
                onSelectListener.onSelect(SwitchButtonGroup.this.currentIndex);
            }
        });
    }

    private void updateButton() {
        setImageDrawable(drawables.get(currentIndex));
        setContentDescription(descs.get(currentIndex));
    }

    /**
     * Update parameter menu configuration.
     *
     * @param item menu item
     */
    @Override
    public void changed(MenuConfiguration item) {
        String newValue = item.getValue();
        if (newValue == null) {
            return;
        }
        if (!(item instanceof OptionConfiguration)) {
            return;
        }

        OptionConfiguration configuration = (OptionConfiguration)item;
        Iterable <OptionConfiguration.Option> options = configuration.getOptions();

        // This is a linear search by value. With no match, newIndex ends equal to the option
        // count.
        int newIndex = 0;
        for (OptionConfiguration.Option option : options) {
            if (option.getValue().equals(newValue)) {
                break;
            }
            newIndex++;
        }
        // The check catches both a value with no matching option and an index past the end of the
        // drawable list; in either case the button is left as it was.
        if (newIndex >= drawables.size()) {
            return;
        }
        this.currentIndex = newIndex;
        updateButton();
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        if (rotation) {
            super.setOrientation(degree, animation);
        } else {
            mEnableAnimation = animation;
            // Negative angles are shifted into the positive range; for example, -90 becomes 360 +
            // (-90) = 270.
            if (degree >= 0) {
                degree %= 360;
            } else {
                degree = 360 + degree % 360;
            }
            if (degree != mTargetDegree) {
                // The four right angles collapse to 0 and 270: 180 maps to 0 and 90 maps to 270.
                if (degree == 180) {
                    degree = 0;
                }
                if (degree == 90) {
                    degree = 270;
                }
                mTargetDegree = degree;
                if (mEnableAnimation) {
                    this.mStartDegree = mCurrentDegree;
                    this.mAnimationStartTime = AnimationUtils.currentAnimationTimeMillis();
                    // The angle difference is normalised to the shorter turn. From 0 to 270 the
                    // diff is 270, which exceeds 180 and becomes -90, so the turn is
                    // counterclockwise. The duration is 1000 * 90 / 270 = 333 ms.
                    int diff = mTargetDegree - mCurrentDegree;
                    diff = diff < 0 ? diff + 360 : diff;
                    diff = diff > 180 ? diff - 360 : diff;
                    this.mClockwise = diff >= 0;
                    this.mAnimationEndTime = mAnimationStartTime
                            + 1000 * Math.abs(diff) / 270;
                } else {
                    mCurrentDegree = mTargetDegree;
                }
                postInvalidate();
            }
        }
    }
}
