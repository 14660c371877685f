package com.huawei.camera2.function.effect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.AppUtil;

/**
 * Contain all animation and parameters for the Effect UI.
 *
 */
public class EffectAnimation {
    private static final String TAG = "osgi NCAM_" + EffectAnimation.class.getSimpleName();
    
    public static final float mInterval = AppUtil.getDimensionPixelSize(R.dimen.effect_view_item_interval);
    /**
     * Three items and two gaps span the screen width, for example (1080 - 2 * 30) / 3 = 340 px.
     * The screen size is read only once, when the class loads.
     */
    public static final float mEffectItemWidth = (AppUtil.getScreenPixel().getWidth() - 2 * mInterval) / 3;
    /**
     * A 3:4 item, for example 340 wide gives about 453.3 high.
     */
    public static final float mEffectItemHeight = (mEffectItemWidth / 3) * 4;
    /**
     * The X scale that makes one item as wide as the screen, for example 1080 / 340 ≈ 3.18.
     */
    private static final float EFFECT_ITEM_SCALED_X = AppUtil.getScreenPixel().getWidth() / mEffectItemWidth;
    /**
     * Stays 0 until setAnimationParameters runs. A ratio of 0 matches none of the three checks, so
     * getScaledY uses the full screen height.
     */
    private static float mPreviewSizeRatio;
    /**
     * Whether preview ratio is 16:9.
     *
     * @return true if preview ratio is 16:9
     */
    private static final boolean isPreview_16_9() {
        // The ratio is preview width / height. The 0.05 tolerance lets 1920x1080 (1.778) count as
        // 16:9.
        return Math.abs(mPreviewSizeRatio - (float)16/9) < 0.05f;
    }
    
    /**
     * Whether preview ratio is 1:1.
     *
     * @return true if preview ratio is 1:1
     */
    private static final boolean isPreview_1_1() {
        return Math.abs(mPreviewSizeRatio - (float)1/1) < 0.05f;
    }
    
    /**
     * Whether preview ratio is 4:3.
     *
     * @return true if preview ratio is 4:3
     */
    private static final boolean isPreview_4_3() {
        return Math.abs(mPreviewSizeRatio - (float)4/3) < 0.05f;
    }
    
