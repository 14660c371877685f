/*
 * Stand-in for Google Play services (com.google.android.gms.wearable.DataEventBuffer): the data item changes
 * given to WearableListenerService.onDataChanged. The stand-in network carries messages only, so it is never filled.
 */
package com.google.android.gms.wearable;

public final class DataEventBuffer {
    private DataEventBuffer() {
    }
}
