/*
 * Describes one leg of a bus path: an optional walking part, the bus lines that can serve it, and
 * entrance and exit doorways, all parcelled in the fixed order walkItem, busLines, entrance, exit.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class BusStep implements Parcelable {
    public static final Creator<BusStep> CREATOR = new BusStepCreator();
    /**
     * Begins as an empty list; after unmarshalling it is whatever createTypedArrayList built from
     * the Parcel.
     */
    private List<RouteBusLineItem> busLines = new ArrayList();
    private Doorway entrance;
    private Doorway exit;
    private RouteBusWalkItem walkItem;

    static class BusStepCreator implements Creator<BusStep> {
        BusStepCreator() {
        }

        public BusStep createBusStep(Parcel parcel) {
            return new BusStep(parcel);
        }

        public BusStep[] newBusStepArray(int i) {
            return null;
        }

        @Override
        public BusStep createFromParcel(Parcel parcel) {
            return createBusStep(parcel);
        }

        @Override
        public BusStep[] newArray(int i) {
            return newBusStepArray(i);
        }
    }

    public BusStep() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each read must mirror writeToParcel field for field; swapping two lines would hand one
     * doorway's data to the other or read the list from the wrong position.
     */
    public BusStep(Parcel parcel) {
        this.walkItem = (RouteBusWalkItem) parcel.readParcelable(RouteBusWalkItem.class.getClassLoader());
        this.busLines = parcel.createTypedArrayList(RouteBusLineItem.CREATOR);
        this.entrance = (Doorway) parcel.readParcelable(Doorway.class.getClassLoader());
        this.exit = (Doorway) parcel.readParcelable(Doorway.class.getClassLoader());
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.walkItem, i);
        parcel.writeTypedList(this.busLines);
        parcel.writeParcelable(this.entrance, i);
        parcel.writeParcelable(this.exit, i);
    }
}
