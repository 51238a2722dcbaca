package com.welvivia.aroundme;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

/**
 * Process start: the emoji views need an installed provider before any layout with them is
 * inflated, and Firebase's messaging needs the default FirebaseApp.
 */
public class AroundApplication extends Application {

    /** The running application, for code that is handed no Context (VideoTrimmer's output uri). */
    public static AroundApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        EmojiManager.install(new GoogleEmojiProvider());
        FirebaseApp.initializeApp(this);
    }
}
