/*
 * Callback taking a bus line search result and an int code.
 */
package com.amap.api.services.busline;

public abstract interface BusLineSearch$OnBusLineSearchListener
{
  public abstract void onBusLineSearched(BusLineResult paramBusLineResult, int paramInt);
}
