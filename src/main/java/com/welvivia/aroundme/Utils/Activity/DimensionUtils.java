package com.welvivia.aroundme.Utils.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.firebase.auth.FirebaseUser;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.LocalDatabase;

/**
 * Sizes in pixels, the back gate of the screens, and small activity helpers.
 */
public final class DimensionUtils {

    /**
     * A null context uses the system display metrics.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics(context)));
    }

    /**
     * A text size in sp, as pixels.
     */
    public static int toPixelSize(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics(null)));
    }

    static DisplayMetrics metrics(Context context) {
        return context == null ? Resources.getSystem().getDisplayMetrics() : context.getResources().getDisplayMetrics();
    }

    /**
     * A screen that is the root of its task (opened from a notification or a share) leads back to
     * the home screen instead of leaving the app: it opens TabbedActivity, finishes, and returns
     * false. Otherwise back may go on.
     */
    public static boolean canGoBack(Activity activity) {
        if (!activity.isTaskRoot())
            return true;
        activity.startActivity(new Intent(activity, TabbedActivity.class));
        activity.finish();
        return false;
    }

    public static boolean isFullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Starts the screen, then hands the intent's "userid" to the listener.
     */
    public static void startActivityWithCallback(Context context, Intent intent, StringListener listener) {
        context.startActivity(intent);
        if (listener != null)
            listener.onStringSelected(intent.getStringExtra("userid"));
    }

    /**
     * Local data of another user is dropped before this user's profile is set up.
     */
    public static void setupForUser(Context context, FirebaseUser user) {
        if (user != null)
            LocalDatabase.getHelper(context).clearDataForUser(context, user.getUid());
    }
}
