/*
 * Carries the outcome of a bus route search, a list of BusPath entries with a cost value and the
 * query that produced it, across an Android Parcel. The Parcel constructor reads the base
 * RouteResult part first and then cost, path list and query, the exact order writeToParcel writes
 * them, so the two methods must change together. CREATOR routes framework unmarshalling to that
 * constructor.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BusRouteResult extends RouteResult implements Parcelable {
    public static final Creator<BusRouteResult> CREATOR = new BusRouteResultCreator();
    /**
     * Starts empty so a default-built result has a list; the Parcel constructor replaces it with
     * the one read back.
     */
    private List<BusPath> busPaths = new ArrayList();
    private float cost;
    private RouteSearch.BusRouteQuery query;

    static class BusRouteResultCreator implements Creator<BusRouteResult> {
        BusRouteResultCreator() {
        }

        public BusRouteResult createRouteResult(Parcel parcel) {
            return new BusRouteResult(parcel);
        }

        public BusRouteResult[] newRouteResultArray(int i) {
            return new BusRouteResult[i];
        }

        @Override
        public BusRouteResult createFromParcel(Parcel parcel) {
            return createRouteResult(parcel);
        }

        @Override
        public BusRouteResult[] newArray(int i) {
            return newRouteResultArray(i);
        }
    }

    public BusRouteResult() {
    }

    public int describeContents() {
        return 0;
    }

    public BusRouteResult(Parcel parcel) {
        super(parcel);
        this.cost = parcel.readFloat();
        this.busPaths = parcel.createTypedArrayList(BusPath.CREATOR);
        this.query = (RouteSearch.BusRouteQuery) parcel.readParcelable(RouteSearch.BusRouteQuery.class.getClassLoader());
    }

    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeFloat(this.cost);
        parcel.writeTypedList(this.busPaths);
        parcel.writeParcelable(this.query, i);
    }
}
