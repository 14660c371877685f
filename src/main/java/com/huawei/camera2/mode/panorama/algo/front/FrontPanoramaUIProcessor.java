/*
 * Draws the guide bar for a three-shot panorama into bitmaps and publishes each one through the
 * mode's FrontPanoramaParameter, notifying it after every change. initialize allocates two
 * reusable bitmaps. On each preview update, updateUIWhenPreview stores the detection result and
 * the baseline sensor angles, sets hint or warning animations and the tip text, and then redraws
 * the target frame and the current-position frame into whichever bitmap is not currently
 * published. updateUIWhenPictureTaken instead publishes a newly allocated bitmap that holds the
 * snapped frame. curAndUICloseEnough and isCurrentPosSlopOver use the same pixel geometry (deltaX
 * times 2.94, targets offset by 1.3965 times the frame width) to say whether the view sits on a
 * target or has strayed too far.
 */
package com.huawei.camera2.mode.panorama.algo.front;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import com.bumptech.glide.R;
import com.huawei.camera2.mode.panorama.IPanoramaModeContext;
import com.huawei.camera2.mode.panorama.front.FrontPanoramaParameter;
import com.huawei.camera2.mode.panorama.ui.front.AnimationInfo;
import com.huawei.camera2.utils.AppUtil;
import com.huawei.camera2.utils.MultiColorUtil;

public class FrontPanoramaUIProcessor {
    private static final String TAG = "osgi NCAM_" + FrontPanoramaUIProcessor.class.getSimpleName();
    private IPanoramaModeContext mContext = null;
    private FrontpanoramaAlgo.InputParam mInputPara = null;
    /**
     * Stays null until the first updateUIWhenPreview call, and drawCurrentPosition and drawEchelon
     * read it without a check, so drawing must follow that call.
     */
    private FrontpanoramaAlgo.DetectInfo mDetectInfo = null;
    private SensorProcessor mSensorProcess = null;
    /**
     * The two bitmaps alternate as the published guide bar image, and each has its own canvas in
     * the fields below.
     */
    private Bitmap mPreviewImageOdd = null;
    private Bitmap mPreviewImageEven = null;
    private Canvas mCanvasEven = null;
    private Canvas mCanvasOdd = null;
    /**
     * Count of pictures still expected, copied from each preview update. The value 1 selects the
     * left target and 2 the right one, and 0 or 3 skips drawing.
     */
    private int mWillStillPictureNum = 0;
    /**
     * Count of pictures already taken. While it is 0, no destination frame is drawn.
     */
    private int mPictureHasTaken = 0;
    /**
     * Baseline tilt angles in degrees, given by the caller. isSensorReliable needs both within 10
     * of 90, and drawEchelon divides by mOriginZ2Y.
     */
    private float mOriginZ2Y = 0.0f;
    private float mOriginX2Y = 0.0f;
    /**
     * Records that a warning animation was set, so clearAnimation runs once when the frame comes
     * back in range instead of on every update.
     */
    private boolean isShowWarningAnimation = false;

    public FrontPanoramaUIProcessor(IPanoramaModeContext context,
                                    FrontpanoramaAlgo.InputParam inputPara,
                                    SensorProcessor sensorProcess) {
        mContext = context;
        mInputPara = inputPara;
        mSensorProcess = sensorProcess;
    }

    /**
     * Recycles each bitmap only if it exists and is not yet recycled, and nulls both canvases so
     * createBitMapForUI binds new canvases to new bitmaps. After this call updateCurrentPos
     * returns early until initialize runs again.
     */
    public void clearResource() {
        if (null != mPreviewImageEven && !mPreviewImageEven.isRecycled()) {
            mPreviewImageEven.recycle();
            mPreviewImageEven = null;
        }
        if (null != mPreviewImageOdd && !mPreviewImageOdd.isRecycled()) {
            mPreviewImageOdd.recycle();
            mPreviewImageOdd = null;
        }
        mCanvasOdd = null;
        mCanvasEven = null;
    }

