/*
 * Holds a name and a LatLonPoint position for an entrance or exit used by BusStep, parcelled as
 * the string first and the point second.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;

public class Doorway implements Parcelable {
    /**
     * Static CREATOR field that the Parcelable contract requires for rebuilding instances from a
     * Parcel.
     */
    public static final Creator<Doorway> CREATOR = new DoorwayCreator();
    private String name;
    private LatLonPoint position;

    static class DoorwayCreator implements Creator<Doorway> {
        DoorwayCreator() {
        }

        public Doorway createDoorway(Parcel parcel) {
            return new Doorway(parcel);
        }

        public Doorway[] newDoorwayArray(int i) {
            return null;
        }

        @Override
        public Doorway createFromParcel(Parcel parcel) {
            return createDoorway(parcel);
        }

        @Override
        public Doorway[] newArray(int i) {
            return newDoorwayArray(i);
        }
    }

    public Doorway() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeToParcel writes, name then position; the LatLonPoint class
     * loader is passed so readParcelable can resolve the nested type.
     */
    public Doorway(Parcel parcel) {
        this.name = parcel.readString();
        this.position = (LatLonPoint) parcel.readParcelable(LatLonPoint.class.getClassLoader());
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.name);
        parcel.writeParcelable(this.position, i);
    }
}
