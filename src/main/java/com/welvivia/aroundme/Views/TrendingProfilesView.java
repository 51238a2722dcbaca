/*
 * Horizontal, snapping list of trending user profiles. When inflated, it takes trending user ids
 * from TrendingRepository and hands them to UserLoader. The loader's callbacks fill the adapter
 * and refresh the list. Choosing "not interested" in the menu blacklists the selected user and
 * loads the list again. The repository and the loader are created lazily on first use.
 */
package com.welvivia.aroundme.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.adapters.TrendingProfilesAdapter;
import com.welvivia.aroundme.data.TrendingRepository;
import com.welvivia.aroundme.nearby.UserLoader;

import com.takusemba.multisnaprecyclerview.MultiSnapHelper;
import com.takusemba.multisnaprecyclerview.SnapGravity;

import java.util.ArrayList;

public class TrendingProfilesView extends LinearLayout {

    RecyclerView recyclerView;
    TrendingProfilesAdapter adapter;
    ArrayList<UserWholeData> profiles = new ArrayList<>();
    TrendingRepository trendingDataManager;
    Context context;
    UserLoader userSearchUtil;
    TextView headingText;

    LinearLayoutManager layoutManager;

    public TrendingProfilesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendingProfilesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        inflate(context, R.layout.trending_profiles_view, this);

        recyclerView = (RecyclerView) findViewById(R.id.trendingProfileRView);
        headingText = (TextView) findViewById(R.id.headingText);
        headingText.setVisibility(GONE);
        // The adapter is built around the local profiles list and the RecyclerView.
        adapter = new TrendingProfilesAdapter(this.context, profiles, recyclerView);
        recyclerView.setNestedScrollingEnabled(false);
        layoutManager = new LinearLayoutManager(this.context, RecyclerView.HORIZONTAL, false);

        layoutManager.setReverseLayout(false);
        layoutManager.setReverseLayout(false);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Snaps items to the start edge, one item per snap.
        MultiSnapHelper itemSwipe = new MultiSnapHelper(SnapGravity.START, 1, 100f);
        itemSwipe.attachToRecyclerView(recyclerView);
    }

    /**
     * The selected row comes from a static index on the adapter class, which must be a valid index
     * into adapter.profiles. Other menu ids are ignored.
     */
    public void onMenuItemSelected(MenuItem item) {
        int selectedPosition = TrendingProfilesAdapter.selectedPosition;
        String selectedId = adapter.profiles.get(selectedPosition).user_id;
        if (item.getItemId() == R.id.action_user_not_interested) {
            getTrendingDataManager().addUserToBlacklist(selectedId);
            getTrendingProfiles();
        }
    }

    /**
     * The heading shows only when the local profiles list has at least one entry.
     */
    void updateHeadingVisibility() {
        if (profiles.size() < 1) {
            headingText.setVisibility(GONE);
        } else {
            headingText.setVisibility(VISIBLE);
        }
    }

    public void hideAll() {
        recyclerView.setVisibility(GONE);
        headingText.setVisibility(GONE);
    }

    public void showList() {
        recyclerView.setVisibility(VISIBLE);
        updateHeadingVisibility();
    }

    TrendingRepository getTrendingDataManager() {
        if (trendingDataManager == null) {
            trendingDataManager = new TrendingRepository(getContext());
        }
        return trendingDataManager;
    }
    public void getTrendingProfiles() {
        // Clears the local list first. true asks for the ids in random order; the loader's
        // callbacks below get refresh false, so they add to profiles.
        profiles.clear();
        // false is passed to getTrendingUserIds and true as the refresh flag to the loader.
        // Callbacks that receive refresh true update only the adapter, so profiles stays empty and
        // the heading stays hidden.
        ArrayList<String> trendingUsers = getTrendingDataManager().getTrendingUserIds(false);
        getUserSearchUtil().refresh(trendingUsers, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Loading starts only for views inflated from XML.
        getTrendingProfiles();
    }

    UserLoader getUserSearchUtil() {
        if (userSearchUtil == null) {
            userSearchUtil = new UserLoader(getContext(), new UserLoader.UserLoadListener() {
                @Override
                public void onUsersLoaded(ArrayList<UserWholeData> data, boolean refresh) {
                    if (!refresh) profiles.addAll(data);
                    adapter.setProfiles(data);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onUserLoaded(UserWholeData data, boolean refresh) {
                    // A single user is appended to the adapter's list, and the whole data set is
                    // marked changed.
                    if (!refresh) profiles.add(data);
                    adapter.profiles.add(data);
                    adapter.notifyDataSetChanged();
                }
            });
        }
        return userSearchUtil;
    }
}
