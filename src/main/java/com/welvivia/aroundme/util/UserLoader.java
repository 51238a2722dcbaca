/*
 * Loads a list of users: saved copies come first from local storage through onUsersLoaded, then
 * the ids still needed are requested one by one and reported through onUserLoaded until none
 * remain, when onLoadComplete fires. The caller's id list is edited in place as ids are served.
 */
package com.welvivia.aroundme.util;

import android.content.Context;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.data.TrendingRepository;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class UserLoader {

    /**
     * Saved users from the latest loadUsers call; cleared at its start and passed to
     * onUsersLoaded.
     */
    final ArrayList<UserWholeData> users = new ArrayList<>();

    UserLoadListener listener;
    Context context;

    public UserLoader(Context context, UserLoadListener listener){

        this.listener = listener;
        this.context = context;
    }

    public void requestUsers(Set<String> ids,
                             UserWholeListener readyListener){

        for (String id : ids){
            MainServiceThread.loadUserWithDefaults(context, id, null,
                    null, readyListener);
        }
    }

    /**
     * Loads users from local if present and gets updated version
     */
    public void loadUsers(ArrayList<String> ids, long lastIoProfFetch){

        users.clear();
        String[] idsToLoad =
                ids.toArray(new String[]{});

        // A fetch older than one hour asks for fresh data: with lastIoProfFetch at 08:30 and now
        // 10:00 this is true; at 09:30 it is false.
        boolean requestFresh = lastIoProfFetch< System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);

        ArrayList<UserWholeData> usersSaved = UserDataManager.getUsersByIds(context, idsToLoad);
        // With no saved data, onUsersLoaded is not called and every id is requested.
        if (usersSaved!=null){
            users.addAll(usersSaved);
            if (listener!=null)
                listener.onUsersLoaded(users, false);

            //No requests here if IO profile is recent
            if (!requestFresh) {
                for (UserWholeData data : usersSaved) {
                    String id = data.user_id;
                    if (id != null) {
                        // remove drops one copy of the id, so an id listed twice stays in the list
                        // and is still requested.
                        ids.remove(id);
                    }
                }
            }else if (NetworkUtils.isNetworkAvailable(context)){
                // When fresh data is due and the network is up, the fetch time is recorded and
                // every id stays in the list to be requested again.
                TrendingRepository repository = new TrendingRepository(context);
                repository.recordHardFetchTime();
            }
        }

        //All loaded
        if (ids.size()<=0){
            if (listener!=null)
                listener.onLoadComplete();
            return;
        }

        // The set drops duplicates so each id is requested once.
        HashSet<String> ids1 = new HashSet<>(ids);
        requestUsers(ids1, new UserWholeListener() {
            @Override
            public void onUserLoaded(UserWholeData userWholeData) {
                UserUtils.updateUser(this, userWholeData);
            }

            @Override
            public void onUserUpdated(UserWholeData userWholeData) {
                // Ignores updates for ids that are no longer pending. Completion fires when the
                // last id is removed, and every copy of an id listed twice is removed at once.
                if (!ids.contains(userWholeData.user_id))
                    return;
                if (listener!=null)
                    listener.onUserLoaded(userWholeData, false);

                ids.removeAll(Collections.singleton(userWholeData.user_id));
                if (ids.size()<=0) {
                    if (listener!=null)
                        listener.onLoadComplete();
                }
            }
        });
    }

    /**
     * onUsersLoaded gets the saved batch and onUserLoaded each fetched user, both with end false;
     * onLoadComplete follows once no ids remain.
     */
    public interface UserLoadListener {
        void onUsersLoaded(ArrayList<UserWholeData> users, boolean end);
        void onUserLoaded(UserWholeData user, boolean end);
        void onLoadComplete();
    }
}
