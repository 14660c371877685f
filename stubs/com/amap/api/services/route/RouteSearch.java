/*
 * Stand-in for the map search SDK's route search (com.amap.api.services.route.RouteSearch): the served
 * com.amap.api:search jars also hold the repo's own com.amap classes, so they would stand twice; this holds only the
 * Parcelable queries the repo's route results carry.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteSearch {
    public static class BusRouteQuery implements Parcelable {
        public static final Creator<BusRouteQuery> CREATOR = new Creator<BusRouteQuery>() {
            @Override
            public BusRouteQuery createFromParcel(Parcel parcel) {
                return new BusRouteQuery(parcel);
            }

            @Override
            public BusRouteQuery[] newArray(int size) {
                return new BusRouteQuery[size];
            }
        };

        public BusRouteQuery() {
        }

        protected BusRouteQuery(Parcel parcel) {
            // No fields are carried.
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The SDK's BusRouteQuery parcels its from-and-to points, mode and city; none of them
         * survive here.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // No fields are carried.
        }
    }

    public static class DriveRouteQuery implements Parcelable {
        public static final Creator<DriveRouteQuery> CREATOR = new Creator<DriveRouteQuery>() {
            @Override
            public DriveRouteQuery createFromParcel(Parcel parcel) {
                return new DriveRouteQuery(parcel);
            }

            @Override
            public DriveRouteQuery[] newArray(int size) {
                return new DriveRouteQuery[size];
            }
        };

        public DriveRouteQuery() {
        }

        protected DriveRouteQuery(Parcel parcel) {
            // No fields are carried.
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The SDK's DriveRouteQuery parcels its from-and-to points and mode; none of them survive
         * here.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // No fields are carried.
        }
    }
}
