/*
 * Holds one bus line's details and moves them across Android Parcels: name, route coordinates,
 * bounds, end stations, service times, company, fares and stops. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order, because a Parcel carries no field
 * names. ParcelCreator is the hook Android uses to reach that constructor. Equality and hashing
 * look only at the line id, so two items with the same id but different stops count as equal.
 */
package com.amap.api.services.busline;

import android.os.Parcel;
import android.os.Parcelable;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.d;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BusLineItem
  implements Parcelable
{
  /**
   * Android finds this creator through the static CREATOR field when unparcelling, so the field
   * must stay public, static and final.
   */
  public static final Parcelable.Creator<BusLineItem> CREATOR = new ParcelCreator();
  private String busLineName;
  private float distance;
  private String busLineType;
  private String cityCode;
  /**
   * These lists start empty, but the Parcel constructor replaces them with the lists read from the
   * parcel.
   */
  private List<LatLonPoint> coordinates = new ArrayList();
  private List<LatLonPoint> bounds = new ArrayList();
  private String busLineId;
  private String originatingStation;
  private String terminalStation;
  private Date firstBusTime;
  private Date lastBusTime;
  private String busCompany;
  private float basicPrice;
  private float totalPrice;
  private List<BusStationItem> busStations = new ArrayList();

  public BusLineItem()
  {
  }

  /**
   * Reads values in writeToParcel's order, which starts with distance and then the name, unlike
   * the field declarations; a mismatch on either side misreads every later value.
   */
  public BusLineItem(Parcel paramParcel)
  {
    this.distance = paramParcel.readFloat();
    this.busLineName = paramParcel.readString();
    this.busLineType = paramParcel.readString();
    this.cityCode = paramParcel.readString();
    this.coordinates = paramParcel.readArrayList(LatLonPoint.class.getClassLoader());
    this.bounds = paramParcel.readArrayList(LatLonPoint.class.getClassLoader());
    this.busLineId = paramParcel.readString();
    this.originatingStation = paramParcel.readString();
    this.terminalStation = paramParcel.readString();
    // Both service times travel as strings and are turned back into Date values here.
    this.firstBusTime = d.e(paramParcel.readString());
    this.lastBusTime = d.e(paramParcel.readString());
    this.busCompany = paramParcel.readString();
    this.basicPrice = paramParcel.readFloat();
    this.totalPrice = paramParcel.readFloat();
    this.busStations = paramParcel.readArrayList(BusStationItem.class.getClassLoader());
  }

  public int describeContents()
  {
    return 0;
  }

  public boolean equals(Object paramObject)
  {
    if (this == paramObject)
      return true;
    if (paramObject == null)
      return false;
    if (getClass() != paramObject.getClass())
      return false;
    BusLineItem localBusLineItem = (BusLineItem)paramObject;
    // Only busLineId decides equality, and two items whose ids are both null are equal.
    if (this.busLineId != null)
      return this.busLineId.equals(localBusLineItem.busLineId);
    return localBusLineItem.busLineId == null;
  }

  public String getBusLineName()
  {
    return this.busLineName;
  }

  public int hashCode()
  {
    int i1;
    // Hashes busLineId alone to stay consistent with equals; for example, a null id gives 0 + 31 =
    // 31.
    if (this.busLineId != null)
      i1 = this.busLineId.hashCode();
    else
      i1 = 0;
    return i1 + 31;
  }

  public String toString()
  {
    // Gives the line name followed by the first and last bus times, joined by a dash.
    return this.busLineName + " " + d.a(this.firstBusTime) + "-" + d.a(this.lastBusTime);
  }

  public void writeToParcel(Parcel paramParcel, int paramInt)
  {
    paramParcel.writeFloat(this.distance);
    paramParcel.writeString(this.busLineName);
    paramParcel.writeString(this.busLineType);
    paramParcel.writeString(this.cityCode);
    paramParcel.writeList(this.coordinates);
    paramParcel.writeList(this.bounds);
    paramParcel.writeString(this.busLineId);
    paramParcel.writeString(this.originatingStation);
    paramParcel.writeString(this.terminalStation);
    // Dates are written as strings, which the constructor converts back.
    paramParcel.writeString(d.a(this.firstBusTime));
    paramParcel.writeString(d.a(this.lastBusTime));
    paramParcel.writeString(this.busCompany);
    paramParcel.writeFloat(this.basicPrice);
    paramParcel.writeFloat(this.totalPrice);
    paramParcel.writeList(this.busStations);
  }

  static class ParcelCreator
    implements Parcelable.Creator<BusLineItem>
  {
    public BusLineItem create(Parcel paramParcel)
    {
      return new BusLineItem(paramParcel);
    }

    public BusLineItem[] createArray(int paramInt)
    {
      // A negative size returns null instead of throwing.
      if (paramInt < 0)
        return null;
      return new BusLineItem[paramInt];
    }

    @Override
    public BusLineItem createFromParcel(Parcel paramParcel)
    {
      // Both Creator interface methods delegate to the helpers above.
      return create(paramParcel);
    }

    @Override
    public BusLineItem[] newArray(int paramInt)
    {
      return createArray(paramInt);
    }
  }
}
