/*
 * Completion callback for a row's remove action: once a string is selected it reports the bound
 * position to the listener, removes that entry from the shared list and redraws every row.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;

class RemoveCallback implements ExtendedStringListener {
    final LocationActionHandler handler;
    RemoveCallback(LocationActionHandler handler) {
        this.handler = handler;
    }
    @Override
    public void onStringSelected(String result) {
        if(handler.adapter.listener!=null) handler.adapter.listener.onItemRemoved(handler.position);
        // The listener is called first, while the entry is still in the list; the full refresh
        // then re-binds the remaining rows, giving each a handler with its new position.
        handler.adapter.locations.remove(handler.position);
        handler.adapter.notifyDataSetChanged();
    }

    @Override
    public void onStringChanged(String result) {

    }
}
