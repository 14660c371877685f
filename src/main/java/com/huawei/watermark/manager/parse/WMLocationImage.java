/*
 * Keeps one watermark line showing the device's place. The first refreshNumValue() registers a
 * callback with the shared WMLocationService. Each address report then turns the first address
 * into text through getAddressText(), and the line is drawn again only when that text changes.
 */
package com.huawei.watermark.manager.parse;

import android.location.Address;

import com.huawei.watermark.manager.parse.util.WMLocationService;
import com.huawei.watermark.wmutil.WMCollectionUtil;

import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Shows where the photo is taken: the first address line the location service reports, or the
 * coordinates when no address is known. The "text" attribute is shown until the first report.
 */
public class WMLocationImage extends WMTextShowWithImageBaseLayout {
    /**
     * Set on the first refreshNumValue() so the callback is registered once; later refreshes only
     * redraw.
     */
    private boolean mIsCallbackAdded;

    private final WMLocationService.LocationUpdateCallback mLocationUpdateCallback =
            new WMLocationService.LocationUpdateCallback() {
                @Override
                public void onAddressReport(List<Address> addressList) {
                    if (WMCollectionUtil.isEmptyCollection(addressList)) {
                        return;
                    }
                    String addressText = getAddressText(addressList.get(0));
                    // text may still be null or the placeholder; addressText is never null, so
                    // equals is called on it.
                    if (!addressText.equals(text)) {
                        text = addressText;
                        showContent();
                    }
                }
            };

    public WMLocationImage(XmlPullParser attrs) {
        super(attrs);
    }

    @Override
    public void refreshNumValue() {
        if (!mIsCallbackAdded) {
            mIsCallbackAdded = true;
            mLogicDelegate.addLocationUpdateCallback(mLocationUpdateCallback);
        }
        showContent();
    }

    private static String getAddressText(Address address) {
        if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
            return address.getAddressLine(0);
        }
        if (address.getLocality() != null) {
            return address.getLocality();
        }
        // Reached when there is no address line and no locality, as with the coordinate-only
        // address the service builds: 48.85661, 2.35222 becomes "48.8566, 2.3522", and Locale.ROOT
        // keeps the dot as decimal sign.
        return String.format(Locale.ROOT, "%.4f, %.4f", address.getLatitude(), address.getLongitude());
    }
}
