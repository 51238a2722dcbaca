/*
 * Starts a call once the caller's profile is ready. When the user record loads,
 * UserUtils.updateUser is handed this object as its listener. The updated record then starts ICE
 * server loading.
 */
package com.welvivia.aroundme;

import android.content.Intent;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.turn.IceServerLoader;

class CallIntentCallback implements UserWholeListener {
    final CallStatusListener statusListener;
    final Intent intent;

    public CallIntentCallback(CallStatusListener statusListener, Intent intent) {
        this.statusListener = statusListener;
        this.intent = intent;
    }

    @Override
    public void onUserLoaded(UserWholeData user) {
        UserUtils.updateUser(this, user);

    }

    @Override
    public void onUserUpdated(UserWholeData user) {

        // The loader is handed to the ready callback so it can stop listening after the first
        // snapshot has started the call.
        IceServerLoader loader = new IceServerLoader();
        loader.startListening(new WebCallReadyCallback(this, user, loader));

    }
}
