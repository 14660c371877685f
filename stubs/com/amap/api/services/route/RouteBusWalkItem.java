/*
 * Stand-in for the map search SDK's walking part of a bus route step
 * (com.amap.api.services.route.RouteBusWalkItem): the served com.amap.api:search jars also hold the repo's own
 * com.amap classes, so they would stand twice; this Parcelable replaces the type the repo's files use.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteBusWalkItem extends Path implements Parcelable {
    public static final Creator<RouteBusWalkItem> CREATOR = new Creator<RouteBusWalkItem>() {
        @Override
        public RouteBusWalkItem createFromParcel(Parcel parcel) {
            return new RouteBusWalkItem(parcel);
        }

        @Override
        public RouteBusWalkItem[] newArray(int size) {
            return new RouteBusWalkItem[size];
        }
    };

    public RouteBusWalkItem() {
    }

    protected RouteBusWalkItem(Parcel parcel) {
        super(parcel);
    }
}
