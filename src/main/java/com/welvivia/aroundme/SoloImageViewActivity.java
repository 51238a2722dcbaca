/*
 * Shows one user's avatar with their name and chat, call and profile buttons. The user comes as a
 * serialized UserWholeData under the "userData" extra. onCreate reads that extra and closes the
 * screen if it is missing. It then binds the views, routes every button click to onClick, loads
 * the avatar through UserDataManager with this activity's Glide manager, and finally calls
 * setupControls to decide which buttons show. onStart and onStop set the heartbeat online status
 * on and off while the screen is visible.
 */
package com.welvivia.aroundme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_UserProfile;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;

import java.io.Serializable;

public class SoloImageViewActivity extends Activity implements View.OnClickListener {

    UserWholeData userData;
    ImageView scribbleView;
    UserNameTextView userNameText;
    ImageView chatButton, callButton, infoButton;
    /**
     * Glide request manager tied to this activity's lifecycle. It is created first in onCreate and
     * passed to the avatar loader.
     */
    RequestManager glideManager;

    /**
     * Must run only after onCreate has assigned userData and the view fields, or it throws a
     * NullPointerException.
     */
    void setupControls(){
        userNameText.setUser(userData, userData.user_name, true);
        // Chat is shown for type 2 users or when the user's privacy setting allows it; call only for type 2
        if(userData.type==2 || UserDataManager.isFollowAllowed(userData.privs.priv_number, userData.remoteContact)){
            chatButton.setVisibility(View.VISIBLE);
            // For example, a type 2 user shows both buttons, while another type that passes the
            // privacy check shows chat only.
            callButton.setVisibility(userData.type==2 ? View.VISIBLE : View.GONE);
        } else {
            chatButton.setVisibility(View.GONE);
            callButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Sets centered gravity on the decor view's window params. The change only takes effect
        // once it is pushed back through the window manager with updateViewLayout.
        View decorView = getWindow().getDecorView();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) decorView.getLayoutParams();
        lp.gravity = Gravity.CENTER;
        getWindowManager().updateViewLayout(decorView, lp);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Finds the clicked button by comparing its ID with each button's ID in turn.
        int id = v.getId();
        if (id == chatButton.getId()) {
            // The chat-type callback is empty, so only a blocked chat closes this screen.
            UserDataManager.openChatWindow(this, userData, new UserDataManager.ChatOpenCallback() {
                @Override
                public void onChatTypeSelected(int type) {
                }
                @Override
                public void onChatBlocked() {
                    finish();
                }
            });
        } else if (id == callButton.getId()) {
            // The call screen gets only the user's ID under "userid". This viewer then finishes,
            // so it is not left behind the call.
            Intent intent = new Intent(getApplicationContext(), WebCall_UserProfile.class);
            intent.putExtra("userid", userData.user_id);
            startActivity(intent);
            finish();
        } else if (id == infoButton.getId()) {
            Profile_Activity.start(this, userData.user_id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glideManager = Glide.with(this);

        setContentView(R.layout.solo_image_activity);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Serializable data = getIntent().getSerializableExtra("userData");
        // Closing before any view is bound means setupControls and the avatar load never see a
        // null userData.
        if(data==null){
            finish();
            return;
        }
        userData = (UserWholeData) data;

        scribbleView = findViewById(R.id.scribble_view);
        userNameText = findViewById(R.id.userNameText);
        chatButton = findViewById(R.id.chatButton);
        callButton = findViewById(R.id.callButton);
        infoButton = findViewById(R.id.infoButton);
        chatButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

        UserDataManager.loadUserAvatar(glideManager, scribbleView, userData, false);
        setupControls();
    }

    @Override
    protected void onPause() {
        // A transition of (0,0) removes the exit animation when this screen is paused.
        overridePendingTransition(0,0);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the offline call in onStop, so the user counts as online only while this
        // screen is visible.
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    @Override
    public void onStop() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }
}
