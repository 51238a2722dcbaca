/*
 * Turns a row's button, switch and seek-bar events into HotspotUtils calls, each given a callback
 * that later updates the adapter. The adapter and bound position stored here are what those
 * callbacks read when they change the list.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;

class LocationActionHandler implements LocationAdapter.LocationViewHolder.LocationActionListener {
    LocationActionHandler(LocationAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    final LocationAdapter adapter;
    final int position;
    @Override
    public void onEnableChanged(LocationData location, boolean isOn) {
        HotspotUtils.setLocationStatus(adapter.context, location, isOn,new ToggleCallback(this,isOn));
    }

    @Override
    public void onRemove(LocationData location) {
        HotspotUtils.showRemoveDialog(adapter.context, location, new RemoveCallback(this));
    }

    @Override
    public void onAdd(LocationData location) {
        // The dialog gets the list entry at the bound position, while the activate callback keeps
        // the location passed in and reports that one.
        HotspotUtils.showAddDialog(adapter.context, adapter.locations.get(position), new ActivateCallback(this,location));
    }

    @Override
    public void onShare(LocationData location) {
        HotspotUtils.shareHotspot(adapter.context, adapter.locations.get(position));
    }

    /**
     * Radius changes need nothing here, because the view holder has already written the new radius
     * into the location before calling this.
     */
    @Override
    public void onRadiusChanged(LocationData location, float newRadius, boolean done) {

    }
}
