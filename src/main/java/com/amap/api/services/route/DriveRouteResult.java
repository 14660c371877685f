/*
 * Carries a driving route search outcome: a list of DrivePath entries, a cost value and the
 * DriveRouteQuery that was sent. Its layout matches BusRouteResult, with the RouteResult base
 * written first and then cost, paths and query, so the Parcel constructor and writeToParcel have
 * to keep that same sequence.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DriveRouteResult extends RouteResult implements Parcelable {
    public static final Creator<DriveRouteResult> CREATOR = new DriveRouteResultCreator();
    private float cost;
    /**
     * Empty by default; replaced by the list read from the Parcel when unmarshalled.
     */
    private List<DrivePath> drivePaths = new ArrayList();
    private RouteSearch.DriveRouteQuery query;

    static class DriveRouteResultCreator implements Creator<DriveRouteResult> {
        DriveRouteResultCreator() {
        }

        public DriveRouteResult createDriveRouteResult(Parcel parcel) {
            return new DriveRouteResult(parcel);
        }

        public DriveRouteResult[] newDriveRouteResultArray(int i) {
            return new DriveRouteResult[i];
        }

        @Override
        public DriveRouteResult createFromParcel(Parcel parcel) {
            return createDriveRouteResult(parcel);
        }

        @Override
        public DriveRouteResult[] newArray(int i) {
            return newDriveRouteResultArray(i);
        }
    }

    public DriveRouteResult() {
    }

    public int describeContents() {
        return 0;
    }

    public DriveRouteResult(Parcel parcel) {
        super(parcel);
        this.cost = parcel.readFloat();
        this.drivePaths = parcel.createTypedArrayList(DrivePath.CREATOR);
        this.query = (RouteSearch.DriveRouteQuery) parcel.readParcelable(RouteSearch.DriveRouteQuery.class.getClassLoader());
    }

    public void writeToParcel(Parcel parcel, int i) {
        // Base fields go first because the Parcel constructor calls super(parcel) before it reads
        // cost.
        super.writeToParcel(parcel, i);
        parcel.writeFloat(this.cost);
        parcel.writeTypedList(this.drivePaths);
        parcel.writeParcelable(this.query, i);
    }
}
