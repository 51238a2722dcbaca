/*
 * Completion callback for a row's add action: once a string is selected it sets that row's status
 * to 1, redraws the row, and passes the location it was given to the adapter's listener.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;

class ActivateCallback implements ExtendedStringListener {
    final LocationActionHandler handler;
    final LocationData data;
    ActivateCallback(LocationActionHandler handler, LocationData location) {
        this.handler = handler;
        data= location;
    }
    @Override
    public void onStringSelected(String result) {
        // The row is found by the position the handler captured at bind time; status 1 makes the
        // next bind show the enable switch checked.
        handler.adapter.locations.get(handler.position).status = 1;
        handler.adapter.notifyItemChanged(handler.position);
        if (handler.adapter.listener != null) handler.adapter.listener.onItemActivated(data);
    }

    @Override
    public void onStringChanged(String result) {

    }
}
