package com.welvivia.aroundme.profile;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.AppTestSupport;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.api.ServerRequests;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import org.robolectric.RuntimeEnvironment;

/** A signed-in user known to the server and stored locally, and one-off database reads. */
final class ProfileTestSupport {
    private ProfileTestSupport() {
    }

    /** Starts the REST replacement, signs the user in and registers the name there and locally, as SetProfile does. */
    static String signedInUser(String name) throws Exception {
        serverUrl = AppTestSupport.startRestServer();
        AppTestSupport.seedAroundInfo();
        // What the manifest's androidx.startup provider does on a device.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication()).initializeComponent(WorkManagerInitializer.class);
        String me = registered("+15550000001", name);
        UserWholeData self = new UserWholeData();
        self.user_id = me;
        self.user_name = name;
        self.type = 1;
        TabbedActivity.saveUserData(RuntimeEnvironment.getApplication(), self, null, true, true);
        return me;
    }

    static String serverUrl;

    /** Another user as the server holds it, its number shown to everyone. */
    static void otherUser(String uid, String name) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(serverUrl + "user/users/" + uid).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("userId", uid);
        http.setDoOutput(true);
        http.getOutputStream().write(("{\"user_name\":\"" + name + "\",\"user_privacy\":{\"priv_number\":0}}").getBytes(StandardCharsets.UTF_8));
        if (http.getResponseCode() != 200) throw new IllegalStateException("server refused " + uid);
    }

    /** Signs the number in and sends its name to the server. */
    static String registered(String phone, String name) {
        String uid = AppTestSupport.signIn(phone);
        boolean[] done = {false};
        ServerRequests.updateUser(RuntimeEnvironment.getApplication(), ServerRequests.buildParams("user_name", name), new ObjectListener() {
            @Override
            public void onObjectAdded(Object o) {
                done[0] = true;
            }

            @Override
            public void onObjectRemoved(Object o) {
            }
        });
        AppTestSupport.idleUntil(() -> done[0], 5000);
        return uid;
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
