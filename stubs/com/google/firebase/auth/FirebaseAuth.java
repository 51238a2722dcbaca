// Stand-in for Firebase Auth (a sign-in service): signs in a phone number with no server; the user is kept in the app's SharedPreferences.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_auth", 0);
    }

    /** The signed-in user, or null when nobody is. */
    public FirebaseUser getCurrentUser() {
        SharedPreferences p = prefs();
        String uid = p.getString("uid", null);
        return uid == null ? null : new FirebaseUser(uid, p.getString("phone", null));
    }

    public String getUid() {
        FirebaseUser user = getCurrentUser();
        return user == null ? null : user.getUid();
    }

    /** Signs the phone number in; the same number always gets the same uid. */
    public FirebaseUser signInWithPhoneNumber(String phoneNumber) {
        String uid;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(phoneNumber.getBytes(StandardCharsets.UTF_8));
            uid = android.util.Base64.encodeToString(d, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        prefs().edit().putString("uid", uid).putString("phone", phoneNumber).apply();
        return new FirebaseUser(uid, phoneNumber);
    }

    public void signOut() {
        prefs().edit().clear().apply();
    }
}
