package com.welvivia.aroundme.profile;

import android.app.Application;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.api.ServerRequests;

import org.robolectric.RuntimeEnvironment;

/** A signed-in user known to the server and stored locally, and one-off database reads. */
final class ProfileTestSupport {
    private ProfileTestSupport() {
    }

    /** Starts the REST replacement, signs the user in and registers the name there and locally, as SetProfile does. */
    static String signedInUser(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        String me = AppTestSupport.signIn("+15550000001");
        boolean[] done = {false};
        ServerRequests.updateUser(app, ServerRequests.buildParams("user_name", name), new ObjectListener() {
            @Override
            public void onObjectAdded(Object o) {
                done[0] = true;
            }

            @Override
            public void onObjectRemoved(Object o) {
            }
        });
        AppTestSupport.idleUntil(() -> done[0], 5000);
        UserWholeData self = new UserWholeData();
        self.user_id = me;
        self.user_name = name;
        self.type = 1;
        TabbedActivity.saveUserData(app, self, null, true, true);
        return me;
    }

    static Object read(String path) {
        Object[] out = {null};
        boolean[] done = {false};
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
                done[0] = true;
            }
        });
        AppTestSupport.idleUntil(() -> done[0], 5000);
        return out[0];
    }
}
