/*
 * Static helpers that take an AdapterCallback with a location or position; every method body is
 * empty, so calling any of them has no effect.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;

public final class LocationCallbackStubs {
    public static void onActivated(LocationAdapter.AdapterCallback callback, LocationData data){}
    public static void onStatusChanged(LocationAdapter.AdapterCallback callback, int position){}
    public static void onClicked(LocationAdapter.AdapterCallback callback, int position){}
    public static void onRemoved(LocationAdapter.AdapterCallback callback, int position){}
}
