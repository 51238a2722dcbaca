package com.welvivia.aroundme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupMemberData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.OtherClasses.callbacks.StringListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserPrivacyListener;
import com.welvivia.aroundme.OtherClasses.callbacks.UserWholeListener;
import com.welvivia.aroundme.Views.SettingsView.ProfileCallSettingsView;
import com.welvivia.aroundme.Views.SettingsView.ProfileChatSettingsView;
import com.welvivia.aroundme.Views.UserNameTextView;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_UserProfile;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.adapters.GroupMemberAdapter;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.NotificationHelper2;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;

import java.util.ArrayList;

/**
 * One user's profile: photo, name, status and counts, with follow, chat, call and wave actions and
 * that user's chat and call settings. It needs the "userid" extra; "showChatSettings" scrolls to
 * the chat settings. A group's or channel's profile also lists its members; an admin adds members
 * and, from a member's menu, makes or revokes admins and removes members.
 */
public class Profile_Activity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    String userId;
    UserWholeData user;
    ImageView profileImage;
    UserNameTextView nameView;
    TextView statusView, followersView, followingView, reputationView, followButton;
    View chatButton, callButton, waveButton;
    ProfileChatSettingsView chatSettingsView;
    ProfileCallSettingsView callSettingsView;
    RecyclerView membersList;
    View addMembersButton;
    GroupMemberAdapter membersAdapter;
    final BroadcastReceiver membersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (userId.equals(intent.getStringExtra("userId")))
                showMembers();
        }
    };

    public static void start(Context context, String userId) {
        Intent intent = new Intent(context, Profile_Activity.class);
        intent.putExtra("userid", userId);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Reads userId's privacy from user_profile once and hands it to the listener; a missing entry
     * gives the default privacy.
     */
    public static void fetchProfile(String userId, final UserPrivacyListener listener) {
        FirebaseDatabase.getInstance().getReference().child("user_profile").child(userId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        listener.onPrivacyChanged(MainServiceThread.readUserPrivacy(dataSnapshot));
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    /**
     * Sends a wave (notification type 1) to userId. Once sent, the listener hears onObjectRemoved
     * (the wave is done) and then onObjectAdded.
     */
    public static void waveUser(final Context context, final String userId, final ObjectListener listener) {
        NotificationHelper2.sendNotification(context, userId, 1, null, new StringListener() {
            @Override
            public void onStringSelected(String s) {
                Toast.makeText(context, R.string.profile_waved, Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onObjectRemoved(userId);
                    listener.onObjectAdded(userId);
                }
            }
        });
    }

    static final int EDIT_NAME = 1, EDIT_STATUS = 2, ADD_MEMBERS = 3;

    /** The members stored locally for this group, with the signed-in user's own member_type as the adapter's role. */
    void showMembers() {
        boolean group = user != null && user.type != null && (user.type == 15 || user.type == 16);
        membersList.setVisibility(group ? View.VISIBLE : View.GONE);
        addMembersButton.setVisibility(View.GONE);
        if (!group)
            return;
        ArrayList<UserWholeData> users = new ArrayList<>();
        ArrayList<GroupMemberData> members = new ArrayList<>();
        Integer role = null;
        Cursor cursor = LocalDatabase.getHelper(this).getReadableDatabase().query("group_members",
                new String[]{"group_userid", "member_type"}, "groupid=?", new String[]{userId}, null, null, null);
        while (cursor.moveToNext()) {
            GroupMemberData member = new GroupMemberData();
            member.userid = cursor.getString(0);
            member.member_type = cursor.getInt(1);
            UserWholeData memberUser = UserDataManager.getUserById(this, member.userid);
            members.add(member);
            users.add(memberUser != null ? memberUser : new UserWholeData());
            if (member.userid.equals(TabbedActivity.getFirebaseUser().getUid()))
                role = member.member_type;
        }
        cursor.close();
        user.groupAdmin = role != null ? role : 0;
        membersAdapter = new GroupMemberAdapter(this, role, users, members);
        membersList.setAdapter(membersAdapter);
        if (role != null && role == 1)
            addMembersButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = GroupMemberAdapter.selectedPosition;
        if (membersAdapter == null || position < 0 || position >= membersAdapter.getItemCount())
            return super.onContextItemSelected(item);
        GroupMemberData member = membersAdapter.members.get(position);
        int id = item.getItemId();
        if (id == R.id.chat_message)
            UserDataManager.openChatWindow(this, membersAdapter.users.get(position), null);
        else if (id == R.id.view_profile)
            start(this, member.userid);
        else if (id == R.id.member_admin)
            MainServiceThread.setMemberType(this, userId, member.userid, member.member_type == 0 ? 1 : 0);
        else if (id == R.id.member_remove)
            MainServiceThread.handleGroupMemberChange(this, member.userid, member.member_type, userId, true);
        else
            return super.onContextItemSelected(item);
        return true;
    }

    /** Own name and status, and those of a group or channel this user administers (showMembers reads the role), can be edited. */
    boolean canEdit() {
        return isSelf() || (user.type != null && (user.type == 15 || user.type == 16) && user.groupAdmin == 1);
    }

    void editText(int textType, String currentValue) {
        Intent intent = new Intent(this, EditAnyTextActivity.class);
        intent.putExtra("text_type", textType);
        intent.putExtra("userid", user.user_id);
        intent.putExtra("currentValue", currentValue);
        intent.putExtra("usertype", user.type == null ? 1 : user.type);
        startActivityForResult(intent, textType == 0 ? EDIT_NAME : EDIT_STATUS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || user == null)
            return;
        if (requestCode == ADD_MEMBERS) {
            // the contacts picked in ChatForwardActivity join the group one by one
            ArrayList<String> picked = (ArrayList<String>) data.getBundleExtra("BUNDLE").getSerializable("ARRAYLIST");
            for (String memberId : picked)
                MainServiceThread.checkGroupJoin(this, memberId, userId, new ExtendedStringListener() {
                    @Override
                    public void onStringSelected(String rowId) {
                        showMembers();
                    }

                    @Override
                    public void onStringChanged(String blockedId) {
                        // the picked user has blocked the signed-in user and is not added
                        Toast.makeText(Profile_Activity.this, R.string.user_blocked, Toast.LENGTH_SHORT).show();
                    }
                });
            return;
        }
        if (requestCode == EDIT_NAME)
            user.user_name = data.getStringExtra("result");
        else if (requestCode == EDIT_STATUS)
            user.status = data.getStringExtra("result");
        showUser(user);
    }

    boolean isSelf() {
        return TabbedActivity.getFirebaseUser() != null && userId.equals(TabbedActivity.getFirebaseUser().getUid());
    }

    void showUser(UserWholeData data) {
        if (data == null)
            return;
        user = data;
        nameView.setText(UserNameTextView.getSpannedName(this, user));
        statusView.setText(user.status);
        followersView.setText(getString(R.string.profile_followers_count, user.followers_count));
        followingView.setText(getString(R.string.profile_following_count, user.following_count));
        reputationView.setText(getString(R.string.profile_reputation_count, user.reputation_count));
        UserDataManager.loadUserAvatar(Glide.with(this), profileImage, user, true);
        boolean self = isSelf();
        followButton.setVisibility(self ? View.GONE : View.VISIBLE);
        ContactListAdapter.setFollowButtonState(followButton, user.followType);
        // As on the avatar screen: chat for contacts (type 2) or when the user's privacy allows,
        // call for contacts only.
        boolean canChat = !self && ((user.type != null && user.type == 2)
                || UserDataManager.isFollowAllowed(user.privs.priv_number, user.remoteContact));
        chatButton.setVisibility(canChat ? View.VISIBLE : View.GONE);
        callButton.setVisibility(canChat && user.type != null && user.type == 2 ? View.VISIBLE : View.GONE);
        waveButton.setVisibility(self ? View.GONE : View.VISIBLE);
        showMembers();
    }

    /**
     * The settings views read the local row, so they are shown only for a user stored locally.
     */
    void showSettings() {
        UserWholeData local = UserDataManager.getUserById(this, userId);
        if (local == null || isSelf()) {
            chatSettingsView.setVisibility(View.GONE);
            callSettingsView.setVisibility(View.GONE);
            return;
        }
        chatSettingsView.setVisibility(View.VISIBLE);
        callSettingsView.setVisibility(View.VISIBLE);
        chatSettingsView.showSettings(getSupportFragmentManager(), local);
        callSettingsView.showCallSettings(getSupportFragmentManager(), local);
        // Shown after onResume (a user loaded first): the new fragments get their listeners once created.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            getSupportFragmentManager().executePendingTransactions();
            chatSettingsView.registerPrefListener();
            callSettingsView.registerPreferenceListener();
        }
        if (getIntent().getBooleanExtra("showChatSettings", false)) {
            final ScrollView scrollView = findViewById(R.id.profileScroll);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, chatSettingsView.getTop());
                }
            });
        }
    }

    void loadUser() {
        final UserWholeData local = UserDataManager.getUserById(this, userId);
        UserWholeListener listener = new UserWholeListener() {
            @Override
            public void onUserUpdated(UserWholeData newUser) {
                showUser(newUser);
                // A stored user's settings are shown already; a second fragment would replace the one listened to.
                if (local == null)
                    showSettings();
            }

            @Override
            public void onUserLoaded(UserWholeData loadedUser) {
                showUser(loadedUser);
            }
        };
        if (local != null) {
            showUser(local);
            showSettings();
            UserDataManager.refreshUserIfStale(this, local, 30, listener);
        } else {
            MainServiceThread.loadUserWithDefaults(this, userId, null, null, listener);
        }
    }

    @Override
    public void onClick(View v) {
        if (user == null)
            return;
        int id = v.getId();
        if (id == R.id.followButton) {
            UserDataManager.startChatRequest(this, user.user_id, user.followType == null ? 0 : user.followType, new UserDataManager.StatusCallback() {
                @Override
                public void onStatusSelected(int type) {
                    user.followType = type;
                    ContactListAdapter.setFollowButtonState(followButton, user.followType);
                }
            });
        } else if (id == R.id.chatButton) {
            UserDataManager.openChatWindow(this, user, null);
        } else if (id == R.id.callButton) {
            Intent intent = new Intent(getApplicationContext(), WebCall_UserProfile.class);
            intent.putExtra("userid", user.user_id);
            startActivity(intent);
        } else if (id == R.id.waveButton) {
            waveUser(getApplicationContext(), user.user_id, null);
        } else if (id == R.id.addMembersButton) {
            startActivityForResult(new Intent(this, ChatForwardActivity.class).putExtra("returnData", true), ADD_MEMBERS);
        } else if (id == R.id.profileName && canEdit()) {
            editText(0, user.user_name);
        } else if (id == R.id.profileStatus && canEdit()) {
            editText(1, user.status);
        } else if (id == R.id.reputationCount) { // what reputation is: an info page
            startActivity(new Intent(this, ContentInfoActivity.class).putExtra("content", "reputation"));
        } else if ((id == R.id.followersCount || id == R.id.followingCount) && isSelf()) {
            Intent intent = new Intent(this, GlobalUsersListActivity.class);
            intent.putExtra("userListType", id == R.id.followersCount
                    ? GlobalUsersListActivity.UserListType.SELF_FOLLOWERS_LIST : GlobalUsersListActivity.UserListType.SELF_FOLLOWING_LIST);
            intent.putExtra("userId", userId);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        userId = getIntent().getStringExtra("userid");
        if (userId == null) {
            finish();
            return;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.profile_title);
        }
        profileImage = findViewById(R.id.profileImage);
        nameView = findViewById(R.id.profileName);
        statusView = findViewById(R.id.profileStatus);
        followersView = findViewById(R.id.followersCount);
        followingView = findViewById(R.id.followingCount);
        reputationView = findViewById(R.id.reputationCount);
        followButton = findViewById(R.id.followButton);
        chatButton = findViewById(R.id.chatButton);
        callButton = findViewById(R.id.callButton);
        waveButton = findViewById(R.id.waveButton);
        chatSettingsView = findViewById(R.id.profileChatSettingsView);
        callSettingsView = findViewById(R.id.profileCallSettingsView);
        membersList = findViewById(R.id.groupMembersRView);
        membersList.setLayoutManager(new LinearLayoutManager(this));
        addMembersButton = findViewById(R.id.addMembersButton);
        addMembersButton.setOnClickListener(this);
        registerReceiver(membersReceiver, new IntentFilter("GROUP_MEMBER_UPDATED"), Context.RECEIVER_NOT_EXPORTED);
        followButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        callButton.setOnClickListener(this);
        waveButton.setOnClickListener(this);
        nameView.setOnClickListener(this);
        statusView.setOnClickListener(this);
        followersView.setOnClickListener(this);
        followingView.setOnClickListener(this);
        reputationView.setOnClickListener(this);
        loadUser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isSelf())
            getMenuInflater().inflate(R.menu.profile_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.report_user) {
            FeedBackReportActivity.startUserReport(this, userId);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (membersList != null)
            unregisterReceiver(membersReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatSettingsView.registerPrefListener();
        callSettingsView.registerPreferenceListener();
    }

    @Override
    protected void onPause() {
        chatSettingsView.unregisterPrefListener();
        callSettingsView.unregisterPreferenceListener();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }

    @Override
    public void onStop() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }
}
