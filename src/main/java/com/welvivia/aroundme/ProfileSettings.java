/*
 * A settings hub that shows the name, number and avatar of the user whose id arrives in the
 * "userid" extra, read from the local user store. Each section handler opens SettingsActivity with
 * a "stat" extra choosing the section: 0 notifications, 1 privacy, 2 data usage, 3 feed, 4 chat.
 * The locale saved in onCreate is applied again on each resume, and tapping the profile opens
 * Profile_Activity for the same id.
 */
package com.welvivia.aroundme;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.util.LocaleHolder;
import com.mikhaellopez.circularimageview.CircularImageView;

public class ProfileSettings extends AppCompatActivity {

    CircularImageView profileImage;
    TextView usernameView, numberView;
    String userId;
    RequestManager glideManager;
    LocaleHolder screenTracker = new LocaleHolder();

    /**
     * Static so other screens can open the privacy section with their own context.
     */
    public static void openPrivacySettings(Context context, View view) {
        Intent intent = new Intent(context, SettingsActivity.class)
                .putExtra("stat", 1);
        context.startActivity(intent);
    }

    void loadUser(String userId) {
        // The local lookup result is used without a null check, so the user must already be stored
        // locally before this screen opens.
        UserWholeData userData = UserDataManager.getUserById(getApplicationContext(), userId);
        usernameView.setText(userData.user_name);
        numberView.setText(userData.number);
        UserDataManager.loadUserAvatar(glideManager, profileImage, userData, false);
    }

    public void chatSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class)
                .putExtra("stat", 4);
        startActivity(intent);
    }

    public void dataUsageSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class)
                .putExtra("stat", 2);
        startActivity(intent);
    }

    public void feedSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class)
                .putExtra("stat", 3);
        startActivity(intent);
    }

    public void notificationSettings(View view) {
        Intent intent = new Intent(this, SettingsActivity.class)
                .putExtra("stat", 0);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glideManager = Glide.with(this);
        // The locale is saved before the layout is inflated and applied again in onResume through
        // the same holder.
        screenTracker.saveLocale(this);
        setContentView(R.layout.profile_settings_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setTitle("Settings");

        profileImage = (CircularImageView) findViewById(R.id.profileimage);
        usernameView = (TextView) findViewById(R.id.profile_username);
        numberView = (TextView) findViewById(R.id.profile_number);
        userId = getIntent().getStringExtra("userid");
        loadUser(userId);
    }

    @Override
    protected void onPause() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        OnlineStatusTracker.Heartbeat.setOnline(true);
        screenTracker.applyLocale(this);
    }

    public void onclickprofile(View view) {
        Intent intent = new Intent(getApplicationContext(), Profile_Activity.class);
        // Opens the profile for the same id this screen was started with.
        intent.putExtra("userid", userId);
        startActivity(intent);
    }

    public void privacySettings(View view) {
        openPrivacySettings(this, view);
    }

}
