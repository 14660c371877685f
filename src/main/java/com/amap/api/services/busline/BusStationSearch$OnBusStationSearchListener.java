/*
 * Callback taking a bus station search result and an int code.
 */
package com.amap.api.services.busline;

public abstract interface BusStationSearch$OnBusStationSearchListener
{
  public abstract void onBusStationSearched(BusStationResult paramBusStationResult, int paramInt);
}
