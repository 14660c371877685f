/*
 * A full-screen confirm page that returns a capture to the activity that started this one. show
 * stores a ReviewData and a storage path, displays the thumbnail, and asks the UIController to
 * show the page. Confirm sets the activity result and finishes the activity; for a crop request it
 * first starts a crop activity instead. Cancel and back hide the page and delete a video result's
 * file and its content entry.
 */
package com.huawei.camera2.ui.element;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.R;
import com.huawei.camera2.api.platform.FullScreenView;
import com.huawei.camera2.api.platform.UIController;
import com.huawei.camera2.storageservice.StorageUtil;
import com.huawei.camera2.utils.ActivityUtil;
import com.huawei.camera2.utils.ExifUtil;
import com.huawei.camera2.utils.FileUtil;
import com.huawei.camera2.utils.Log;
import com.huawei.camera2.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReviewPage extends LinearLayout implements OnClickListener, FullScreenView {
    private static final String TAG = "ReviewPage";
    private Activity activity;
    private ImageView btnCancel;
    private ImageView btnConfirm;
    private ImageView btnPlay;
    private ImageView imgReview;
    private UIController mUiController;
    private ReviewData resultData;
    private String storagePath;

    public ReviewPage(Activity activity, UIController uiController) {
        super(activity);
        this.activity = activity;
        this.mUiController = uiController;
        ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.review_page, this, true);
        this.imgReview = (ImageView) findViewById(R.id.img_review);
        this.btnConfirm = (ImageView) findViewById(R.id.btn_review_confirm);
        this.btnCancel = (ImageView) findViewById(R.id.btn_review_cancel);
        this.btnPlay = (ImageView) findViewById(R.id.btn_review_play);
        this.btnConfirm.setOnClickListener(this);
        this.btnConfirm.setContentDescription(getContext().getString(R.string.accessibility_thirty_confirm));
        this.btnCancel.setOnClickListener(this);
        this.btnCancel.setContentDescription(getContext().getString(R.string.accessibility_thirty_cancel));
        this.btnPlay.setOnClickListener(this);
    }

    /**
     * Only results without byte data are removed: the file at storagePath and the content entry at
     * the result's Uri.
     */
    private void deleteTempFile() {
        if (this.resultData != null && this.resultData.getData() == null && this.storagePath != null) {
            FileUtil.deleteFile(this.storagePath);
            Uri uri = this.resultData.getUri();
            if (uri != null) {
                getContext().getContentResolver().delete(uri, null, null);
            }
        }
    }

    private void doReturnToCaller() {
        // With no result, the request is cancelled with result 0. Byte data is treated as a photo;
        // otherwise the Uri is returned as a video, with the MIME type defaulting to video/mp4.
        if (this.resultData == null) {
            setActivityResult(0, new Intent());
        } else if (this.resultData.getData() != null) {
            handlePhotoDataResult(this.resultData.getData(), this.resultData.getUri(), this.resultData.getCropValue(), this.resultData.getMimeType());
        } else {
            String mimeType = this.resultData.getMimeType();
            if (mimeType == null) {
                mimeType = "video/mp4";
            }
            handleVideoDataResult(this.resultData.getUri(), mimeType);
        }
    }

    private void handlePhotoDataResult(byte[] data, Uri output, String cropValue, String mimeType) {
        Intent intent = null;
        if (data == null) {
            Log.d(TAG, "handlePhotoDataResult (data == null )");
            return;
        }
        // With no crop request, the bytes are written to the caller's output Uri if one was given.
        // Otherwise a bitmap decoded by Util.makeBitmap and rotated by the EXIF orientation goes
        // inline in the "data" extra.
        if (cropValue == null) {
            if (output != null) {
                ActivityUtil.writeDataToUri(this.activity, data, output);
            } else {
                int orientation = ExifUtil.getOrientation(data);
                Bitmap bitmap = Util.rotate(Util.makeBitmap(data, 51200), orientation);
                intent = new Intent("inline-data").putExtra("data", bitmap);
            }
            // Saving to storagePath is separate from returning the result and happens only when
            // the ReviewData asks for it.
            if (this.resultData != null && this.resultData.isShouldSaveOutput()) {
                StorageUtil.saveImage(this.activity, data, this.resultData.getWidth(), this.resultData.getHeight(), this.storagePath, null, null);
            }
            Log.d(TAG, "handlePhotoDataResult(uri = " + output + ")");
            // -1 is Activity.RESULT_OK. The intent stays null when the data went to the output
            // Uri, so only the result code is set.
            setActivityResult(-1, intent);
            return;
        }
        // With a crop request, the bytes go to a temporary file and a crop activity is started
        // instead. No result is set here, and the activity is not finished.
        Uri tempUri = ActivityUtil.writeDataToTempFile(this.activity, data, "crop-temp");
        Bundle bundle = new Bundle();
        // A crop value of "circle" adds circleCrop. The crop goes to the output Uri if one is
        // given; otherwise the crop activity is asked to return data.
        if (cropValue.equals("circle")) {
            bundle.putString("circleCrop", "true");
        }
        if (output != null) {
            bundle.putParcelable("output", output);
        } else {
            bundle.putBoolean("return-data", true);
        }
        Intent intent2 = new Intent("com.android.camera.action.CROP");
        // With no temporary Uri, nothing is started and the page stays open.
        if (tempUri == null) {
            return;
        }
        intent2.setDataAndType(tempUri, mimeType);
        intent2.putExtras(bundle);
        Log.d(TAG, "handlePhotoDataResult tempUri = " + tempUri.toString());
        this.activity.startActivityForResult(intent2, 1000);
    }

    private void handleVideoDataResult(Uri contentUri, String mimeType) {
        Intent intent = new Intent();
        // Flag 1 is Intent.FLAG_GRANT_READ_URI_PERMISSION, which lets the caller read the content
        // Uri.
        intent.addFlags(1);
        intent.setData(contentUri);
        intent.putExtra("mimeType", mimeType);
        setActivityResult(-1, intent);
    }

    /**
     * Each result path that reaches here finishes the activity straight after setting the result.
     */
    private void setActivityResult(int resultCode, Intent data) {
        assert this.activity != null;
        if (data == null) {
            this.activity.setResult(resultCode);
        } else {
            this.activity.setResult(resultCode, data);
        }
        this.activity.finish();
    }

    /**
     * Opens the result Uri in a viewing activity; if no activity handles it, the failure is only
     * logged.
     */
    private void startPlayVideoActivity() {
        if (this.resultData != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(this.resultData.getUri(), this.resultData.getMimeType());
            try {
                this.activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "startActivity ActivityNotFoundException." + e.getMessage());
            }
        }
    }

    public boolean canAcceptEvent() {
        return false;
    }

    public View getView() {
        return this;
    }

    public boolean hasPreview() {
        return false;
    }

    public void hide() {
        // Hides through the UIController only when the page is visible and attached to a window.
        if (isVisible() && this.mUiController != null && isAttachedToWindow()) {
            this.mUiController.hideFullScreenView();
        }
    }

    public boolean isHideOnPause() {
        return false;
    }

    public boolean isNeedDisableFlash() {
        return true;
    }

    public boolean isVisible() {
        return getVisibility() == 0;
    }

    public List<MainUiAears> needHideAreas() {
        List<MainUiAears> list = new ArrayList<>();
        list.add(MainUiAears.MAIN_UI_AEARS);
        return list;
    }

    /**
     * Back acts like cancel and always consumes the event.
     */
    public boolean onBackPressed() {
        hide();
        deleteTempFile();
        return true;
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_review_confirm) {
            doReturnToCaller();
        } else if (id == R.id.btn_review_cancel) {
            hide();
            deleteTempFile();
        } else if (id == R.id.btn_review_play) {
            startPlayVideoActivity();
        }
    }

    public void onVisibilityChanged(int visibility) {
    }

    public void show(ReviewData reviewData, String path) {
        this.resultData = reviewData;
        this.storagePath = path;
        // A null reviewData is still stored, but the page is not shown.
        if (this.resultData != null) {
            this.imgReview.setImageBitmap(this.resultData.getThumbnail());
            // Visibility 0 is VISIBLE and 8 is GONE, so the play button appears only for results
            // without byte data.
            if (this.resultData.getData() == null) {
                this.btnPlay.setVisibility(0);
            } else {
                this.btnPlay.setVisibility(8);
            }
            if (this.mUiController != null) {
                this.mUiController.showFullScreenView(this);
            }
        }
    }
}
