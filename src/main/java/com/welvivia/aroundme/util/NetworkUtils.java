/*
 * Answers two yes-or-no checks: whether the device has a connected network, and whether Google
 * Play services is usable, showing a resolution dialog or an error toast when it is not.
 */
package com.welvivia.aroundme.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.welvivia.aroundme.R;

/**
 * Internet connection and play service availability checks
 */
public class NetworkUtils {

    public static boolean isNetworkAvailable(Context c) {

        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // No active network counts as offline, as does one that is present but not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 1);
                if (errorDialog != null)
                    errorDialog.show();
            } else {
                Toast.makeText(activity, R.string.playServiceError, Toast.LENGTH_LONG).show();
            }
            // Returns false even when a resolution dialog was shown, so a later call is needed to
            // see whether the user fixed it.
            return false;
        } else
            return true;
    }
}
