/*
 * Starts the web call once ICE server data has arrived, and then stops the loader that delivered
 * it.
 */
package com.welvivia.aroundme;

import com.google.firebase.database.DataSnapshot;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.call.CallManager;
import com.welvivia.aroundme.turn.IceServerLoader;

class WebCallReadyCallback implements WebCallActivity.SnapshotCallback{
    final CallIntentCallback intentCallback;
    final UserWholeData user;
    final IceServerLoader loader;

    public WebCallReadyCallback(CallIntentCallback intentCallback, UserWholeData user, IceServerLoader loader) {
        this.intentCallback = intentCallback;
        this.user = user;
        this.loader = loader;
    }

    @Override
    public void onSnapshot(DataSnapshot dataSnapshot) {
        // The snapshot is stored in the shared CallManager field before the call starts, so call
        // setup can read the server list.
        CallManager.iceServerData = dataSnapshot;
        this.intentCallback.statusListener.thread.startWebCall(this.intentCallback.intent, user);

        // Listening stops after the first snapshot, so later server updates do not start the call
        // again.
        loader.stopListening();
    }
}
