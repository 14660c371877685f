/*
 * Extends a bus line with the part of it a route rides: departure and arrival stations, the
 * polyline of points, a station count, intermediate stations and a distance. The BusLineItem base
 * is parcelled first, then these fields in a fixed order that the Parcel constructor reads back.
 * equals and hashCode add only the two end stations to the base comparison, so the polyline,
 * count, via stations and distance do not affect equality.
 */
package com.amap.api.services.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.busline.BusLineItem;
import com.amap.api.services.busline.BusStationItem;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteBusLineItem extends BusLineItem implements Parcelable {
    public static final Creator<RouteBusLineItem> CREATOR = new RouteBusLineItemCreator();
    private BusStationItem arrivalStation;
    private BusStationItem departureStation;
    private float distance;
    private List<LatLonPoint> polyline = new ArrayList();
    private int stationCount;
    private List<BusStationItem> viaStations = new ArrayList();

    static class RouteBusLineItemCreator implements Creator<RouteBusLineItem> {
        RouteBusLineItemCreator() {
        }

        public RouteBusLineItem createRouteBusLineItem(Parcel parcel) {
            return new RouteBusLineItem(parcel);
        }

        public RouteBusLineItem[] newRouteBusLineItemArray(int i) {
            return null;
        }

        @Override
        public RouteBusLineItem createFromParcel(Parcel parcel) {
            return createRouteBusLineItem(parcel);
        }

        @Override
        public RouteBusLineItem[] newArray(int i) {
            return newRouteBusLineItemArray(i);
        }
    }

    public RouteBusLineItem() {
    }

    public int describeContents() {
        return 0;
    }

    /**
     * super(parcel) must consume the base fields before the departure station is read, matching
     * writeToParcel.
     */
    public RouteBusLineItem(Parcel parcel) {
        super(parcel);
        this.departureStation = (BusStationItem) parcel.readParcelable(BusStationItem.class.getClassLoader());
        this.arrivalStation = (BusStationItem) parcel.readParcelable(BusStationItem.class.getClassLoader());
        // Polyline and viaStations replace the empty lists the fields start with.
        this.polyline = parcel.createTypedArrayList(LatLonPoint.CREATOR);
        this.stationCount = parcel.readInt();
        this.viaStations = parcel.createTypedArrayList(BusStationItem.CREATOR);
        this.distance = parcel.readFloat();
    }

    public boolean equals(Object obj) {
        boolean z = false;
        if (this == obj) {
            return true;
        }
        // Base equality is checked before the class check, and then both items must share the
        // exact runtime class.
        if (super.equals(obj)) {
            if (getClass() == obj.getClass()) {
                RouteBusLineItem routeBusLineItem = (RouteBusLineItem) obj;
                if (this.arrivalStation != null) {
                    if (!this.arrivalStation.equals(routeBusLineItem.arrivalStation)) {
                        return false;
                    }
                } else if (routeBusLineItem.arrivalStation != null) {
                    return false;
                }
                // z stays false unless the departure stations are equal or both null; for example
                // two items whose departure fields are both null return true here.
                if (this.departureStation != null) {
                    z = this.departureStation.equals(routeBusLineItem.departureStation);
                } else if (routeBusLineItem.departureStation == null) {
                    z = true;
                }
                return z;
            }
        }
        return false;
    }

    /**
     * Combines the same fields equals compares, so equal items hash alike; e.g. base hash 7,
     * arrival hash 3 and a null departure give (7*31+3)*31+0 = 6820.
     */
    public int hashCode() {
        return (((super.hashCode() * 31) + (this.arrivalStation != null ? this.arrivalStation.hashCode() : 0)) * 31) + (this.departureStation != null ? this.departureStation.hashCode() : 0);
    }

    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeParcelable(this.departureStation, i);
        parcel.writeParcelable(this.arrivalStation, i);
        parcel.writeTypedList(this.polyline);
        parcel.writeInt(this.stationCount);
        parcel.writeTypedList(this.viaStations);
        parcel.writeFloat(this.distance);
    }
}
