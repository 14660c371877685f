/*
 * Stand-in for the map search SDK's route search result, the base of the repo's BusRouteResult and
 * DriveRouteResult (com.amap.api.services.route.RouteResult): the served com.amap.api:search jars also hold the
 * repo's own com.amap classes, so they would stand twice; this Parcelable replaces the type the repo's files use.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteResult implements Parcelable {
    public static final Creator<RouteResult> CREATOR = new Creator<RouteResult>() {
        @Override
        public RouteResult createFromParcel(Parcel parcel) {
            return new RouteResult(parcel);
        }

        @Override
        public RouteResult[] newArray(int size) {
            return new RouteResult[size];
        }
    };

    public RouteResult() {
    }

    protected RouteResult(Parcel parcel) {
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
