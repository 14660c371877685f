/*
 * Review screen for multiple-capture mode: each captured picture shows as a thumbnail with a
 * running count, and the user picks next, retake or done. The pending picture sits in mPath and
 * mData until next saves it, or until done saves it while the review page is visible. mNum counts
 * pictures shown and mSaveCount counts successful saves. done passes -1 to
 * CardUtil.setActivityResult when at least one picture was shown and 0 otherwise.
 */
package com.huawei.cardreader.state;

import android.app.Activity;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.R;
import com.huawei.camera2.utils.LocalizeUtil;
import com.huawei.cardreader.ui.CardSwitcher;
import com.huawei.cardreader.util.CardUtil;

public class CardMultipleReviewState extends CardUIState {
    /**
     * Pending capture, cleared by next so showThumb can tell a new picture from a retaken one.
     */
    byte[] mData;
    private OnClickListener mDoneListener = new OnClickListener() {
        public void onClick(View v) {
            CardMultipleReviewState.this.done();
        }
    };
    private OnClickListener mNextListener = new OnClickListener() {
        public void onClick(View v) {
            CardMultipleReviewState.this.next();
        }
    };
    private int mNum;
    String mPath;
    private OnClickListener mRetakeListener = new OnClickListener() {
        public void onClick(View v) {
            CardMultipleReviewState.this.retake();
        }
    };
    private int mSaveCount = 0;
    private TextView mTextNum;
    private View mReviewPage;
    private ImageView mReviewView;

    public CardMultipleReviewState(ICardStateChanger changer) {
        super(changer);
        init();
    }

    /**
     * Runs once at construction: wires the three buttons, sets the switcher to "multiple" and
     * hides the gallery picker and old thumbnail border (8 is View.GONE).
     */
    private void init() {
        this.mReviewPage = this.mActivity.findViewById(R.id.review_page_multiple);
        this.mReviewView = (ImageView) this.mActivity.findViewById(R.id.review_image);
        ((ImageView) this.mActivity.findViewById(R.id.btn_next)).setOnClickListener(this.mNextListener);
        ((ImageView) this.mActivity.findViewById(R.id.btn_retake)).setOnClickListener(this.mRetakeListener);
        ((ImageView) this.mActivity.findViewById(R.id.btn_done)).setOnClickListener(this.mDoneListener);
        this.mTextNum = (TextView) this.mActivity.findViewById(R.id.select_num);
        ((CardSwitcher) this.mActivity.findViewById(R.id.card_switcher)).enableMode("multiple");
        this.mActivity.findViewById(R.id.card_camera_pick_gallery).setVisibility(8);
        this.mActivity.findViewById(R.id.thumbnail_border_old).setVisibility(8);
    }

    protected void done() {
        // The pending picture is saved only while the review page is visible (0 is View.VISIBLE);
        // after retake the page is hidden, so nothing is saved.
        if (this.mReviewPage.getVisibility() == 0 && CardUtil.saveData(this.mPath, this.mData)) {
            this.mSaveCount++;
        }
        Log.i("CardMultipleReviewState", "end with mNum : " + this.mNum + ", saved : " + this.mSaveCount);
        CardUtil.setActivityResult(this.mActivity, this.mNum > 0 ? -1 : 0, "multiple");
    }

    protected void next() {
        if (CardUtil.saveData(this.mPath, this.mData)) {
            this.mSaveCount++;
        }
        this.mPath = null;
        this.mData = null;
        // 4 is View.INVISIBLE.
        this.mReviewPage.setVisibility(4);
    }

    public boolean onBackPressed() {
        // Finishes once something is saved or the page is showing; otherwise back only reshows the
        // review page. Back is always consumed.
        if (this.mSaveCount != 0 || this.mReviewPage.getVisibility() == 0) {
            done();
        } else {
            this.mReviewPage.setVisibility(0);
        }
        return true;
    }

    public void onPause() {
    }

    public void onResume() {
        this.mTextNum.setText(LocalizeUtil.getLocalizeNumber(this.mNum));
        this.mReviewPage.setVisibility(0);
    }

    protected void retake() {
        this.mReviewPage.setVisibility(4);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings("EI_EXPOSE_REP2")
    public void showThumb(Activity activity, String path, byte[] data, Size size) {
        // The count rises only when no picture is pending; retake keeps mData, so a retaken shot
        // replaces the old one. Example: show (1), next, show (2), retake, show leaves 2.
        if (this.mData == null) {
            this.mNum++;
        }
        this.mPath = path;
        this.mData = data;
        this.mReviewView.setImageBitmap(CardUtil.create3rdThumbnail(this.mActivity, data, size));
        this.mTextNum.setText(LocalizeUtil.getLocalizeNumber(this.mNum));
        this.mReviewPage.setVisibility(0);
    }
}
