/*
 * Handles the Yes action of the pending-request snackbar. It shows a cancelling dialog and sends a
 * type 14 notification to localId. CancelRequestCallback gets this object and reads activity,
 * localId and listener back from its package-visible fields.
 */
package com.welvivia.aroundme.data;

import android.app.Activity;
import android.view.View;

import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;

final class CancelRequestListener implements View.OnClickListener {
    final StringListener listener;
    final Activity activity;
    final String localId;

    CancelRequestListener(Activity activity, String localId, StringListener listener){
        this.activity = activity;
        this.localId = localId;
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        FeedDialogs.showProgress(activity, null,  R.string.cancelling_request, true);
        NotificationHelper2.sendNotification(activity, localId, 14, null, new CancelRequestCallback(CancelRequestListener.this));
    }
}
