/*
 * Shows the signed-in user's followers or followed accounts in a vertical list, chosen by the
 * "userListType" intent extra read in onCreate. Followers come from a server request as a JSON
 * array of ids, which are matched against locally stored user data. Followed accounts come from a
 * UserListLoader run through the support LoaderManager. Both paths append into the shared users
 * list, which the adapter displays and the item click handler indexes, so adding to the list must
 * always be followed by an adapter notify. While the screen is visible it marks the user online
 * through OnlineStatusTracker.
 */
package com.welvivia.aroundme;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.loaders.UserListLoader;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class GlobalUsersListActivity extends androidx.appcompat.app.AppCompatActivity {
    RecyclerView usersRecyclerView;
    ContactListAdapter usersAdapter;
    /**
     * Backing list handed to the adapter by reference in onCreate, so the loaders mutate it in
     * place rather than replacing it; row positions in the click handler index into this same
     * list.
     */
    ArrayList<UserWholeData> users = new ArrayList<>();
    View noItemsView;
    TextView noItemsTitleView;
    TextView noItemsButton;
    UserListType userListType;

    /**
     * Asks the server for the followers of userId and fills users in the order the server returned
     * the ids, using local profile data where it exists.
     */
    void loadFollowers(String userId){
        ServerRequests.getFollowers(this, userId, new ObjectListener() {
            @Override
            public void onObjectAdded(Object object) {
                // Payloads that are not a String are ignored, leaving the list unchanged.
                if(object instanceof String){
                    JSONArray response = null;
                    try {
                        response = new JSONArray((String) object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An unparsable body or an empty array adds nothing, and unlike the following
                    // branch no empty-state view is shown here.
                    if(response != null && response.length() > 0) {
                        ArrayList<String> followerUserIds = new ArrayList<>();
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                // An element without "followerUserId" is skipped on its own, so
                                // one bad entry does not drop the rest of the ids.
                                followerUserIds.add(response.getJSONObject(i).getString("followerUserId"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Local lookup for every id at once; the result may be null or shorter
                        // than the id list, which the map below handles.
                        ArrayList<UserWholeData> followers =
                                UserDataManager.getUsersByIds(getApplicationContext(), followerUserIds.toArray(new String[0]));
                        HashMap<String, UserWholeData> followersHashMap = new HashMap<>();
                        if(followers != null) {
                            for (UserWholeData item : followers) {
                                // Keyed by user_id so each server id can be matched in constant
                                // time; if the same id comes back twice, the later object wins.
                                followersHashMap.put(item.user_id, item);
                            }
                        }
                        // Walks the server ids, not the local results, to keep server order.
                        // Example: ids [a, b] with local data only for b gives users =
                        // [placeholder a, full b].
                        for (String temp : followerUserIds) {
                            if (followersHashMap.containsKey(temp)) {
                                users.add(followersHashMap.get(temp));
                            } else {
                                // Placeholder row carrying only the id, so a follower with no
                                // local record still appears and can be opened by id.
                                UserWholeData item = new UserWholeData();
                                item.user_id = temp;
                                users.add(item);
                            }
                        }
                        usersAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onObjectRemoved(Object object){
                // Failure callback: the screen cannot be filled, so it reports the error and
                // closes.
                Toast.makeText(GlobalUsersListActivity.this, "Some error occurred!", Toast.LENGTH_SHORT).show();
                finish();
            }

        });
    }
    /**
     * Loads followed accounts through a loader, with the bundle value "num" passed to
     * UserListLoader as its second argument.
     */
    void loadFollowing(int following_count){
        Bundle bundleList = new Bundle();
        bundleList.putInt("num", 3);
        // forceLoad on the returned loader starts the load immediately instead of depending on the
        // loader to begin loading by itself when initLoader starts it.
        getSupportLoaderManager().initLoader(3554, bundleList, new androidx.loader.app.LoaderManager.LoaderCallbacks<ArrayList<UserWholeData>>() {
            @Override
            public androidx.loader.content.Loader<ArrayList<UserWholeData>> onCreateLoader(int id, Bundle args) {
                return new UserListLoader(GlobalUsersListActivity.this, args.getInt("num"), false, null, false, null);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader<ArrayList<UserWholeData>> loader, ArrayList<UserWholeData> data) {
                // Results are appended to whatever users already holds.
                users.addAll(data);
                usersAdapter.notifyDataSetChanged();
                // With no results the list is hidden and the empty-state view is reused with
                // following-specific text and a button leading to the full user list.
                if(data.size() < 1 ){
                    usersRecyclerView.setVisibility(View.GONE);
                    noItemsView.setVisibility(View.VISIBLE);
                    noItemsTitleView.setText(R.string.you_are_no_following_anyone);
                    noItemsButton.setText(R.string.start_following);
                    noItemsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View a) {
                            Intent i = new Intent(GlobalUsersListActivity.this, AllUsersList.class);
                            startActivity(i);
                            // Closing this screen means going back from the user list skips this
                            // empty page.
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader<ArrayList<UserWholeData>> loader) {
            }
        }).forceLoad();
    }

    public enum UserListType{
        SELF_FOLLOWERS_LIST,
        SELF_FOLLOWING_LIST
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_users_list);
        // Find Toolbar and set AppCompat Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        (toolbar.findViewById(R.id.up_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GlobalUsersListActivity.super.onBackPressed();
            }
        });
        TextView title = findViewById(R.id.toolbarTitle);
        setSupportActionBar(toolbar);
        // Default home and up affordances are turned off because the toolbar supplies its own
        // up_button, handled above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        usersRecyclerView = (RecyclerView) findViewById(R.id.usersListRView);
        noItemsView = findViewById(R.id.noItemsAvailable);
        noItemsView.setVisibility(View.GONE);
        noItemsTitleView = findViewById(R.id.noItemsAvailableText);
        noItemsButton = findViewById(R.id.noItemsAvailableButton);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mLayoutManager.setStackFromEnd(false);
        usersRecyclerView.setLayoutManager(mLayoutManager);
        usersAdapter = new ContactListAdapter(this, users, false, false, false, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GlobalUsersListActivity.this, Profile_Activity.class);
                // Clears any activities above an existing Profile_Activity in the task, so
                // repeated profile opens do not stack copies.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("userid", users.get(position).user_id);
                startActivity(intent);
            }
        });
        usersRecyclerView.setAdapter(usersAdapter);
        // A missing or unknown extra yields null, which matches neither branch, leaving an empty
        // list and titles unset.
        userListType = (UserListType) getIntent().getSerializableExtra("userListType");
        if(userListType == UserListType.SELF_FOLLOWERS_LIST) {
            usersAdapter.setShowSpaceMessage(false);
            getSupportActionBar().setTitle(MessageFormatter.applyMarkdownSpans(this, "#Followers", false));
            title.setText(MessageFormatter.applyMarkdownSpans(this, "#Followers", false));
            loadFollowers(getIntent().getStringExtra("userId"));
        }else if(userListType == UserListType.SELF_FOLLOWING_LIST){
            usersAdapter.setShowSpaceMessage(false);
            getSupportActionBar().setTitle(MessageFormatter.applyMarkdownSpans(this, "#Following", false));
            title.setText(MessageFormatter.applyMarkdownSpans(this, "#Following", false));
            String userId = getIntent().getStringExtra("userId");
            loadFollowing(getIntent().getIntExtra("following_count", 0));
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {

        super.onResume();
    }
    @Override
    protected void onStart(){
        super.onStart();
        // Online while started; onStop reverses this, so the flag tracks visibility of this
        // screen.
        OnlineStatusTracker.Heartbeat.setOnline(true);
    }
    @Override
    public void onStop() {
        OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }
}
