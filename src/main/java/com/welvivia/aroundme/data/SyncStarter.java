/*
 * Starts a background contact sync when needed, comparing the current contacts against a count and
 * a timestamp kept in default shared preferences.
 */
package com.welvivia.aroundme.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.welvivia.aroundme.util.ContactSyncManager;
import com.welvivia.aroundme.util.NetworkUtils;

import java.lang.ref.WeakReference;

public class SyncStarter {

    /**
     * Syncs when forced, when the stored contact count differs from the current one, or when the
     * stored timestamp is older than the latest contact update. It requires an available network
     * even when forced. force is checked first, so the contact lookups are skipped when it is set.
     */
    public static void startSyncIfNeeded(Context context, String userId, boolean force) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if ((force || sp.getLong(PrefHelper.KEY_COUNT_ACT_SIZE, 0) != ContactSyncManager.getContactCount(context)
                || sp.getLong(PrefHelper.KEY_COUNT_ACT_LAST_TIMESTAMP, 0) < ContactSyncManager.getLastContactUpdateTimestamp(context))
                && NetworkUtils.isNetworkAvailable(context)) {
            new SyncTask(context, userId).execute();
        }
    }

    /**
     * Runs ContactSyncManager.syncContacts off the main thread, holding the context only through a
     * weak reference.
     */
    static class SyncTask extends AsyncTask<Void, Void, Void> {

        WeakReference<Context> contextRef;
        String ownerId;

        public SyncTask(Context context, String userId) {
            contextRef = new WeakReference<>(context);
            this.ownerId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            new ContactSyncManager(contextRef.get(), ownerId).syncContacts();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
