/*
 * Supplies the full-screen overlay behaviour for the rapid camera, built on AbstractCameraHelper.
 * It shows a translucent system window over the lock screen with the camera preview shrunk to 1x1.
 * On success it closes the camera, decodes the JPEG to a bitmap and hands it to mHandler as
 * message 5, then schedules message 2 after 3 s. Taps on the content area or the gallery button
 * also send message 2, and the gallery tap first tries a gallery intent.
 */
package com.huawei.rapidcapture;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

/**
 * depends: 覆写父类的某些方法
 */
public class ConsonanceCameraHelper extends AbstractCameraHelper
{
    private ImageView mShower;
    private View mGoGallery;
    private Intent mIntent;
    public ConsonanceCameraHelper(Context context, AbstractCameraHelper.Listener listener)
    {
        super(context, listener);
    }

    @Override
    protected void doDropAnimation(Bitmap bitmap)
    {
        // The full image starts enlarged by 1.2 and fully transparent. ConsonanceDropAnimator
        // receives it with the gallery thumbnail view and a square-cropped copy of the bitmap.
        mShower.setImageBitmap(bitmap);
        mShower.setScaleX(1.2f);
        mShower.setScaleY(1.2f);
        mShower.setVisibility(View.VISIBLE);
        mShower.setAlpha(0.0f);
        mGoGallery.setVisibility(View.VISIBLE);
        final ImageView view = (ImageView) mGoGallery.findViewById(R.id.thumbnail);
        final Bitmap thumbnail = Util.makeSquareBitmap(bitmap);
        // Posted so the animation starts after the views just made visible have been laid out.
        mShower.post(new Runnable()
        {
            @Override
            public void run()
            {
                ConsonanceDropAnimator.doDropAnimation(mShower, view, thumbnail);
            }
        });
    }

    @Override
    public WindowManager.LayoutParams genWindowParam()
    {
        // The window fills the screen and sits in the system-error layer. It is not focusable, so
        // key input goes to windows below, it shows over the lock screen, and its translucent
        // format lets uncovered areas show through.
        final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                PixelFormat.TRANSLUCENT);
        windowParams.gravity = Gravity.FILL;
        return windowParams;
    }

    @Override
    protected int getLayout()
    {
        return R.layout.consonance_layout;
    }

    @Override
    public void onTakePictureFailure()
    {
        // Runs the parent's failure handling first, then shows a long toast.
        super.onTakePictureFailure();
        Toast.makeText(mContext, "Consonance picture failed", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTakePictureSuccess(byte[] data)
    {
        Log.i("ConsonanceCameraHelper", "onCallback called, will close camera and start hwcamera");
        super.onTakePictureSuccess(data);
        // The camera is released as soon as the JPEG bytes arrive, before the bitmap is decoded.
        closeCamera();
        Message message = Message.obtain();
        message.what = 5;
        // The decode width comes from the consonance_width dimension resource.
        Bitmap bitmap = Util.makeBitmap(data,
                mShower.getResources().getDimensionPixelSize(R.dimen.consonance_width), 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("bitmap", bitmap);
        message.setData(bundle);
        mHandler.sendMessage(message);
        // Sends the same message code that a tap on the content area sends, but after 3000 ms.
        mHandler.sendEmptyMessageDelayed(2, 3000);
    }

    @Override
    protected void resizePreview()
    {
        // A 1x1 preview at top centre keeps a real surface for capture while taking almost no
        // screen space.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        mCameraPreview.setLayoutParams(params);

        mContentView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mHandler.sendEmptyMessage(2);
            }
        });
        mShower = (ImageView) mContentView.findViewById(R.id.shower);
        // The empty listener consumes taps on the full image, so they never reach the content
        // view's listener.
        mShower.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });
        mGoGallery = mContentView.findViewById(R.id.ga);
        mGoGallery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    mContext.startActivity(mIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    Log.w("ConsonanceCameraHelper", "try to launch action.view");
                    Intent anotherTry = new Intent();
                    anotherTry.setAction("android.intent.action.VIEW");
                    anotherTry.setType("image/*");
                    anotherTry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try
                    {
                        mContext.startActivity(anotherTry);
                    }
                    catch (ActivityNotFoundException e1)
                    {
                        Log.w("ConsonanceCameraHelper", "ActivityNotFoundException: " + e1);
                    }
                }
                mHandler.sendEmptyMessage(2);
            }
        });
        // add gallery action
        mIntent = new Intent();
        mIntent.setAction("com.huawei.gallery.action.VIEW_PHOTO_FROM_HWCAMERA");
        mIntent.putExtra("local-merge-camera-album", true);
        mIntent.setType("image/*");
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Left empty, so this helper shows no toast.
     */
    @Override
    public void showToast()
    {

    }

    /**
     * Left empty, so this helper sends nothing when an image is added.
     */
    @Override
    public void sendAddImage()
    {

    }

}
