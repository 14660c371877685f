/*
 * Shows the current longitude, cut to whole degrees, as the layout's text. Each refreshNumValue
 * call stops any earlier poller and starts a new one that registers for address reports and polls
 * once a second. The callback only stores the latest address, and the polling run reads it, sets
 * text and redraws only when the whole-degree value changes. Pausing stops rescheduling and resets
 * the cached longitude so the next reading redraws.
 */
package com.huawei.watermark.manager.parse;

import android.location.Address;

import com.huawei.watermark.manager.parse.util.WMLocationService;
import com.huawei.watermark.wmutil.WMCollectionUtil;

import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class WMLongiImage extends WMTextShowWithImageBaseLayout{
    DecoratorLocationRunnable mDecoratorLocationRunnable;
    public WMLongiImage(XmlPullParser attrs) {
        super(attrs);
    }

    @Override
    public void pause() {
        super.pause();
        if(mDecoratorLocationRunnable !=null) {
            mDecoratorLocationRunnable.pause();
        }
    }

    @Override
    public void refreshNumValue() {
        if(mDecoratorLocationRunnable !=null) {
            mDecoratorLocationRunnable.pause();
        }
        mDecoratorLocationRunnable = new DecoratorLocationRunnable();
        // The first run happens at once on the caller's thread, and later runs are posted to
        // mBaseview.
        mDecoratorLocationRunnable.run();
    }

    private class DecoratorLocationRunnable implements Runnable {
        private  boolean mCancel;
        private Address mCurrentAddress = null;
        public void pause(){
            mCancel = true;
            // out of the valid longitude range, so the next reading always refreshes the content
            mLongitude = 181;
        }
        private DecoratorLocationRunnable() {
            mLogicDelegate.addLocationUpdateCallback(mlocationUpdateCallback);
        }

        @Override
        public void run() {

            if (mCurrentAddress != null && mCurrentAddress.hasLongitude()) {
                // The cast truncates toward zero, so 116.9 gives 116 and -0.7 gives 0.
                int longitude = (int) mCurrentAddress.getLongitude();
                text = longitude+"";
                if(longitude!=mLongitude) {
                    showContent();
                    mLongitude = longitude;
                }
            }
            if(!mCancel) {
                // The runnable keeps rescheduling itself until pause sets mCancel, after which it
                // stops once its current run ends.
                mBaseview.postDelayed(this,1000);
            }
        }

        private WMLocationService.LocationUpdateCallback mlocationUpdateCallback = new WMLocationService.LocationUpdateCallback() {
            @Override
            public void onAddressReport(List<Address> addressList) {
                // An empty list leaves the previous address in place, and only the first entry is
                // used.
                if (!WMCollectionUtil.isEmptyCollection(addressList)) {
                    mCurrentAddress = addressList.get(0);
                }
            }
        };
    }
}
