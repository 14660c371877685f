/*
 * Shares the device location between watermark elements. start() requests updates from each
 * enabled provider on the main looper and reports any last known location at once. Each location
 * goes through reportLocation(), which geocodes it on a new thread and posts the result to the
 * main thread. There it is kept in mLastAddressList and handed to every registered callback.
 * stop() ends the updates, while callbacks stay registered across stop() and start().
 */
package com.huawei.watermark.manager.parse.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Follows the device location through LocationManager and reports it, turned into addresses by
 * the Geocoder, to the watermark elements that show it. Reports always arrive on the main thread.
 */
public class WMLocationService {
    private static final String TAG = WMLocationService.class.getSimpleName();
    /**
     * Passed to requestLocationUpdates as the smallest time and distance between two updates.
     */
    private static final long MIN_UPDATE_TIME_MS = 5000;
    private static final float MIN_UPDATE_DISTANCE_M = 10.0f;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public interface LocationUpdateCallback {
        void onAddressReport(List<Address> addressList);
    }

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Reports go out in registration order; the contains() check keeps a callback from being
     * listed twice.
     */
    private final List<LocationUpdateCallback> mCallbacks = new ArrayList<>();
    /**
     * Null until the first report; afterwards only set on the main thread inside the posted
     * runnable.
     */
    private List<Address> mLastAddressList;
    private boolean mIsStarted;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            reportLocation(location);
        }
    };

    public WMLocationService(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A callback added after a report gets the last addresses at once.
     */
    public void addLocationUpdateCallback(LocationUpdateCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
        // Called on the caller's thread here, and the last addresses are sent even when the
        // callback was already registered.
        if (mLastAddressList != null) {
            callback.onAddressReport(mLastAddressList);
        }
    }

    /**
     * Asks the enabled GPS and network providers for updates. Without the fine location
     * permission nothing is requested and the watermarks keep their placeholder text.
     */
    public void start() {
        if (mIsStarted || mLocationManager == null) {
            return;
        }
        // Returns before mIsStarted is set, so a later start() tries again once the permission is
        // granted.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "no location permission, location watermarks stay unfilled");
            return;
        }
        mIsStarted = true;
        // getProviders(true) lists only enabled providers; GPS is asked before network, and each
        // may report its last known location, so up to two reports can follow right after start.
        List<String> enabledProviders = mLocationManager.getProviders(true);
        for (String provider : PROVIDERS) {
            if (!enabledProviders.contains(provider)) {
                continue;
            }
            mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M,
                    mLocationListener, Looper.getMainLooper());
            Location lastLocation = mLocationManager.getLastKnownLocation(provider);
            if (lastLocation != null) {
                reportLocation(lastLocation);
            }
        }
    }

    public void stop() {
        if (!mIsStarted) {
            return;
        }
        mIsStarted = false;
        // One removeUpdates call ends the updates from both providers, as they share
        // mLocationListener.
        mLocationManager.removeUpdates(mLocationListener);
    }

    /**
     * The Geocoder may go to the network, so it runs off the main thread.
     */
    private void reportLocation(final Location location) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Address> addressList = getAddressList(location);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mLastAddressList = addressList;
                        // Iterates a copy so a callback that registers another during the report
                        // does not break the loop with a ConcurrentModificationException.
                        for (LocationUpdateCallback callback : new ArrayList<>(mCallbacks)) {
                            callback.onAddressReport(addressList);
                        }
                    }
                });
            }
        }, "WMGeocoder").start();
    }

    private List<Address> getAddressList(Location location) {
        List<Address> addressList = null;
        if (Geocoder.isPresent()) {
            try {
                // At most one address is asked for; an IOException or an IllegalArgumentException
                // is logged, and the fallback below is used.
                addressList = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "geocoder failed: " + e.getMessage());
            }
        }
        if (addressList == null || addressList.isEmpty()) {
            // No address known for this place: report the bare coordinates.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(location.getLatitude());
            address.setLongitude(location.getLongitude());
            // The list handed to callbacks is therefore never null or empty.
            addressList = Collections.singletonList(address);
        }
        return addressList;
    }
}
