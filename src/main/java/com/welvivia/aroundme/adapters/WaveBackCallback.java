/*
 * Result hook for a wave back started by WaveBackClickListener: one outcome reports the row to the
 * adapter's ActionListener, the other marks the notification as accepted and refreshes the row.
 */
package com.welvivia.aroundme.adapters;

import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;

class WaveBackCallback implements ObjectListener {
    final WaveBackClickListener clickListener;

    WaveBackCallback(WaveBackClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onObjectAdded(Object object) {
        if (clickListener.adapter.listener != null)
            clickListener.adapter.listener.onActionPerformed(clickListener.position);
    }

    @Override
    public void onObjectRemoved(Object object) {
        // Status 1 is set in memory and saved via markStatusAccepted, then notifyItemChanged
        // rebinds the row, so type 1 shows the waved label instead of the wave back button.
        clickListener.data.status = 1;
        NotificationAdapter.markStatusAccepted(clickListener.data);
        clickListener.adapter.notifyItemChanged(clickListener.position);
    }
}
