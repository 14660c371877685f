/*
 * Result type passed to OnBusLineSearchListener; it currently declares no members.
 */
package com.amap.api.services.busline;

public final class BusLineResult
{
}
