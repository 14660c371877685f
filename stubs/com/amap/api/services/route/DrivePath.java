/*
 * Stand-in for the map search SDK's driving route path (com.amap.api.services.route.DrivePath): the served
 * com.amap.api:search jars also hold the repo's own com.amap classes, so they would stand twice; this Parcelable
 * replaces the type the repo's files use.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class DrivePath extends Path implements Parcelable {
    public static final Creator<DrivePath> CREATOR = new Creator<DrivePath>() {
        @Override
        public DrivePath createFromParcel(Parcel parcel) {
            return new DrivePath(parcel);
        }

        @Override
        public DrivePath[] newArray(int size) {
            return new DrivePath[size];
        }
    };

    public DrivePath() {
    }

    protected DrivePath(Parcel parcel) {
        // Reads only Path's part; the SDK's DrivePath also parcels strategy, tolls and steps.
        super(parcel);
    }
}
