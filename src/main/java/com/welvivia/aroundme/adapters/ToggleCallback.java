/*
 * Completion callback for the enable switch: it keeps the requested state and, once a string is
 * selected, writes it into the bound row and reports that position.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;

class ToggleCallback implements ExtendedStringListener {
    final LocationActionHandler handler;
    final boolean enabled;
    ToggleCallback(LocationActionHandler handler, boolean enabled) {
        this.handler = handler;
        this.enabled = enabled;
    }
    @Override
    public void onStringSelected(String result) {
        // Enabled becomes status 1 and disabled 0; the row is not redrawn, because its switch
        // already shows the new state.
        handler.adapter.locations.get(handler.position).status = enabled ? 1 : 0;
        if (handler.adapter.listener != null) handler.adapter.listener.onStatusChanged(handler.position);
    }

    @Override
    public void onStringChanged(String result) {

    }
}
