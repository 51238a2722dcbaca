package com.welvivia.aroundme;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.holders.DecoratorViewHolder;
import com.welvivia.aroundme.Views.CustomMakers.AllUsersDecoration;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.data.OnlineStatusTracker;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.loaders.UserListLoader;

import java.util.ArrayList;

/**
 * Every known user other than oneself and groups, with a follow button: users already followed
 * first, then the rest, each part under its header. A row opens that user's profile.
 */
public class AllUsersList extends androidx.appcompat.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<UserWholeData>> {

    RecyclerView usersRecyclerView;
    ContactListAdapter usersAdapter;
    ArrayList<UserWholeData> users = new ArrayList<>();

    static boolean isFollowed(UserWholeData user) {
        return user.followType != null && user.followType == 1;
    }

    /**
     * True for the first row and wherever the followed part gives way to the rest.
     */
    public boolean isLeadingItem(int position, boolean reversed) {
        int neighbour = reversed ? position + 1 : position - 1;
        if (neighbour < 0 || neighbour >= users.size())
            return true;
        return isFollowed(users.get(neighbour)) != isFollowed(users.get(position));
    }

    public void bindDecorator(DecoratorViewHolder holder, int position) {
        holder.decoratorText.setText(isFollowed(users.get(position)) ? R.string.all_users_following : R.string.all_users_others);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_users_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.all_users_title);
        }
        usersRecyclerView = findViewById(R.id.allUsersRView);
        usersRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        usersAdapter = new ContactListAdapter(this, users, false, false, false, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(AllUsersList.this, Profile_Activity.class);
                intent.putExtra("userid", users.get(position).user_id);
                startActivity(intent);
            }
        });
        usersRecyclerView.setAdapter(usersAdapter);
        usersRecyclerView.addItemDecoration(new AllUsersDecoration(this, this));
        LoaderManager.getInstance(this).initLoader(3555, null, this).forceLoad();
    }

    @Override
    public Loader<ArrayList<UserWholeData>> onCreateLoader(int id, Bundle args) {
        return new UserListLoader(this, -1, false, null, false, null);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<UserWholeData>> loader, ArrayList<UserWholeData> data) {
        users.clear();
        String selfId = UserDataManager.getCurrentUser() != null ? UserDataManager.getCurrentUser().getUid() : null;
        ArrayList<UserWholeData> others = new ArrayList<>();
        for (UserWholeData user : data) {
            if (user.user_id == null || user.user_id.equals(selfId) || !UserDataManager.isIndividualType(user.type))
                continue;
            if (isFollowed(user))
                users.add(user);
            else
                others.add(user);
        }
        users.addAll(others);
        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<UserWholeData>> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
