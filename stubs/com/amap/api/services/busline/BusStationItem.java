/*
 * Stand-in for the map search SDK's bus station (com.amap.api.services.busline.BusStationItem): the served
 * com.amap.api:search jars also hold the repo's own com.amap classes, so they would stand twice; this Parcelable
 * replaces the type the repo's files use.
 */
package com.amap.api.services.busline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The SDK's class holds a station's name, id and location; this stub holds and parcels none of
 * them.
 */
public class BusStationItem implements Parcelable {
    public static final Creator<BusStationItem> CREATOR = new Creator<BusStationItem>() {
        @Override
        public BusStationItem createFromParcel(Parcel parcel) {
            return new BusStationItem(parcel);
        }

        @Override
        public BusStationItem[] newArray(int size) {
            return new BusStationItem[size];
        }
    };

    public BusStationItem() {
    }

    protected BusStationItem(Parcel parcel) {
        // No fields are carried.
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // No fields are carried.
    }
}
