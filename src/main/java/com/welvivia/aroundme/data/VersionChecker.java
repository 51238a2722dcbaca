/*
 * Runs two Firebase checks for the current user: an app-version gate and a single-active-install
 * check. checkVersion first uploads the FCM token once, gated by a preference flag. It then
 * listens to around_info and reports through VersionCallback either a warning with days left or a
 * required update, showing a dialog when the context is an activity. A passing result stores the
 * current time, so later calls that same day return immediately. checkUniqueId listens to the
 * user's stored unique_id and compares it with the local one, reporting through UniqueIdCallback
 * or a re-verify dialog.
 */
package com.welvivia.aroundme.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.RegisterActivityPRE;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.concurrent.TimeUnit;

/**
 * Gets the latest version information. App might be TERMINATED if outdated beyond capacity.
 */
public class VersionChecker {

    public VersionChecker() {
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void checkVersion(Context context, final VersionCallback callback) {

        // The check date is stored only on the passing branch below. Warnings and expiries
        // therefore repeat on every call.
        if (MessageFormatter.isToday(PrefHelper.getLong2(context, "version_check_date", 0L)))
            return;

        // One-time token upload. The flag is set only after a successful token fetch and both
        // writes have been issued, so a failed fetch is retried on the next check.
        if (!PrefHelper.getBoolean2(context, "TEMP__FCM_ERROR_CORRECTION_1618876212712", false)) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) return;

                    String firebaseUser = TabbedActivity.getFirebaseUser().getUid();

                    if (firebaseUser != null) {
                        String token = task.getResult();

                        // Save FCM Token
                        FirebaseDatabase.getInstance().getReference()
                                .child("user_profile").child(firebaseUser)
                                .child("device_token").setValue(token);
                        // Then send the token to the server
                        ServerRequests.updateUser(context,
                                ServerRequests.buildParams("device_token", token),
                                null);

                        PrefHelper.putBoolean2(context, "TEMP__FCM_ERROR_CORRECTION_1618876212712", true);
                    }
                }
            });
        }

        // A persistent listener, so every later change to around_info runs the version logic again
        // while the listener stays registered.
        FirebaseDatabase.getInstance().getReference().child("around_info").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot == null) return;

                Long feedCacheTimestamp = dataSnapshot.child("feed_persistence_interval").getValue(Long.class);
                if (feedCacheTimestamp != null)
                    FeedStore.setCacheTimestamp(context, feedCacheTimestamp);

                Integer expired_version_max = Integer.parseInt(dataSnapshot.child("expired_version_max").getValue().toString());
                Integer outdated_version_max = Integer.parseInt(dataSnapshot.child("outdated_version_max").getValue().toString());
                String update_url = dataSnapshot.child("update_url_link").getValue().toString();

                // The values are compared with the constant 40. Reaching expired_version_max
                // forces an update. Reaching only outdated_version_max warns until
                // last_version_expiry and then forces an update.
                if (40 <= expired_version_max) {
                    showExpiredDialog(update_url);
                } else if (40 <= outdated_version_max) {
                    Long last_force_update = Long.parseLong(dataSnapshot.child("last_version_expiry").getValue().toString());

                    if (last_force_update < System.currentTimeMillis()) {
                        showExpiredDialog(update_url);
                    } else {
                        String header = context.getResources().getString(R.string.version_outdated_text);
                        // Whole days left, truncated. Example: an expiry 2.5 days ahead gives days
                        // = 2 and the plural text for 2. Zero days, or an expiry falling today,
                        // uses the "today" text instead.
                        int days = (int) ((last_force_update - System.currentTimeMillis()) / TimeUnit.DAYS.toMillis(1));
                        String details = (days != 0 && !MessageFormatter.isToday(last_force_update)) ?
                                context.getResources().getQuantityString(R.plurals.version_expiration_text_details, days, days) :
                                context.getResources().getString(R.string.version_expiration_text_details_today);
                        callback.onVersionWarning(update_url, header, details);
                    }
                } else {
                    // All fine, suppress spam for some time
                    PrefHelper.putLong2(context, "version_check_date", System.currentTimeMillis());
                }
            }

            // The blocking dialog is shown only for an AppCompatActivity: one choice finishes the
            // activity and the other opens the URL in a browser. onUpdateRequired is called in
            // either case.
            void showExpiredDialog(String url) {
                if (context instanceof AppCompatActivity) {
                    final AppCompatActivity activity = (AppCompatActivity) context;
                    FeedDialogs.showInfoDialog(activity,
                            1,
                            context.getString(R.string.version_expiration_text_details_expired),
                            context.getString(R.string.version_expiration_text_expired_mini), null,
                            new ExtendedStringListener() {
                                @Override
                                public void onStringChanged(String name) {
                                    activity.finish();
                                }

                                @Override
                                public void onStringSelected(String name) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    activity.startActivity(browserIntent);
                                }
                            });
                }
                callback.onUpdateRequired(url);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Checks the user's unique id.
     */
    public void checkUniqueId(final Context c, final UniqueIdCallback callback) {
        // A persistent listener on the user's unique_id, so a value written later from another
        // install triggers the mismatch branch while this listener is registered.
        FirebaseDatabase.getInstance().getReference().child("user_profile").child(TabbedActivity.getFirebaseUser().getUid()).child("unique_id")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            // A matching value means this install owns the account. A null or
                            // different value shows the re-verify dialog for an activity, and that
                            // path does not call the callback. Otherwise onOtherInstance is
                            // called.
                            if (dataSnapshot.getValue() != null &&
                                    dataSnapshot.getValue().toString().equals(UserDataManager.getUniqueId(c))) {
                                callback.onSameInstance();
                            } else {
                                if (c instanceof AppCompatActivity) {
                                    final AppCompatActivity activity = (AppCompatActivity) c;
                                    showInstanceRunningDialog(activity, callback);
                                } else {
                                    callback.onOtherInstance();
                                }
                            }
                        } else {
                            callback.onNoUniqueId();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Finishing closes the activity. Choosing re-verify finishes it and then starts
     * RegisterActivityPRE.
     */
    void showInstanceRunningDialog(AppCompatActivity a, UniqueIdCallback callback) {
        final AppCompatActivity activity = a;
        FeedDialogs.showInfoDialog(a, 2, a.getString(R.string.other_around_instance_running_description), a.getString(R.string.please_reverify), null, new ExtendedStringListener() {
            @Override
            public void onStringChanged(String name) {
                activity.finish();
            }

            @Override
            public void onStringSelected(String name) {
                Intent intent;
                intent = new Intent(activity, RegisterActivityPRE.class);
                activity.finish();
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Outcomes of checkVersion: a warning with formatted header and days-left text, or a forced
     * update with the update URL.
     */
    public interface VersionCallback {
        void onVersionWarning(String updateLink, String header, String details);

        void onUpdateRequired(String updateLink);
    }

    /**
     * Outcomes of checkUniqueId: the stored ID matches, another install holds it, or none is
     * stored.
     */
    public interface UniqueIdCallback {
        void onSameInstance();

        void onOtherInstance();

        void onNoUniqueId();
    }
}