    /**
     * Sizes both bitmaps to the guide bar dimension resources and allocates only those that are
     * null or recycled, so calling initialize twice keeps the existing buffers.
     */
    private void createBitMapForUI() {
        int iDrawWidth = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width);
        int iDrawHeight = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_height);

        if (mPreviewImageOdd == null || mPreviewImageOdd.isRecycled()) {
            mPreviewImageOdd = Bitmap.createBitmap(iDrawWidth, iDrawHeight, Bitmap.Config.ARGB_8888);
        }

        if (mPreviewImageEven == null || mPreviewImageEven.isRecycled()) {
            mPreviewImageEven = Bitmap.createBitmap(iDrawWidth, iDrawHeight, Bitmap.Config.ARGB_8888);
        }

        if (mCanvasOdd == null) {
            mCanvasOdd = new Canvas(mPreviewImageOdd);
        }
        if (mCanvasEven == null) {
            mCanvasEven = new Canvas(mPreviewImageEven);
        }
    }


    /**
     * The resource must be a nine-patch, or the cast throws ClassCastException. Bounds and alpha
     * are set on the drawable before it draws onto the given canvas.
     */
    private void drawNinePatch(int resourceId, Rect bounds, Canvas canvas, int alpha) {
        NinePatchDrawable nineDraw = (NinePatchDrawable) mContext.getPluginContext().getDrawable(resourceId);
        nineDraw.setBounds(bounds);
        nineDraw.setAlpha(alpha);
        nineDraw.draw(canvas);
    }

    /**
     * When the control colour is non-zero, tints the drawable fetched for the id. The id is
     * returned unchanged either way, so callers pass the result straight to drawNinePatch.
     */
    public int getDrawableResourceId(int id) {
        int color = MultiColorUtil.getControlColor(mContext.getContext());
        if (color != 0) {
            mContext.getPluginContext().getDrawable(id).setTint(color);
            return id;
        }
        return id;
    }

    private void updateCurrentPos(int deltaX, int deltaY) {

        // Without both live buffers there is nothing to draw into, which is the case before
        // initialize or after clearResource.
        if (mPreviewImageOdd == null || mPreviewImageOdd.isRecycled() || mPreviewImageEven == null || mPreviewImageEven.isRecycled()) {

            return;
        }

        int iFrameWidth;
        int iFrameHeight;

        Bitmap mPreviewImage = null;
        Canvas mCanvas = null;

        FrontPanoramaParameter param = mContext.getFrontPanoramaParameter();
        // Draws into the buffer that is not the current guide bar image, so the published bitmap
        // is not erased while it is still the parameter's value. After drawSuccessRect has
        // published its own bitmap, the equals check fails and the odd buffer is used.
        if (mPreviewImageOdd.equals(param.getGuideBarImage())) {
            mPreviewImage = mPreviewImageEven;
            mCanvas = mCanvasEven;
        } else {
            mPreviewImage = mPreviewImageOdd;
            mCanvas = mCanvasOdd;
        }

        iFrameHeight = mInputPara.iPanoPreviewHeight;
        // Frame width is the preview height scaled by iDetectHeight/iDetectWidth, for example 100
        // * 3 / 4 = 75.
        iFrameWidth = iFrameHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth;

        //[virtual X coordinate of target position]
        int iStillPictureX = (int) (1.3965 * mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth);
        // Example with a preview height of 100, a 3:4 detect size and a guide bar width of 600:
        // iStillPictureX = (int)(1.3965*100*3/4) = 104, so the right target is 300+104-37 = 367
        // and the left target is 300-104-37 = 159.
        int iStillPicturePositionRight = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width) / 2 + iStillPictureX - iFrameWidth / 2;
        int iStillPicturePositionLeft = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width) / 2 - iStillPictureX - iFrameWidth / 2;
        if (!mPreviewImage.isRecycled()) {
            // The buffer keeps its previous drawing, so it is cleared to transparent before both
            // frames are drawn again.
            mPreviewImage.eraseColor(Color.TRANSPARENT);
        }

        // The destination frame is drawn first so that the current-position frame paints over it
        // where they overlap.
        drawDestPosition(mCanvas, deltaX, iStillPicturePositionLeft, iStillPicturePositionRight, iFrameWidth, iFrameHeight);

        drawCurrentPosition(mCanvas, deltaX, deltaY, iStillPicturePositionLeft, iStillPicturePositionRight, iFrameWidth, iFrameHeight);

        // The image is set before the notification so that listeners read the new bitmap.
        mContext.getFrontPanoramaParameter().setGuideBarImage(mPreviewImage);
        mContext.getFrontPanoramaParameter().notifyParameterChanged(FrontPanoramaParameter.class, null);
    }

    private void drawDestPosition(Canvas mCanvas, int deltaX, int iStillPicturePositionLeft,
                                  int iStillPicturePositionRight, int iFrameWidth, int iFrameHeight) {
        int iDrawLeft = 0;
        int iDrawTop = 0;
        // A target is drawn only after the first shot, and only while fewer than 3 are still
        // expected. Counts 1 and 2 pick the left and right targets, and any other count places the
        // frame at x 0.
        if (mPictureHasTaken != 0 && mWillStillPictureNum < 3) {
            if (mWillStillPictureNum == 1) {        //draw left Target rect
                iDrawLeft = iStillPicturePositionLeft;
            } else if (mWillStillPictureNum == 2) { //draw right Target rect
                iDrawLeft = iStillPicturePositionRight;
            } else {
                iDrawLeft = 0;
            }

            // The rectangle starts at y 0 and spans the full frame height.
            Rect rect = new Rect(iDrawLeft, iDrawTop, iDrawLeft + iFrameWidth, iFrameHeight);
            // draw destination position
            drawNinePatch(R.drawable.way, rect, mCanvas, 255);
        }
    }

    private void drawCurrentPosition(Canvas mCanvas, int deltaX, int deltaY, int iStillPicturePositionLeft, int iStillPicturePositionRight, int iFrameWidth, int iFrameHeight) {
        int iDrawLeft;
        int iDrawTop = 0;

        // minLength is the guide bar width. In the next line, the preview-centred x is shifted by
        // (minLength - preview width)/2 onto the guide bar. With widths 400 and 600, frame width
        // 75 and deltaX 35, iDrawLeft = 200+102-37+100 = 365.
        int minLength = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width);
        //the diff value in pixel between 2 photos.
        iDrawLeft = mInputPara.iPanoPreviewWidth / 2 + (int) (deltaX * 2.94) - iFrameWidth / 2 + (minLength - mInputPara.iPanoPreviewWidth) / 2; //distant from left side

        // When out of range, the current animation is cleared before the warning is set, so a
        // pending hint does not remain.
        if (!inRightArea(iFrameWidth, iDrawLeft, iStillPicturePositionLeft, iStillPicturePositionRight)) {
            clearAnimation();
            showWarningAnimation(iFrameWidth, iDrawLeft, iStillPicturePositionLeft, iStillPicturePositionRight);
            isShowWarningAnimation = true;
        } else if (isShowWarningAnimation) {
            clearAnimation();
            isShowWarningAnimation = false;
        }


        float angleDiff = mDetectInfo.ftDelatTheaXY;
        // The sensor path applies only when a sensor exists and both baseline angles are within 10
        // of 90. Otherwise only deltaY and the range check decide how the frame is drawn.
        if (mSensorProcess.hasSensor() && isSensorReliable()) {
            // The normal nine-patch frame is drawn when both tilt deltas are under 10 in magnitude
            // and the frame is in range. iSavePhotoFlag == 1 forces the normal frame whatever the
            // tilt.
            if ((Math.abs(mDetectInfo.ftDelatTheaZY) < 10 && Math.abs(angleDiff) < 10 && inRightArea(iFrameWidth, iDrawLeft, iStillPicturePositionLeft, iStillPicturePositionRight)) || mDetectInfo.iSavePhotoFlag == 1) {
                Rect rect = new Rect(iDrawLeft, iDrawTop, iDrawLeft + iFrameWidth, iFrameHeight);
                drawNinePatch(getDrawableResourceId(R.drawable.frame_normal), rect, mCanvas, 255);
            } else {
                // Any other sensor reading is drawn as a red quadrilateral that is skewed by the
                // tilt.
                drawEchelon(mCanvas, iDrawLeft, iFrameHeight);
            }
        } else {
            // Without a usable sensor, a red outline offset by deltaY is drawn when the frame is
            // out of range or deltaY reaches 10 in either direction. Otherwise the normal frame is
            // drawn.
            if (!inRightArea(iFrameWidth, iDrawLeft, iStillPicturePositionLeft, iStillPicturePositionRight) || deltaY <= -10 || deltaY >= 10) {
                drawCurrentPositionWithoutSensor(mCanvas, deltaX, deltaY, iFrameWidth);
            } else {
                Rect rect = new Rect(iDrawLeft, iDrawTop, iDrawLeft + iFrameWidth, iFrameHeight);
                drawNinePatch(getDrawableResourceId(R.drawable.frame_normal), rect, mCanvas, 255);
            }
        }
    }


    /**
     * Does nothing while an animation is already flagged. The right check runs before the left
     * check, so if both match, the left AnimationInfo replaces the right one. Integer.MAX_VALUE is
     * passed as the second argument for both.
     */
    private void showWarningAnimation(int iFrameWidth, int iDrawLeft, int iStillPicturePositionLeft, int iStillPicturePositionRight) {
        boolean bVisible = false;
        AnimationInfo animationInfo = null;
        FrontPanoramaParameter frontPanoramaParameter = mContext.getFrontPanoramaParameter();
        if (frontPanoramaParameter.getNeedShowAnimation()) {
            return;
        }
        if (isOverRight(iFrameWidth, iDrawLeft, iStillPicturePositionRight)) {
            animationInfo = new AnimationInfo(true, Integer.MAX_VALUE);
            bVisible = true;
        }

        if (isOverLeft(iDrawLeft, iStillPicturePositionLeft)) {
            animationInfo = new AnimationInfo(false, Integer.MAX_VALUE);
            bVisible = true;
        }

        if (animationInfo != null) {
            frontPanoramaParameter.setAnimationInfo(animationInfo);
            frontPanoramaParameter.setNeedShowAnimation(bVisible);
        }
    }

    /**
     * Sets an AnimationInfo of (false, 0) and turns the show flag off, which replaces any hint or
     * warning that is pending.
     */
    private void clearAnimation() {
        AnimationInfo animationInfo = new AnimationInfo(false, 0);
        FrontPanoramaParameter frontPanoramaParameter = mContext.getFrontPanoramaParameter();
        frontPanoramaParameter.setAnimationInfo(animationInfo);
        frontPanoramaParameter.setNeedShowAnimation(false);
    }

    /**
     * With 2 shots expected, the limit is the right target plus 20 pixels, for example 367+20 =
     * 387. Otherwise the limit is (preview width - frame width)/2 + 20, for example (400-75)/2 +
     * 20 = 182.
     */
    private boolean isOverRight(int iFrameWidth, int iDrawLeft, int iStillPicturePositionRight) {
        int right = 20;
        if (mWillStillPictureNum == 2) {
            if (iDrawLeft - right > iStillPicturePositionRight) {
                return true;
            }
        } else {
            if (iDrawLeft - right > (mInputPara.iPanoPreviewWidth - iFrameWidth) / 2) {
                return true;
            }
        }
        return false;
    }


    /**
     * Out on the left when more than 20 pixels before the left target, for example iDrawLeft <
     * 159-20 = 139.
     */
    private boolean isOverLeft(int iDrawLeft, int iStillPicturePositionLeft) {
        int left = 20;
        if (iDrawLeft < (iStillPicturePositionLeft - left)) {
            return true;
        }
        return false;
    }


    /**
     * Allows 20 pixels of slack at each end. With 1 shot expected, the range is from the left
     * target to the guide bar centre, for example 139 to (600-75)/2+20 = 282. Otherwise the range
     * reaches the right target, 139 to 387.
     */
    private boolean inRightArea(int iFrameWidth, int iDrawLeft, int iStillPicturePositionLeft, int iStillPicturePositionRight) {
        int iRightLeft = 20;
        if (mWillStillPictureNum == 1) {
            if (iDrawLeft >= (iStillPicturePositionLeft - iRightLeft)
                    && (iDrawLeft - iRightLeft) <= (AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width) - iFrameWidth) / 2) {
                return true;
            }
            return false;
        }
        if (iDrawLeft >= (iStillPicturePositionLeft - iRightLeft)
                && (iDrawLeft - iRightLeft) <= iStillPicturePositionRight) {
            return true;
        }
        return false;
    }

    /**
     * Recomputes the same x as drawCurrentPosition in two steps, then clips the rectangle's
     * vertical extent by deltaY. With height 100, deltaY 15 gives top 15 and bottom 100, and
     * deltaY -15 gives top 0 and bottom 85.
     */
    private void drawCurrentPositionWithoutSensor(Canvas mCanvas, int deltaX, int deltaY, int iFrameWidth) {

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);

        int iDrawLeft = mInputPara.iPanoPreviewWidth / 2 + (int) (deltaX * 2.94) - iFrameWidth / 2;   //distant from left side
        int minLength = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width);
        iDrawLeft += (minLength - mInputPara.iPanoPreviewWidth) / 2;

        //border line of move_rect for detect
        mCanvas.drawRect(iDrawLeft, Math.max(0, deltaY),
                iDrawLeft + (mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth),
                mInputPara.iPanoPreviewHeight + Math.min(0, deltaY), paint);
    }

    /**
     * Example: baselines of 85 and 95 pass, and 79 fails because |79-90| is not below 10.
     */
    private boolean isSensorReliable() {
        return Math.abs(mOriginZ2Y - 90.0f) < 10.0f && Math.abs(mOriginX2Y - 90.0f) < 10.0f;
    }

    /**
     * Builds a closed four-point path, pt1→pt2→pt3→pt4→pt1, whose shape depends on the signs of
     * the ZY and XY deltas. A positive ZY anchors the shape at the top edge (y 0), and a zero or
     * negative ZY anchors it at the bottom (y = preview height).
     */
    private void drawEchelon(Canvas mCanvas, int iDrawLeft, int iFrameHeight) {
        Paint paint = new Paint();
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);

        //draw rect
        Path path = new Path();
        path.reset();

        //2 point at the left side of rect(move_rect)
        Point pt1 = new Point();
        Point pt2 = new Point();

        //2 point at the right side of rect(move_rect)
        Point pt3 = new Point();
        Point pt4 = new Point();

        float endAngle;
        float rotateAngle;

        int offsetHeight;
        int offsetWidth;

        // In this branch offsetHeight and offsetWidth shrink by (origin - ZY)/origin. Example:
        // origin 90, ZY 9, frame 75 by 100 gives factor 0.9, offsetHeight (int)67.5 = 67 and
        // offsetWidth 90.
        if (mDetectInfo.ftDelatTheaZY > 0) {
            int iFrameWidth = mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth;

            offsetHeight = (int) ((mOriginZ2Y - mDetectInfo.ftDelatTheaZY) / mOriginZ2Y * iFrameWidth);
            offsetWidth = (int) ((mOriginZ2Y - mDetectInfo.ftDelatTheaZY) / mOriginZ2Y * iFrameHeight);

            if (mDetectInfo.ftDelatTheaXY > 0) {
                rotateAngle = (float) (Math.PI * ((mDetectInfo.ftDelatTheaXY / 180.0f)));
                // Continuing the example, atan(90*2/(75-67)) = atan(22.5) ≈ 1.526 rad. dLength =
                // offsetWidth/sin(endAngle) ≈ 90.09 is the length used for the side edges.
                endAngle = (float) Math.atan(offsetWidth * 2.0f / (iFrameWidth - offsetHeight));

                double dLength = offsetWidth / Math.sin(endAngle);

                pt1.x = iDrawLeft;
                pt1.y = 0;

                // rotateAngle converts the XY degrees to radians, for example 10° ≈ 0.1745. pt2 is
                // the end of a frame-width edge rotated down from pt1 by that angle.
                pt2.x = (int) (iDrawLeft + iFrameWidth * Math.cos(rotateAngle));
                pt2.y = (int) (iFrameWidth * Math.sin(rotateAngle));

                pt3.x = (int) (pt2.x - (dLength) * Math.sin(Math.PI - endAngle - (Math.PI / 2.0f - rotateAngle)));
                pt3.y = Math.min((int) (pt2.y + dLength * Math.cos(Math.PI - endAngle - (Math.PI / 2.0f - rotateAngle))), mInputPara.iPanoPreviewHeight);

                // The sign of the cosine term flips when rotateAngle + endAngle passes π/2, so pt4
                // moves to the left of pt1 instead of the right.
                if (rotateAngle + endAngle <= (Math.PI / 2.0f)) {
                    pt4.x = (int) (pt1.x + (dLength) * Math.cos(rotateAngle + endAngle));
                    pt4.y = (int) (pt1.y + dLength * Math.sin(rotateAngle + endAngle));
                } else {
                    pt4.x = (int) (pt1.x - (dLength) * Math.cos(Math.PI - (rotateAngle + endAngle)));
                    pt4.y = (int) (pt1.y + dLength * Math.sin(rotateAngle + endAngle));
                }

            } else {
                // A negative XY is mirrored: the angle is made positive and the fixed top corner
                // becomes the right one (pt2), with pt1 rotated down from it.
                rotateAngle = (float) (Math.PI * (-mDetectInfo.ftDelatTheaXY / 180.0f));
                endAngle = (float) Math.atan(offsetWidth * 2.0f / (iFrameWidth - offsetHeight));

                double dLength = offsetWidth / Math.sin(endAngle);

                pt1.x = (int) (iDrawLeft + iFrameWidth * (1 - Math.cos(rotateAngle)));
                pt1.y = (int) (iFrameWidth * Math.sin(rotateAngle));

                pt2.x = iDrawLeft + iFrameWidth;
                pt2.y = 0;

                if (rotateAngle + endAngle < (Math.PI / 2.0f)) {
                    pt3.x = (int) (pt2.x - (dLength) * Math.cos(rotateAngle + endAngle));
                    pt3.y = (int) (pt2.y + dLength * Math.sin(rotateAngle + endAngle));
                } else {
                    pt3.x = (int) (pt2.x + (dLength) * Math.cos(Math.PI - (rotateAngle + endAngle)));
                    pt3.y = (int) (pt2.y + dLength * Math.sin(Math.PI - (rotateAngle + endAngle)));
                }

                // pt4 steps back from pt3 by offsetHeight along the rotated direction, and its y
                // is capped at the preview height.
                pt4.x = (int) (pt3.x - offsetHeight * Math.cos(rotateAngle));
                pt4.y = (int) Math.min(mInputPara.iPanoPreviewHeight, pt3.y + offsetHeight * Math.sin(rotateAngle));

            }


        } else {
            int iFrameWidth = mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth;

            // For a zero or negative ZY the factor is (ZY + origin)/origin. For example ZY -9 with
            // origin 90 also gives 0.9.
            offsetHeight = (int) ((mDetectInfo.ftDelatTheaZY + mOriginZ2Y) / mOriginZ2Y * iFrameWidth);
            offsetWidth = (int) ((mDetectInfo.ftDelatTheaZY + mOriginZ2Y) / mOriginZ2Y * iFrameHeight);


            if (mDetectInfo.ftDelatTheaXY < 0) {
                rotateAngle = (float) (Math.PI * (-mDetectInfo.ftDelatTheaXY / 180.0f));

                endAngle = (float) Math.atan(offsetWidth * 2.0f / (iFrameWidth - offsetHeight));

                double dLength = offsetWidth / Math.sin(endAngle);

                // The bottom-left corner is fixed and pt2 rotates upward from it, so the y values
                // subtract from the preview height.
                pt1.x = iDrawLeft;
                pt1.y = mInputPara.iPanoPreviewHeight;

                pt2.x = pt1.x + (int) (iFrameWidth * Math.cos(rotateAngle));
                pt2.y = pt1.y - (int) (iFrameWidth * Math.sin(rotateAngle));

                pt3.x = (int) (pt2.x - (dLength) * Math.sin(Math.PI / 2 + rotateAngle - endAngle));
                // pt3's y is clamped at 0 so the shape does not go above the bitmap.
                pt3.y = Math.max(0, (int) (pt2.y - dLength * Math.cos(Math.PI / 2 + rotateAngle - endAngle)));

                if (rotateAngle + endAngle > Math.PI / 2.0f) {
                    pt4.x = (int) (pt1.x - (dLength) * Math.cos(Math.PI - rotateAngle - endAngle));
                    pt4.y = pt1.y - (int) (dLength * Math.sin(Math.PI - rotateAngle - endAngle));
                } else {
                    pt4.x = (int) (pt1.x + (dLength) * Math.cos(rotateAngle + endAngle));
                    pt4.y = pt1.y - (int) (dLength * Math.sin(rotateAngle + endAngle));
                }

            } else {
                rotateAngle = (float) (Math.PI * (mDetectInfo.ftDelatTheaXY / 180.0f));
                endAngle = (float) Math.atan(offsetWidth * 2.0f / (iFrameWidth - offsetHeight));

                double dLength = offsetWidth / Math.sin(endAngle);

                // For a non-negative XY the bottom-right corner, pt2, is fixed and pt1 is rotated
                // up from it by the frame width.
                pt1.x = (int) (iDrawLeft + (iFrameWidth - iFrameWidth * Math.cos(rotateAngle)));
                pt1.y = (int) (mInputPara.iPanoPreviewHeight - iFrameWidth * Math.sin(rotateAngle));

                pt2.x = iDrawLeft + iFrameWidth;
                pt2.y = mInputPara.iPanoPreviewHeight;

                if (rotateAngle + endAngle > (Math.PI / 2.0f)) {
                    pt3.x = (int) (pt2.x - (dLength) * Math.cos(rotateAngle + endAngle));
                    pt3.y = (int) (pt2.y - dLength * Math.sin(rotateAngle + endAngle));
                } else {
                    pt3.x = (int) (pt2.x + (dLength) * Math.cos(Math.PI - rotateAngle - endAngle));
                    pt3.y = (int) (pt2.y - dLength * Math.sin(Math.PI - rotateAngle - endAngle));
                }

                pt4.x = (int) (pt1.x + dLength * Math.sin(Math.PI / 2 + rotateAngle - endAngle));
                // pt4's y is clamped at 0 in the same way as pt3 in the other bottom-anchored
                // case.
                pt4.y = Math.max(0, (int) (pt1.y - dLength * Math.cos(Math.PI / 2 + rotateAngle - endAngle)));
            }
        }

        // The lines run in order around the four points and back to pt1, giving a closed outline
        // stroked in red with width 3.
        path.moveTo(pt1.x, pt1.y);     //2 point at the left side of rect(move_rect)
        path.lineTo(pt2.x, pt2.y);     //2 point at the left side of rect(move_rect)

        //2 point at the right side of rect(move_rect)
        path.lineTo(pt3.x, pt3.y);
        path.lineTo(pt4.x, pt4.y);

        path.lineTo(pt1.x, pt1.y);     //back to 1st point
        mCanvas.drawPath(path, paint);

    }

    /**
     * Uses the same target positions as updateCurrentPos. side 1 compares against the left target,
     * and any side other than 0 or 1 compares against the right target. The test passes when the
     * scaled offset lands within 5 pixels.
     */
    public boolean curAndUICloseEnough(int curOffsetX, int curOffsetY, int side) {
        float offset = 5.0f;
        int iDrawHeight = mInputPara.iPanoPreviewHeight;
        int iDrawWidth = iDrawHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth;

        //[virtual X coordinate of source position]
        int iStillPictureX = (int) (1.3965 * mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth);
        int iStillPicturePositionRight = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width) / 2 + iStillPictureX - iDrawWidth / 2;
        int iStillPicturePositionLeft = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width) / 2 - iStillPictureX - iDrawWidth / 2;

        int uiOffset = iStillPicturePositionRight;
        if (side == 1) {
            uiOffset = iStillPicturePositionLeft;
        }

        // Example: curOffsetX 35 gives x = 102+300-37 = 365, and |365-367| = 2 < 5, so the right
        // target counts as reached.
        int x = (int) (2.94 * curOffsetX) + AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width) / 2;
        x -= iDrawWidth / 2;
        // side 0 always counts as close enough
        return Math.abs(x - uiOffset) < offset || side == 0;
    }

    /**
     * Returns true when the view has strayed too far. With a reliable sensor, either current angle
     * more than 45° from its reference counts. Without one, deltaY beyond half the guide bar
     * height counts. A scaled deltaX beyond half the guide bar width always counts.
     */
    public boolean isCurrentPosSlopOver(int deltaX, int deltaY, int angleToGravitySensor, int frameAngle) {
        boolean isSlopOver = false;
        int iDrawHeight = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_height);

        if (mSensorProcess.hasSensor()
                && isSensorReliable()) {
            boolean isSlopZOverSensor = false;
            boolean isSlopXOverSensor = false;
            float maxZSlopAngle = 45.0f;
            float maxXSlopAngle = 45.0f;

            float angleBetweenZ2Y = mSensorProcess.getAngleBetweenZ2Y();
            float angleBetweenX2Y = mSensorProcess.getAngleBetweenX2Y();

            // frameAngle is the reference for the Z-to-Y angle, and angleToGravitySensor is the
            // reference for the X-to-Y angle.
            float delatAngleBetweenZ2Y = Math.abs(angleBetweenZ2Y - frameAngle);
            if (delatAngleBetweenZ2Y > maxZSlopAngle) {
                isSlopZOverSensor = true;
            }

            float delatAngleBetweenX2Y = Math.abs(angleBetweenX2Y - angleToGravitySensor);
            if (delatAngleBetweenX2Y > maxXSlopAngle) {
                isSlopXOverSensor = true;
            }
            isSlopOver = isSlopZOverSensor || isSlopXOverSensor;
        } else {
            // Splitting deltaY into positive and negative parts tests each direction against its
            // own half-height bound.
            int deltaYOver1 = Math.max(0, deltaY);
            int deltaYOver2 = Math.min(0, deltaY);

            if (deltaYOver2 < ((0 - iDrawHeight) / 2.0f) || deltaYOver1 > (iDrawHeight / 2.0f)) {
                isSlopOver = true;
            }
        }

        // Example: a guide bar width of 600 gives a bound of ±300, so deltaX 103 → 302 is over and
        // deltaX 102 → 299 is not.
        int deltaX2 = (int) (deltaX * 2.94);
        int iDrawWidth = AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width);

        boolean isSlopXOver = false;
        if (deltaX2 < (0 - iDrawWidth) / 2.0f
                || deltaX2 > iDrawWidth / 2.0f) {
            isSlopXOver = true;
        }

        if (isSlopOver == false) {
            return isSlopXOver;
        }

        return true;
    }

    /**
     * Must run before preview updates draw anything, and again after clearResource.
     */
    public void initialize() {
        createBitMapForUI();
    }

    public void updateUIWhenPictureTaken(int sourcePosition) {
        drawSuccessRect(sourcePosition);
    }

    /**
     * Stores the counts, detection result and baseline angles that the drawing methods read from
     * fields. The hint animation is updated even when the early return below skips drawing.
     */
    public void updateUIWhenPreview(int iSendMsgInfo, int afterPicturetakenCount, int
            willTakenPictureCount, FrontpanoramaAlgo.DetectInfo updateInfoParams, float originX2Y,
                                    float originZ2Y) {
        mWillStillPictureNum = willTakenPictureCount;
        mPictureHasTaken = afterPicturetakenCount;
        mDetectInfo = updateInfoParams;
        mOriginX2Y = originX2Y;
        mOriginZ2Y = originZ2Y;
        showHintAnimation(iSendMsgInfo, mPictureHasTaken);
        // With 0 or 3 pictures still expected, neither the tip nor the guide bar is redrawn.
        if (mWillStillPictureNum == 0 || mWillStillPictureNum == 3) {
            return;
        }
        updateTips();
        // The float deltas are truncated to int before pixel positions are computed.
        updateCurrentPos((int) mDetectInfo.ftDeltaX, (int) mDetectInfo.ftDeltaY);
    }

    /**
     * Only iSendMsgInfo 1 sets a hint: after one picture it sets (true, 2), after two (false, 2),
     * and otherwise nothing changes.
     */
    private void showHintAnimation(int iSendMsgInfo, int mPictureHasTaken) {
        AnimationInfo animationInfo = null;
        boolean bVisible = false;
        if (iSendMsgInfo == 1) {
            if (mPictureHasTaken == 1) {
                animationInfo = new AnimationInfo(true, 2);
                bVisible = true;
            } else if (mPictureHasTaken == 2) {
                animationInfo = new AnimationInfo(false, 2);
                bVisible = true;
            }
        }
        if (animationInfo != null) {
            FrontPanoramaParameter frontPanoramaParameter = mContext.getFrontPanoramaParameter();
            frontPanoramaParameter.setAnimationInfo(animationInfo);
            frontPanoramaParameter.setNeedShowAnimation(bVisible);
        }
    }

    /**
     * The second-photo prompt is shown while 1 shot is expected, and the third-photo prompt for
     * any other count that reaches here.
     */
    private void updateTips() {
        int hintId = mWillStillPictureNum == 1 ? R.string.Toast_FrontCameraPanorama_SecondPhotoTakenPrompt
                : R.string.Toast_FrontCameraPanorama_ThirdtPhotoTakenPrompt;
        FrontPanoramaParameter param = mContext.getFrontPanoramaParameter();
        param.setHintID(hintId);
        param.notifyParameterChanged(FrontPanoramaParameter.class, null);
    }

    /**
     * Draws the frame of the picture just taken into a new guide bar image.
     *
     * @param sourcePosition (1: center; 2: left; 3: right)
     */
    private void drawSuccessRect(int sourcePosition) {
        // A fresh bitmap is allocated on each call instead of a shared buffer, so the published
        // snapshot is separate from the two preview buffers.
        Bitmap tempBit = Bitmap.createBitmap(AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_width), AppUtil.getDimensionPixelSize(R.dimen.front_panorama_guidebar_height), Bitmap.Config.ARGB_8888);
        Canvas tempCas = new Canvas(tempBit);
        // Any other sourcePosition publishes a fully transparent bitmap.
        if (sourcePosition == 1 || sourcePosition == 2 || sourcePosition == 3) {
            Paint paint = new Paint();
            paint.setColor(Color.GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);

            int width = mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth;
            int height = mInputPara.iPanoPreviewHeight;

            // Example: (600-400)/2 + 200 - 37 = 263 for the centre. Left subtracts 104 to give 159
            // and right adds 104 to give 367, which match the targets in updateCurrentPos.
            int left = (tempBit.getWidth() - mInputPara.iPanoPreviewWidth) / 2 + mInputPara.iPanoPreviewWidth / 2
                    - width / 2;
            if (sourcePosition == 2) { //left
                left -= (int) (1.3965 * mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth);
            } else if (sourcePosition == 3) {
                left += (int) (1.3965 * mInputPara.iPanoPreviewHeight * mInputPara.iDetectHeight / mInputPara.iDetectWidth);
            }
            Rect rect = new Rect(left, 0, left + width, height);
            /* draw drawableNinePatch */
            drawNinePatch(getDrawableResourceId(R.drawable.frame_snap), rect, tempCas, 255);
        }
        /*
         * send drawable to parameter
         */
        FrontPanoramaParameter param = mContext.getFrontPanoramaParameter();
        // Replacing the guide bar image also changes which buffer the next updateCurrentPos picks,
        // because the equals check no longer matches the odd buffer.
        param.setGuideBarImage(tempBit);
        param.notifyParameterChanged(FrontPanoramaParameter.class, null);
    }

}