    // each entry: fromX, toX, fromY, toY (relative to parent)
    private static final float[][][] mTransPara_16_9 = {
          {{0, 0, (float)-20, 0}, {0.6666667f, 0, (float)-20, 0}, {1.3333334f, 0, (float)-20, 0},
           {0, 0, 0.69f, 0}, {0.6666667f, 0, 0.69f, 0}, {1.3333334f, 0, 0.69f, 0},
           {0, 0, 1.48f, 0}, {0.6666667f, 0, 1.48f, 0}, {1.3333334f, 0, 1.48f, 0}},

          {{-0.33333334f, 0, (float)-20, 0}, {0, 0, (float)-20, 0}, {0.33333334f, 0, (float)-20, 0},
           {-0.33333334f, 0, 0.69f, 0}, {0, 0, 0.69f, 0}, {0.33333334f, 0, 0.69f, 0},
           {-0.33333334f, 0, 1.48f, 0}, {0, 0, 1.48f, 0}, {0.33333334f, 0, 1.48f, 0}},

          {{-1.3333334f, 0, (float)-20, 0}, {-0.6666667f, 0, (float)-20, 0}, {0, 0, (float)-20, 0},
           {-1.3333334f, 0, 0.69f, 0}, {-0.6666667f, 0, 0.69f, 0}, {0, 0, 0.69f, 0},
           {-1.3333334f, 0, 1.48f, 0}, {-0.6666667f, 0, 1.48f, 0}, {0, 0, 1.48f, 0}},

          {{0, 0, (float)-0.36, 0}, {0.6666667f, 0, (float)-0.36, 0}, {1.3333334f, 0, (float)-0.36, 0},
           {0, 0, (float)-20, 0}, {0.6666667f, 0, (float)-20, 0}, {1.3333334f, 0, (float)-20, 0},
           {0, 0, 0.42f, 0}, {0.6666667f, 0, 0.42f, 0}, {1.3333334f, 0, 0.42f, 0}},

          {{-0.33333334f, 0, (float)-0.36, 0}, {0, 0, (float)-0.36, 0}, {0.33333334f, 0, (float)-0.36, 0},
           {-0.33333334f, 0, (float)-20, 0}, {0, 0, (float)-20, 0}, {0.33333334f, 0, (float)-20, 0},
           {-0.33333334f, 0, 0.42f, 0}, {0, 0, 0.42f, 0}, {0.33333334f, 0, 0.42f, 0}},

          {{-1.3333334f, 0, (float)-0.36, 0}, {-0.6666667f, 0, (float)-0.36, 0}, {0, 0, (float)-0.36, 0},
           {-1.3333334f, 0, (float)-20, 0}, {-0.6666667f, 0, (float)-20, 0}, {0, 0, (float)-20, 0},
           {-1.3333334f, 0, 0.42f, 0}, {-0.6666667f, 0, 0.42f, 0}, {0, 0, 0.42f, 0}},

          {{0, 0, (float)-1.42, 0}, {0.6666667f, 0, (float)-1.42, 0}, {1.3333334f, 0, (float)-1.42, 0},
           {0, 0, (float)-0.63, 0}, {0.6666667f, 0, (float)-0.63, 0}, {1.3333334f, 0, (float)-0.63, 0},
           {0, 0, (float)-20, 0}, {0.6666667f, 0, (float)-20, 0}, {1.3333334f, 0, (float)-20, 0}},

          {{-0.33333334f, 0, (float)-1.42, 0}, {0, 0, (float)-1.42, 0}, {0.33333334f, 0, (float)-1.42, 0},
           {-0.33333334f, 0, (float)-0.63, 0}, {0, 0, (float)-0.63, 0}, {0.33333334f, 0, (float)-0.63, 0},
           {-0.33333334f, 0, (float)-20, 0}, {0, 0, (float)-20, 0}, {0.33333334f, 0, (float)-20, 0}},

          {{-1.3333334f, 0, (float)-1.42, 0}, {-0.6666667f, 0, (float)-1.42, 0}, {0, 0, (float)-1.42, 0},
           {-1.3333334f, 0, (float)-0.63, 0}, {-0.6666667f, 0, (float)-0.63, 0}, {0, 0, (float)-0.63, 0},
           {-1.3333334f, 0, (float)-20, 0}, {-0.6666667f, 0, (float)-20, 0}, {0, 0, (float)-20, 0}},
      };
    
    /**
     * All zeros until setAnimationParameters is first called, so translations started before then
     * do not move the item. The second and fourth values are 0 in every template cell, so each
     * item ends fade-in, and starts fade-out, at its own layout position.
     */
    private static final float[][][] mTransPara = new float[9][9][4];  // will be updated when preview size changed
    
    // each entry: pivotX, pivotY (relative to self)
    private static final float[][][] mScalePivot = {
         {{0,        1},{0,        1},{0,        1},
          {0,        0},{0,        0},{0,        0},
          {0,        0},{0,        0},{0,        0}},

         {{1,        1},{0.5f,     1},{0,        1},
          {1,        0},{0.5f,     0},{0,        0},
          {1,        0},{0.5f,     0},{0,        0}},

         {{1,        1},{1,        1},{1,        1},
          {1,        0},{1,        0},{1,        0},
          {1,        0},{1,        0},{1,        0}},

         {{0,      1},{0,      1},{0,      1},
          {0,      0.5f},{0,      0.5f},{0,      0.5f},
          {0,        0},{0,        0},{0,        0}},

         {{1,        1},{0.5f,     1},{0,        1},
          {1,        0.5f},{0.5f,     0.5f},{0,        0.5f},
          {1,        0},{0.5f,     0},{0,        0}},

         {{1,        1},{1,        1},{1,        1},
          {1,        0.5f},{1,        0.5f},{1,        0.5f},
          {1,        0},{1,        0},{1,        0}},

         {{0,        1},{0,        1},{0,        1},
          {0,        1},{0,        1},{0,        1},
          {0,        1},{0,        1},{0,        1}},

         {{1,        1},{0.5f,     1},{0,        1},
          {1,        1},{0.5f,     1},{0,        1},
          {1,        1},{0.5f,     1},{0,        1}},

         {{1,        1},{1,        1},{1,        1},
          {1,        1},{1,        1},{1,        1},
          {1,        1},{1,        1},{1,        1}},
    };
    
