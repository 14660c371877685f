/*
 * Stand-in for the map search SDK's bus route path (com.amap.api.services.route.BusPath): the served
 * com.amap.api:search jars also hold the repo's own com.amap classes, so they would stand twice; this Parcelable
 * replaces the type the repo's files use.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class BusPath extends Path implements Parcelable {
    public static final Creator<BusPath> CREATOR = new Creator<BusPath>() {
        @Override
        public BusPath createFromParcel(Parcel parcel) {
            return new BusPath(parcel);
        }

        @Override
        public BusPath[] newArray(int size) {
            return new BusPath[size];
        }
    };

    public BusPath() {
    }

    /**
     * Unlike the SDK's BusPath, this stub parcels no cost, distances or steps.
     */
    protected BusPath(Parcel parcel) {
        super(parcel);
    }
}
