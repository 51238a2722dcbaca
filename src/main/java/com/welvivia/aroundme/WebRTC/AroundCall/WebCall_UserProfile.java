/*
 * Activity showing one contact's profile and call history, started with a user id extra. onCreate
 * loads the user record and fills the header. Unless the user type is 15 or 16, it also sets up
 * the avatar, the call list and its date decoration, the call settings view and the loader
 * arguments. Each resume registers the settings listener and reloads calls through a loader, whose
 * result replaces the list and toggles the empty view. The menu's call, incognito and
 * clear-history actions all act on the one shared user record.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OtherClasses.DataTypes.CallData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Utils.Activity.DimensionUtils;
import com.welvivia.aroundme.Views.CustomMakers.FancyToggleButton;
import com.welvivia.aroundme.Views.SettingsView.ProfileCallSettingsView;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.adapters.CallListAdapter2;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.loaders.CallHistoryLoader;

import java.util.ArrayList;

public class WebCall_UserProfile extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<CallData>>{

    ImageView profileImage;
    UserNameTextView nameView;
    ProfileCallSettingsView settingsView;
    RecyclerView callList;
    CallListAdapter2 adapter;
    FloatingActionButton callFab;
    Toolbar toolbar;
    /**
     * Set only in onCreate's setup branch; while it is null, reloadCalls returns without loading.
     */
    Bundle loaderArgs;
    LinearLayout noItemsView;
    /**
     * Shared with the adapter and changed only in place, so the adapter's reference stays valid.
     */
    ArrayList<CallData> calls = new ArrayList<>();
    UserWholeData user;
    /**
     * Static, so it holds the id of the most recently created instance.
     */
    static String currentUserId;

    RequestManager requestManager;

    private LinearLayoutManager layoutManager;


    /**
     * Stores the flipped incognito flag and flips the in-memory copy only when a row changed (1
     * becomes 0, otherwise 1). The menu is then rebuilt so the button color follows.
     */
    private void toggleIncognito(String token){
        int rowsUpdated = UserDataManager.setChatIncognito(getApplicationContext(), user.user_id, user.call_incognito != 1);
        if(rowsUpdated > 0){
            user.call_incognito = user.call_incognito == 1 ? 0 : 1;
            invalidateOptionsMenu();
        }
    }


    /**
     * One fixed loader id is used: the first call creates the loader and later calls restart it.
     * forceLoad starts loading at once in both cases.
     */
    public void reloadCalls(){
        if(loaderArgs == null) return;
        LoaderManager loaderManager = getSupportLoaderManager();
        if(loaderManager.getLoader(4655) == null){
            loaderManager.initLoader(4655, loaderArgs, this).forceLoad();
        }else {
            loaderManager.restartLoader(4655, loaderArgs, this).forceLoad();
        }
    }

    /**
     * The toggle runs at once when incognito is on; otherwise it runs from the dialog's callback.
     */
    void toggleIncognitoMode(){
        invalidateOptionsMenu();
        this.runWithChatCallback(this::toggleIncognito);
    }

    void updateEmptyView(){
        if(calls.size() == 0)
            noItemsView.setVisibility(View.VISIBLE);
        else noItemsView.setVisibility(View.GONE);
    }

    @Override
    public Loader<ArrayList<CallData>> onCreateLoader(int id, Bundle args) {
        // The user id comes from the bundle built in onCreate; the id argument is ignored because
        // only one loader exists.
        return new CallHistoryLoader(getApplicationContext(), args.getString("userid"));
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<CallData>> loader, ArrayList<CallData> data) {
        // The list is refilled in place before notifying, then the empty view follows the new
        // size.
        calls.clear();
        calls.addAll(data);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

	void loadProfileImage(boolean restoreData){

        // Uses the activity's Glide manager, tying the request to this activity's lifecycle.
        UserDataManager.loadUserAvatar(requestManager, profileImage, user, false);

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<CallData>> loader) {

    }

    void runWithChatCallback(final StringListener listener){

        // Both paths hand the listener an empty string.
        if(user.call_incognito == 1) listener.onStringSelected("");
        else {
            FeedDialogs.showIncognitoDialog(this, user.user_name, selected -> listener.onStringSelected(""));
        }
    }

    @Override
    public void onBackPressed() {
        if(!DimensionUtils.canGoBack(this)) return;
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any views so loadProfileImage can reuse it.
        requestManager = Glide.with(this);
        setContentView(R.layout.activity_webcall_userprofile);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        callList = (RecyclerView) findViewById(R.id.callListRecyclerView);
        TextView settingsTitle = (TextView) findViewById(R.id.callSettingsTitle);
        nameView = (UserNameTextView) findViewById(R.id.profileName);
        noItemsView = (LinearLayout) findViewById(R.id.noItemsAvailable);
        setSupportActionBar(toolbar);
        currentUserId = getIntent().getStringExtra("userid");
        // Everything below reads this record, including the header name and the setup branch.
        user = UserDataManager.getUserById(this, currentUserId);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        nameView.setNameWithStyle(user.type, null, user.user_name, true);
        Point p = new Point();
        getWindowManager().getDefaultDisplay().getSize(p);
        profileImage = findViewById(R.id.imgView);
        callFab = findViewById(R.id.callFloatButton);


        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the chat flow and stores any chosen chat type on the user record; a
                // blocked chat shows the call options dialog instead.
                UserDataManager.openChat(WebCall_UserProfile.this, user, new UserDataManager.ChatOpenCallback() {
                    @Override
                    public void onChatTypeSelected(int chatType) {
                        user.chatType = chatType;
                    }

                    @Override
                    public void onChatBlocked() {
                        WebCallActivity.showCallOptionsDialog(WebCall_UserProfile.this, user.user_id);
                    }
                });
            }
        });

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBar);

        // Tracks full collapse: collapsed when the offset equals minus the scroll range, for
        // example range 300 and offset -300. The range is read once, on the first event.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){
            boolean collapsed = false;
            int totalScrollRange = -1;
            /**
             * Called when the {@link AppBarLayout}'s layout offset has been changed.
             *
             * @param appBarLayout   the {@link AppBarLayout} which offset has changed
             * @param verticalOffset the vertical offset for the parent {@link AppBarLayout}, in px
             */
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if(totalScrollRange == -1){
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }
                if(totalScrollRange + verticalOffset == 0){
                    collapsed = true;
                }else if(collapsed){
                    collapsed = false;
                }
            }
        });

        // Types 15 and 16 skip this block, so adapter, settingsView and loaderArgs stay null for
        // them.
        if(!(user.type == 15 || user.type == 16)){
            loadProfileImage(true);
            // In a reversed vertical layout, item 0 sits at the bottom.
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
            layoutManager.setStackFromEnd(true);
            callList.setLayoutManager(layoutManager);
            adapter = new CallListAdapter2(this, calls);

            callList.setAdapter(adapter);

            loaderArgs = new Bundle();
            loaderArgs.putString("userid", user.user_id);

            settingsView = findViewById(R.id.profileCallSettingsView);
            settingsView.showCallSettings(getSupportFragmentManager(), user);

            DateTagDecoration itemDecoration = new DateTagDecoration(this, adapter, true);
            callList.addItemDecoration(itemDecoration);
        }


    }





    /**
     * Runs again after each invalidateOptionsMenu, so the incognito icon shows the toolbar color
     * when off and the primary color when on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webcall_user_calllist_menu, menu);
        MenuItem videoCallItem = menu.findItem(R.id.action_video_call);

        FancyToggleButton videoCallButton = (FancyToggleButton) videoCallItem.getActionView().findViewById(R.id.fancyButton);
        videoCallButton.setIconWithColor(R.drawable.ic_video_fg, R.color.fg_toolbar);
        // The button forwards clicks to onOptionsItemSelected so it takes the menu item's path; a
        // listener is added only if none is set.
        if(!videoCallButton.hasOnClickListeners()){
            videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(videoCallItem);
                }
            });
        }

        View incognitoActionView = menu.findItem(R.id.action_incognito_mode).getActionView();
        FancyToggleButton incognitoButton = incognitoActionView.findViewById(R.id.fancyButton);

        if(user.call_incognito == 0){
            incognitoButton.setIconWithColor(R.drawable.ic_incognito_fg,R.color.fg_toolbar);

        }else {
            incognitoButton.setIconWithColor(R.drawable.ic_incognito_fg,R.color.colorPrimary);
        }

        if(!incognitoButton.hasOnClickListeners()){
            incognitoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleIncognitoMode();
                }
            });
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_clear_history:{
                // Stored calls are deleted first, so the reload reads the emptied history.
                CallDataStore.deleteCallsForUser(this, user.user_id);
                reloadCalls();
                break;
            }

            case R.id.action_incognito_mode:{
                toggleIncognitoMode();
                break;
            }

            // openChat decides what happens; a blocked chat places a video call instead. Voice
            // below differs only in passing false.
            case R.id.action_video_call:{
                UserDataManager.openChat(this, user,
                        new UserDataManager.ChatOpenCallback() {
                            @Override
                            public void onChatTypeSelected(int chatType) {
                                user.chatType = chatType;
                            }

                            @Override
                            public void onChatBlocked() {
                                WebCallActivity.placeOutgoingCall(WebCall_UserProfile.this, user.user_id, true);
                            }
                        });
            }
            break;
            case R.id.action_voice_call:{
                UserDataManager.openChat(this, user, new UserDataManager.ChatOpenCallback() {
                    @Override
                    public void onChatTypeSelected(int chatType) {
                        user.chatType = chatType;
                    }

                    @Override
                    public void onChatBlocked() {
                        WebCallActivity.placeOutgoingCall(WebCall_UserProfile.this, user.user_id, false);
                    }
                });
            }
            break;
            default:
                break;
        }
        // Every case ends here and returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered only while the activity is resumed.
        if(settingsView != null) settingsView.unregisterPreferenceListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(settingsView != null) settingsView.registerPreferenceListener();
        // The list reloads on every resume, so changes made elsewhere show on return.
        reloadCalls();
    }
}