    /**
     * Animation for fade out some views.
     *
     * @param animView the view need to fade out
     * @param focusIndex the item index of animation view
     * @param lastFrontIndex the last item index of front
     * @param listener the listener of animation
     */
    public static void effectItemsFadeOut(final View animView, int focusIndex, int lastFrontIndex, AnimationListener listener, AnimationListener listener2, AnimationListener listener3) {
        // listener2 and listener3 become the translate and alpha listeners. They are used only
        // when the item's index equals lastFrontIndex.
        effectItemsAnimation(animView, getItemIndex(focusIndex), getItemIndex(lastFrontIndex), listener, false, listener2, listener3);
    }

    /**
     * Animation for fade in some views.
     *
     * @param animView the view need to fade in
     * @param focusIndex the item index of animation view
     * @param lastFrontIndex the last item index of front
     * @param listener the listener of animation
     */
    public static void effectItemsFadeIn(final View animView, int focusIndex, int lastFrontIndex, AnimationListener listener) {
        // Fade-in passes no translate or alpha listener.
        effectItemsAnimation(animView, getItemIndex(focusIndex), getItemIndex(lastFrontIndex), listener, true, null, null);
    }
    
    /**
     * Execute the item animation.
     *
     * @param animView the animation view
     * @param focusIndex the item index of animation view
     * @param lastIndex the last item index of front
     * @param listener the listener of animation
     * @param isFadeIn true if fade in else fade out
     */
    public static void effectItemsAnimation(final View animView, int focusIndex, int lastIndex, AnimationListener listener, boolean isFadeIn, AnimationListener translateListener, AnimationListener alphaListener) {
        // Nine items form a 3x3 grid. Out-of-range indices start nothing and call no listener.
        if (lastIndex >= 9 || lastIndex < 0 || focusIndex >= 9 || focusIndex < 0) { // params check
            return;
        }

        Animation scaleAnim = getEffectScaleAnimation(focusIndex, lastIndex, isFadeIn);
        final Animation translateAnim = getEffectTranslateAnimation(focusIndex, lastIndex, isFadeIn);
        scaleAnim.setDuration(500);
        translateAnim.setDuration(500);
        scaleAnim.setInterpolator(Utils.getInterpolator(R.anim.effect_interpolator_type_a));
        translateAnim.setInterpolator(Utils.getInterpolator(R.anim.effect_interpolator_type_a));
      
        // False keeps each child's own interpolator, so the alpha can use type_b while scale and
        // translate use type_a.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(scaleAnim);
        set.addAnimation(translateAnim);
        
        // Only the item whose index equals lastIndex reports to the caller's listeners. In that
        // case listener must be non-null, because it is called without a check.
        if (focusIndex == lastIndex) {
            set.setAnimationListener(new AnimationListener() {
                // Makes the end handling run at most once per set, even if the end callback
                // arrives twice.
                private boolean ended = false;
                
                @Override
                public void onAnimationStart(Animation animation) {
                    listener.onAnimationStart(animation);
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                    listener.onAnimationRepeat(animation);
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (ended) {
                        return;
                    }
                    ended = true;
                    listener.onAnimationEnd(animation);
                    animView.clearAnimation();
                }
            });
            
            translateAnim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (translateListener != null) {
                        translateListener.onAnimationStart(animation);
                    }
                }
                
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (translateListener != null) {
                        translateListener.onAnimationEnd(animation);
                    }
                }
            });
        } else {
            set.setAnimationListener(new AnimationListener() {
                private boolean ended = false;

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (ended) {
                        return;
                    }
                    ended = true;
                    animView.clearAnimation();
                }
            });
        }
        
        if (!isFadeIn) {
            Animation alphaAnim = new AlphaAnimation(1, 0);
            alphaAnim.setInterpolator(Utils.getInterpolator(R.anim.effect_interpolator_type_b));
            if (focusIndex == lastIndex) {
                // The focused item fades only after its 500 ms move finishes, so its whole
                // fade-out lasts 700 ms.
                alphaAnim.setStartOffset(500);
                alphaAnim.setDuration(200);
                alphaAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (alphaListener != null) {
                            alphaListener.onAnimationStart(animation);
                        }
                    }
                    
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        if (alphaListener != null) {
                            alphaListener.onAnimationRepeat(animation);
                        }
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (alphaListener != null) {
                            alphaListener.onAnimationEnd(animation);
                        }
                    }
                });
            } else {
                alphaAnim.setStartOffset(150);
                alphaAnim.setDuration(200);
                alphaAnim.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // This alpha runs from 150 ms to 350 ms, ahead of the 500 ms move.
                        // Clearing here detaches the whole set, including the unfinished scale and
                        // translate, so setAlpha(0) is what keeps the item hidden afterwards.
                        animView.setAlpha(0);
                        animView.clearAnimation();
                    }
                });
            }
            
            set.addAnimation(alphaAnim);
        }
        animView.startAnimation(set);
    }

    /**
     * Alpha animation for fading a view in or out.
     *
     * @param animView the view to fade
     * @param isShow whether show
     * @param listener the listener of animation
     */
    public static void effectTextAnimation(final View animView, boolean isShow, final AnimatorListenerAdapter listener) {
        // Showing waits 200 ms, then fades from 0 to 1 over 400 ms. Hiding fades from 1 to 0 over
        // 200 ms with no delay.
        float alphaValue1 = 0;
        float alphaValue2 = 1;
        long startTime = 200;
        long duration = 400;
        
        if (!isShow) {
            duration = 200;
            alphaValue1 = 1;
            alphaValue2 = 0;
            startTime = 0;

        }

        ValueAnimator animator = ValueAnimator.ofFloat(alphaValue1, alphaValue2);
        animator.setDuration(duration);
        animator.setStartDelay(startTime);
        animator.setInterpolator(Utils.getInterpolator(R.anim.effect_interpolator_type_b));
        
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                animView.setAlpha((Float)valueAnimator.getAnimatedValue());
                animView.invalidate();
            }
        });
        
        // Only the start is forwarded. End and cancel are never passed on to listener, and
        // listener may be null.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }
        });
        
        animator.start();
    }
    
    /**
     * Get scale animation.
     *
     * @param focusIndex the item index of focus view
     * @param lastIndex the last index of front
     * @param isFadeIn true if fade in
     * @return the scale animation
     */
    private static Animation getEffectScaleAnimation(int focusIndex, int lastIndex, boolean isFadeIn) {
        // Fade-in starts with the item enlarged to screen width and preview height and shrinks to
        // its own size. Fade-out runs the same path backwards. The pivot is indexed
        // [lastIndex][focusIndex], like the translate table.
        float startXScale = EFFECT_ITEM_SCALED_X;
        float endXScale = 1;
        float startYScale = getScaledY();
        float endYScale = 1;
        
        if (!isFadeIn) {
            startXScale = 1;
            endXScale = EFFECT_ITEM_SCALED_X;
            startYScale = 1;
            endYScale = getScaledY();
        }

       return new ScaleAnimation(startXScale, endXScale, startYScale, endYScale,
               Animation.RELATIVE_TO_SELF, mScalePivot[lastIndex][focusIndex][0],
               Animation.RELATIVE_TO_SELF, mScalePivot[lastIndex][focusIndex][1]);
    }
    
    /**
     * Get translate animation.
     *
     * @param focusIndex the item index of focus view
     * @param lastIndex the last index of front
     * @param isFadeIn true if fade in
     * @return the translate animation
     */
    private static Animation getEffectTranslateAnimation(int focusIndex, int lastIndex, boolean isFadeIn) {
        int fromXIdx=0, toXIdx=1, fromYIdx=2, toYIdx=3;
        // Swapping the from and to indices makes fade-out the exact reverse of fade-in.
        if (!isFadeIn) {
            fromXIdx = 1;
            toXIdx = 0;
            fromYIdx = 3;
            toYIdx = 2;
        }
        float fromX=mTransPara[lastIndex][focusIndex][fromXIdx];
        float toX=mTransPara[lastIndex][focusIndex][toXIdx];
        float fromY=mTransPara[lastIndex][focusIndex][fromYIdx];  /* update Y value in setAnimationParameters */
        float toY=mTransPara[lastIndex][focusIndex][toYIdx];
        // Values are fractions of the parent's size.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,fromX, Animation.RELATIVE_TO_PARENT,toX, Animation.RELATIVE_TO_PARENT,fromY, Animation.RELATIVE_TO_PARENT,toY);
        Log.d(TAG, String.format("EffectAnimation item(i,s)=(%d, %d): translate(%f, %f, %f, %f)  dir(%s)", focusIndex, lastIndex, fromX, toX, fromY, toY, isFadeIn?"in":"out"));
        return anim;
    }

    /**
     * In right-to-left layouts the outer columns swap, for example 0 becomes 2 and 6 becomes 8.
     * The middle column (1, 4, 7) is unchanged, and indices outside 0..8 pass through to be
     * rejected later.
     */
    private static int getItemIndex(int index) {
        if (AppUtil.isLayoutDirectionRTL()) {
            if (index % 3 == 0) {
                index += 2;
            } else if (index % 3 == 2) {
                index -= 2;
            }
        }
        return index;
    }

    /**
     * Get the scaled value of y axial.
     *
     * @return the scaled value
     */
    private static float getScaledY() {
        Size pixelSize = AppUtil.getScreenPixel();
        int width = pixelSize.getWidth();
        int height = pixelSize.getHeight();
        
        if (isPreview_4_3()) {
            // For example, a width of 1080 gives 1440, and 1440 / 453.3 ≈ 3.18. Ratios other than
            // 4:3 and 1:1, including 16:9 and the unset ratio, keep the full screen height.
            height = (int) (width * 4 / 3.0f);
        } else if (isPreview_1_1()) {
            height = width;
        }
        
        return height / mEffectItemHeight;
    }

    /**
     * Get animation translation parameter in Y direction. 
     * The parameter depends on preview layout.
     * 
     * @param focusIndex first index into the translate parameter table
     * @param lastIndex  second index into the translate parameter table
     * @return Y direction
     */
    private static float getTransY(int focusIndex, int lastIndex) {
        // Items staying in the same row get a preview-ratio specific Y offset
        int focusRow = focusIndex / 3;
        // Only whether the two rows match matters, so swapping the arguments does not change the
        // result.
        int lastRow = lastIndex / 3;

        // In the template, every entry whose two indices share a row holds a Y of -20. These three
        // branches cover exactly those cells, so updateTransParam always replaces every -20.
        if (focusRow == 0) {
            if (lastRow == 0) {
                // A ratio more than 0.05 away from all three known ratios takes the last choice of
                // each conditional. That is the 16:9 value in this row but the 4:3 value in the
                // other two rows.
                return isPreview_1_1() ? 0.405f : (isPreview_4_3() ? 0.494f : 0.696f);
            }
        } else if (focusRow == 1) {
            if (lastRow == 1) {
                return isPreview_16_9() ? 0.050f : (isPreview_1_1() ? -0.02f : -0.03f);
            }
        } else if (focusRow == 2) {
            if (lastRow == 2) {
                return isPreview_16_9() ? 0.200f : (isPreview_1_1() ? -0.10f : -0.01f);
            }
        }
        // Reached only when the two indices lie in different rows, so these entries keep the
        // template Y and do not depend on the preview ratio.
        return mTransPara[focusIndex][lastIndex][2]; // default
    }

    /**
     * Calculate proper translate parameters for animation to fit current preview size.
     * 
     * @param previewSize size of the current camera preview.
     */
    public static void setAnimationParameters(Size previewSize) {
        // A zero height gives an infinite or NaN ratio, which matches no known ratio. Every call
        // rebuilds the whole translate table.
        mPreviewSizeRatio = (float)previewSize.getWidth() / previewSize.getHeight();
        updateTransParam();
    }
    
    /**
     * The template must be copied before the Y pass, because getTransY falls back to reading
     * mTransPara itself. Running the Y pass first would return zeros, or values from the previous
     * preview size, for pairs in different rows.
     */
    private static void updateTransParam() {
        /* no need to update X
         * but need to use mTransPara_16_9 to fill the other columns
         */
        // Copy template to mTransPara
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++)
                for (int elem = 0; elem < 4; elem++)
                    mTransPara[c][r][elem] = mTransPara_16_9[c][r][elem];
        
        // Update y value
        for (int c = 0; c < 9; c++)
            for (int r = 0; r < 9; r++)
                mTransPara[c][r][2] = getTransY(c, r);
    }
}
