/*
 * Holds a route's distance as a float and its duration as a long, and parcels them in that order.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

public class Path implements Parcelable {
    public static final Creator<Path> CREATOR = new PathCreator();
    private float distance;
    private long duration;

    static class PathCreator implements Creator<Path> {
        PathCreator() {
        }

        public Path createPath(Parcel parcel) {
            return new Path(parcel);
        }

        public Path[] newPathArray(int i) {
            return null;
        }

        @Override
        public Path createFromParcel(Parcel parcel) {
            return createPath(parcel);
        }

        @Override
        public Path[] newArray(int i) {
            return newPathArray(i);
        }
    }

    public Path() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * There is no superclass state to read, so the Parcel starts directly with distance; reading
     * the long before the float would misalign both values.
     */
    public Path(Parcel parcel) {
        this.distance = parcel.readFloat();
        this.duration = parcel.readLong();
    }

    /**
     * Order must match the Parcel constructor: float first, then long.
     */
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeFloat(this.distance);
        parcel.writeLong(this.duration);
    }
}
