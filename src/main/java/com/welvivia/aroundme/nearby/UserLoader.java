/*
 * Loads user records for a list of ids. Users already in the cache are delivered at once as one
 * list, and the rest are fetched one by one, each update forwarded to the UserLoadListener as it
 * arrives. refresh() is the entry point, and the users list it publishes is shared with the
 * listener.
 */
package com.welvivia.aroundme.nearby;

import android.content.Context;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.UserUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UserLoader {
    /**
     * The same list object is passed to onUsersLoaded and is cleared at the start of each refresh.
     */
    final ArrayList<UserWholeData> users = new ArrayList<>();
    UserLoadListener listener;
    Context context;

    /**
     * Starts one followUser subscription per id. Updates go to callback, while loaded events go
     * through UserUtils.updateUser.
     */
    void fetchUsers(Set<String> users, UserWholeListener callback) {
        for (String user_id : users) {
            UserDataManager.followUser(context, user_id, null, null, new UserWholeListener() {
                @Override
                public void onUserUpdated(UserWholeData ud) {
                    callback.onUserUpdated(ud);
                }

                @Override
                public void onUserLoaded(UserWholeData ud) {
                    UserUtils.updateUser(this, ud);
                }
            });
        }
    }

    /**
     * Only ids missing from the cache are fetched. remove drops one occurrence per cached user, so
     * ids [a, b, b] with only b cached leave [a, b], and both a and b are fetched; the HashSet
     * limits each id to one fetch.
     */
    public void refresh(ArrayList<String> new_users_to_load, boolean random) {
        // ids found in the cache are removed from the caller's list
        ArrayList<String> user_ids = new_users_to_load;
        users.clear();
        String[] user_arr = new String[user_ids.size()];
        user_ids.toArray(user_arr);
        // A null result skips the cached step, so every id is fetched.
        ArrayList<UserWholeData> cached_users = UserDataManager.getUsersByIds(context, user_arr);

        if (cached_users != null) {
            if (random) {
                Collections.shuffle(cached_users);
            }
            users.addAll(cached_users);
            if (listener != null) {
                listener.onUsersLoaded(users, false);
            }

            for (UserWholeData userWholeData : cached_users) {
                String userId = userWholeData.user_id;
                if (userId != null) {
                    user_ids.remove(userId);
                }
            }
        }

        fetchUsers(new HashSet<>(user_ids), new UserWholeListener() {
            @Override
            public void onUserUpdated(UserWholeData ud) {
                // An update is forwarded only while its id is still in the list, so ids taken out
                // of that shared list later stop being forwarded.
                if (ud != null && user_ids.contains(ud.user_id) && listener != null) {
                    listener.onUserLoaded(ud, false);
                }
            }

            @Override
            public void onUserLoaded(UserWholeData ud) {
                UserUtils.updateUser(this, ud);
            }
        });
    }

    public UserLoader(Context c, UserLoadListener ls) {
        listener = ls;
        context = c;
    }

    /**
     * update is always false from this class.
     */
    public interface UserLoadListener {
        void onUsersLoaded(ArrayList<UserWholeData> users, boolean update);

        void onUserLoaded(UserWholeData user, boolean update);
    }
}
