/*
 * Builds the explore list as one RecyclerView of mixed row objects: a search bar, headings,
 * trending tags, trending posts and one trending-profiles row, all handed to FeedAdapter through
 * buildItems. Tags and trending post ids come from TrendingRepository. The posts themselves arrive
 * asynchronously from FeedSearchLoader through the feedListener callbacks, each of which rebuilds
 * or extends the list. The "activity_status" argument sets exploreMode: UNDEFINED gives the
 * embedded mixed list, while TRENDING_TAGS and TRENDING_FEEDS give a single full-screen list. A
 * broadcast registered in onCreate reloads tags, posts and profiles, and scroll offsets are
 * reported to the host through DimensionsListener.
 */
package com.welvivia.aroundme.feed;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.ExploreFullScreenActivity;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.OnlineSearchActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.ExploreSearchViewData;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.Heading1Data;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.TrendingProfileData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.OtherClasses.callbacks.DimensionsListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.Views.TrendingProfilesView;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.adapters.TrendingTagsAdapter;
import com.welvivia.aroundme.binders.ExploreSearchBinder;
import com.welvivia.aroundme.data.TrendingRepository;
import com.welvivia.aroundme.listeners.feed.FeedScrollTracker;
import com.welvivia.aroundme.feed2.FeedListeners;
import com.welvivia.aroundme.feed2.FeedSearchLoader;

import java.util.ArrayList;

public class ExploreFragment extends Fragment implements View.OnClickListener {

    View searchSection;
    RecyclerView feedRecycler;
    View trendingSection;
    View whatsHappeningSection;

    TrendingProfilesView trendingProfiles;
    TextView emptySearchText;
    View emptySearchSection;
    ContentLoadingProgressBar emptySearchProgress;
    View searchContainer;
    View quoteDismiss;

    DimensionsListener dimensionsListener;
    /**
     * Set only through setFetching. buildItems reads it only when the mode is neither UNDEFINED
     * nor TRENDING_FEEDS.
     */
    boolean fetching;

    LinearLayoutManager layoutManager;
    FeedAdapter feedAdapter;
    /**
     * Holds the posts from the last completed load plus any streamed in by onFeedUpdated. It is
     * also the list first given to the FeedAdapter constructor.
     */
    ArrayList<Object> feedItems = new ArrayList<>();
    /**
     * Holds the posts that buildItems places in the list. It stays null until the first loader
     * callback. onSearchEmpty points it at feedItems itself, not at a copy.
     */
    ArrayList<Object> trendingFeeds;
    /**
     * Cleared and refilled by loadTrendingTags. buildItems adds these same objects directly into
     * the row list.
     */
    ArrayList<TrendingTagData> trendingTags = new ArrayList<>();
    TrendingTagsAdapter tagController;

    FeedSearchLoader feedLoader;

    TrendingRepository trendingRepository;
    /**
     * Reloads tags, posts and trending profiles whenever the list-updated broadcast arrives. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTrendingTags();
            loadFeeds();

            trendingProfiles.getTrendingProfiles();
        }
    };

    public ExploreFragment() {
    }

    /**
     * Without arguments, the mode keeps its UNDEFINED default. With arguments that lack the key,
     * getSerializable yields null, and then no mode branch anywhere in this class matches.
     */
    void loadExploreMode() {
        if (getArguments() != null) {
            exploreMode = (ExploreFullScreenActivity.ExploreType) getArguments().getSerializable("activity_status");
        }
    }

    /**
     * In UNDEFINED mode, every branch hides the section. In other modes, the section is left as it
     * is.
     */
    void updateEmptyState() {
        // update empty views
        if (exploreMode == ExploreFullScreenActivity.ExploreType.UNDEFINED) {
            if (feedItems.size() < 1) {
                whatsHappeningSection.setVisibility(View.GONE);
            } else if (fetching) {
                whatsHappeningSection.setVisibility(View.GONE);
            } else {
                whatsHappeningSection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true hides the trending, happenings and profile views and shows quoteDismiss. false hides
     * the empty-search section, re-applies trending visibility, shows the profile list and hides
     * quoteDismiss.
     */
    void setFetching(boolean fetching) {
        this.fetching = fetching;

        if (fetching) {
            trendingSection.setVisibility(View.GONE);
            whatsHappeningSection.setVisibility(View.GONE);
            trendingProfiles.hideAll();

            quoteDismiss.setVisibility(View.VISIBLE);
        } else {
            emptySearchSection.setVisibility(View.GONE);
            updateTrendingVisibility();
            buildItems();
            updateEmptyState();
            trendingProfiles.showList();

            quoteDismiss.setVisibility(View.GONE);

            // explore mode
            {
                // The full-screen modes run after the profile list has been shown and hide it
                // again, along with the search and section views, so that only the list remains.
                if (exploreMode == ExploreFullScreenActivity.ExploreType.TRENDING_TAGS) {
                    searchSection.setVisibility(View.GONE);
                    trendingSection.setVisibility(View.GONE);
                    whatsHappeningSection.setVisibility(View.GONE);
                    trendingProfiles.hideAll();
                }
                if (exploreMode == ExploreFullScreenActivity.ExploreType.TRENDING_FEEDS) {
                    searchSection.setVisibility(View.GONE);
                    trendingSection.setVisibility(View.GONE);
                    whatsHappeningSection.setVisibility(View.GONE);
                    trendingProfiles.hideAll();
                }
            }
        }
    }

    /**
     * In UNDEFINED mode, all three branches hide the section. Other modes leave it untouched.
     */
    void updateTrendingVisibility() {
        if (exploreMode == ExploreFullScreenActivity.ExploreType.UNDEFINED) {
            if (trendingTags.size() < 1) {
                trendingSection.setVisibility(View.GONE);
            } else if (fetching) {
                trendingSection.setVisibility(View.GONE);
            } else
                trendingSection.setVisibility(View.GONE);
        }
    }

    void setupSearchClick() {
        searchContainer.setOnClickListener(searchClick);
    }

    void setupTagClicks() {
        // Opens a tag search with the '#' and any newlines removed from the tag. For example,
        // "#music\n" is sent as "music". tagController is created in onCreateView, so this must
        // run after the adapter setup.
        tagController.setListener(new TrendingTagsAdapter.OnTagClickListener() {
            @Override
            public void onTagClick(TrendingTagData tag) {
                Intent intent = new Intent(getContext(), OnlineSearchActivity.class);
                intent.putExtra("activity_status", OnlineSearchActivity.SearchMode.FEEDS_FOR_TAGS);
                intent.putExtra("tag_text", tag.hashTag.replace("#", "").replace("\n", ""));

                startActivity(intent);
            }
        });
    }

    /**
     * The "#trending" heading opens the full-screen explore activity in TRENDING_TAGS mode.
     * trendingFeedsClick does the same in TRENDING_FEEDS mode.
     */
    View.OnClickListener trendingTagsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), ExploreFullScreenActivity.class);
            intent.putExtra("activity_status", ExploreFullScreenActivity.ExploreType.TRENDING_TAGS);

            startActivity(intent);
        }
    };

    View.OnClickListener trendingFeedsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), ExploreFullScreenActivity.class);
            intent.putExtra("activity_status", ExploreFullScreenActivity.ExploreType.TRENDING_FEEDS);

            startActivity(intent);
        }
    };

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == trendingSection.getId()) {
        } else if (id == whatsHappeningSection.getId()) {
        }
    }

    /**
     * The text is always the same fetching message. The section and its progress bar are shown or
     * hidden together.
     */
    void showFetchingMessage(boolean show) {
        emptySearchText.setText("Fetching feeds...");

        emptySearchSection.setVisibility(show ? View.VISIBLE : View.GONE);
        emptySearchProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    View.OnClickListener searchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The search only opens from the embedded list. From API 21 on, the clicked view is
            // shared as "search_container" in a scene transition, and overridePendingTransition(0,
            // 0) turns off the default window animation so that only the shared-element animation
            // plays.
            if (exploreMode == ExploreFullScreenActivity.ExploreType.UNDEFINED) {
                Intent intent = new Intent(getContext(), OnlineSearchActivity.class);
                intent.putExtra("activity_status", OnlineSearchActivity.SearchMode.CUSTOM_SEARCH);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                            view, "search_container");
                    ContextCompat.startActivity(getActivity(), intent, options.toBundle());
                    getActivity().overridePendingTransition(0, 0);
                } else
                    startActivity(intent);
            }
        }
    };

    /**
     * Called on every resume, so the repository is asked to refresh (with false) each time the
     * screen returns.
     */
    void refreshTrending() {
        getTrendingRepository().fetchTrending(false);
    }

    /**
     * Field initializer, so the mode is UNDEFINED from construction until loadExploreMode runs.
     */
    ExploreFullScreenActivity.ExploreType exploreMode = ExploreFullScreenActivity.ExploreType.UNDEFINED;

    /**
     * Row order in UNDEFINED mode is: search bar, then the "#trending" heading and its tags, then
     * the "Trending posts" heading and its posts, then one TrendingProfileData inserted at
     * profileIndex. Full-screen modes add only tags or only posts. With no posts, profileIndex
     * stays 1, so the profile row goes straight after the search bar.
     */
    ArrayList<Object> buildItems() {
        ArrayList<Object> object = new ArrayList<>();

        if (exploreMode == ExploreFullScreenActivity.ExploreType.UNDEFINED) {
            // search bar
            {
                ExploreSearchViewData data = new ExploreSearchViewData();
                data.clickListener = searchClick;

                object.add(data);
            }
        }
        if (exploreMode == ExploreFullScreenActivity.ExploreType.UNDEFINED) {
            // tags

            if (trendingTags != null && trendingTags.size() >= 1) {
                Heading1Data data = new Heading1Data();
                data.title = "#trending";
                data.onClickListener = trendingTagsClick;

                object.add(data);

                object.addAll(trendingTags);
            }
        } else if (exploreMode == ExploreFullScreenActivity.ExploreType.TRENDING_TAGS) {
            // tags full screen
            if (trendingTags != null) {
                object.addAll(trendingTags);
            }
        }

        int profileIndex = 1;
        if (exploreMode == ExploreFullScreenActivity.ExploreType.UNDEFINED) {
            // posts

            if (trendingFeeds != null && trendingFeeds.size() >= 1) {
                Heading1Data data = new Heading1Data();
                data.title = "Trending posts";
                data.onClickListener = trendingFeedsClick;

                object.add(data);
                // This is a random offset into the posts plus the current row count. For example,
                // with 3 tags and 5 posts the rows before the posts number 6. A randomCount result
                // of 2 gives index 8, which places the profile row after the second post.
                // randomCount must not exceed the post count, or the add at profileIndex throws,
                // because the list then has only 11 rows.
                profileIndex = TrendingRepository.randomCount(trendingFeeds.size(), true) + object.size();

                object.addAll(trendingFeeds);
            }

            {
                Heading1Data data = new Heading1Data();
                data.title = "trending people";
                data.onClickListener = trendingFeedsClick;

                object.add(profileIndex, new TrendingProfileData());
            }


        } else if (exploreMode == ExploreFullScreenActivity.ExploreType.TRENDING_FEEDS) {
            // posts full screen

            if (trendingFeeds != null) {
                object.addAll(trendingFeeds);
            }
        } else if (fetching) {
            // fetching message

            if (trendingFeeds != null) {
                object.addAll(trendingFeeds);
            }
        }

        return object;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            dimensionsListener = (DimensionsListener) getActivity();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Handles only the three explore context-menu groups and returns false for everything
        // else. The tag actions act on the static TrendingTagsAdapter.selectedTag, which is read
        // at the moment the item is selected.
        if (item.getGroupId() == R.id.context_menu_trending_profiles ||
                item.getGroupId() == R.id.context_menu_trending_tags ||
                item.getGroupId() == R.id.context_menu_feed_list
        ) {
            // trending tags
            if (item.getGroupId() == R.id.context_menu_trending_tags) {
                if (TrendingTagsAdapter.selectedTag == null)
                    return true;

                final String tagName = TrendingTagsAdapter.selectedTag.hashTag;
                switch (item.getItemId()) {
                    // Blacklisting reloads the tags at once, so the rejected tag disappears from
                    // the list straight away.
                    case R.id.action_tag_not_interested:
                        getTrendingRepository().addTagToBlacklist(tagName);

                        loadTrendingTags();
                        break;
                    case R.id.action_tag_report:
                        // tagName is captured before the 1000 ms delay, so a later tag selection
                        // cannot change which tag gets blacklisted. After the delay, the progress
                        // dialog is closed on the main thread, and then the tag is handled as for
                        // "not interested".
                        FeedDialogs.showProgress(getContext(), null, R.string.reporting_tag_as_inappropriate, true);

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                FeedDialogs.dismissProgress();

                                getTrendingRepository().addTagToBlacklist(tagName);
                                loadTrendingTags();
                            }
                        }, 1000);
                        break;
                }
                return true;
            }
            // trending profiles
            else if (item.getGroupId() == R.id.context_menu_trending_profiles) {
                trendingProfiles.onMenuItemSelected(item);

                trendingProfiles.getTrendingProfiles();
                return true;
            }
            // feed list
            else if (item.getGroupId() == R.id.context_menu_feed_list) {
                // contextMenuPosition is -1 when no long-pressed row was recorded. The row at that
                // position must be a GroupFeedData for the cast to work. The position is cleared
                // after the action so that a stale index is not reused.
                int itemIndex = feedAdapter.contextMenuPosition;
                if (itemIndex == -1) return false;
                String createdById = ((GroupFeedData) feedAdapter.items.get(itemIndex)).userid;

                FeedListFragment.onFeedItemMenuAction(getContext(), item.getItemId(), feedAdapter, itemIndex, createdById);

                feedAdapter.contextMenuPosition = -1; // reset it
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ties Glide's request manager to this fragment's lifecycle early.
        com.bumptech.glide.Glide.with(this);

        // Registered on the activity here and unregistered in onDestroy. The two calls must stay
        // paired.
        IntentFilter filter = new IntentFilter("TabFragment_Explore.Explore_List_Updated");
        getActivity().registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tabbed_explore_window, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container, false);

        searchContainer = view.findViewById(R.id.search_container);
        ImageView selfUserImage = view.findViewById(R.id.selfUserImage);


        searchSection = view.findViewById(R.id.search_section);
        trendingSection = view.findViewById(R.id.trendingSection);
        trendingSection.setOnClickListener(this);
        whatsHappeningSection = view.findViewById(R.id.whatsHappeningSection);
        whatsHappeningSection.setOnClickListener(this);
        trendingProfiles = view.findViewById(R.id.trendingProfilesView);

        emptySearchText = view.findViewById(R.id.empty_search);
        emptySearchSection = view.findViewById(R.id.empty_searchSection);
        emptySearchProgress = view.findViewById(R.id.empty_searchProgress);
        emptySearchSection.setVisibility(View.GONE);

        quoteDismiss = view.findViewById(R.id.quote_dismiss);

        // initializing the feed list
        {
            // In landscape, heightPixels is the shorter side, so the adapter always receives the
            // portrait width. For example, a 2340x1080 landscape display passes 1080.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int screenWidth = displayMetrics.widthPixels;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                screenWidth = displayMetrics.heightPixels;
            }

            // Set up before the adapter, which hooks its scroll listener onto this view's list and
            // its layout manager.
            feedRecycler = view.findViewById(R.id.feedRView);
            feedRecycler.setNestedScrollingEnabled(false);

            layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            layoutManager.setReverseLayout(false);
            layoutManager.setStackFromEnd(false);

            feedRecycler.setLayoutManager(layoutManager);
            // The heading, search and tag sub-adapters are set up before setAdapter.
            // initTrendingTagAdapter returns the tag controller that setupTagClicks later needs.
            feedAdapter = new FeedAdapter(getActivity(), feedItems, feedRecycler, true, screenWidth);
            feedAdapter.initHeadingAdapter();

            {
                // Typed queries are ignored here. Searching goes through searchClick instead.
                feedAdapter.initExploreSearch(null, null, new ExploreSearchBinder.SearchListener() {
                    @Override
                    public void onQueryChanged(String query) {
                    }
                });
            }
            {
                tagController = feedAdapter.initTrendingTagAdapter(getActivity());
            }

            feedRecycler.setAdapter(feedAdapter);
        }

        // The click setup needs tagController from the block above. loadExploreMode must come
        // before setFetching and the loads, because those steps all branch on the mode.
        setupTagClicks();
        setupSearchClick();
        loadExploreMode();

        setFetching(false);

        // loading
        loadTrendingTags();
        // Both loads call setItems on feedAdapter, so they must run after the adapter exists.
        loadFeeds();

        // Reports the scroll position to the host only while the offset is below 500 px. It passes
        // the current offset and the offset minus dy, which is the previous offset. For example,
        // an offset of 300 with dy 20 sends 300 and 280.
        feedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int scrollOffset = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset = feedRecycler.computeVerticalScrollOffset();

                if (dimensionsListener == null)
                    return;

                int verticalOffset = recyclerView.computeVerticalScrollOffset();

                if (verticalOffset < 500)
                    dimensionsListener.onDimensionsChanged(TabbedActivity.nearbyTab, -1, scrollOffset, -1, scrollOffset - dy);
            }
        });

        FeedScrollTracker scrollTracker = new FeedScrollTracker();
        scrollTracker.attachTo(getActivity(), feedRecycler, layoutManager, feedAdapter);

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes every scroll listener on the list, including the offset reporter above.
        feedRecycler.clearOnScrollListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshTrending();
        onDataChanged();
    }

    /**
     * The loader reports results only through these callbacks. Each callback updates feedItems or
     * trendingFeeds and then redraws the adapter.
     */
    FeedSearchLoader.FeedListener feedListener = new FeedSearchLoader.FeedListener() {
        @Override
        public void onFeedsLoaded(ArrayList<GroupFeedData> result, boolean usedAllTags) {
            // When usedAllTags is true, the fragment enters the fetching state and keeps the
            // previous feedItems. When it is false, feedItems is replaced with result. In both
            // cases, trendingFeeds becomes a copy of result before the rebuild.
            setFetching(usedAllTags);

            if (!usedAllTags) {
                feedItems.clear();
                feedItems.addAll(result);
            }

            updateEmptyState();

            trendingFeeds = new ArrayList<>(result);
            feedAdapter.setItems(buildItems());
            feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSearchEmpty() {
            showFetchingMessage(false);
            setFetching(false);

            if (feedAdapter == null)
                return;

            // trendingFeeds now refers to the same list as feedItems, so posts later appended by
            // onFeedUpdated also show up in the next rebuild.
            trendingFeeds = feedItems;
            feedAdapter.setItems(buildItems());
            feedAdapter.notifyDataSetChanged();

            updateEmptyState();
        }

        @Override
        public void onFeedUpdated(GroupFeedData feedData, boolean fetching) {
            // Appends to the adapter's shown list directly without a rebuild, so the post appears
            // after the last row, including after any profile row.
            feedAdapter.items.add(feedData);
            feedItems.add(feedData);

            updateEmptyState();
            feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadComplete() {
            FeedListeners.handle(this);
        }

        @Override
        public void onLoadFailed() {

        }
    };

    /**
     * Created lazily with the current context, so the first call must happen while the fragment is
     * attached. getTrendingRepository follows the same rule.
     */
    FeedSearchLoader getFeedLoader() {
        if (feedLoader == null) {
            feedLoader = new FeedSearchLoader(getContext(), feedListener);
        }

        return feedLoader;
    }

    TrendingRepository getTrendingRepository() {
        if (trendingRepository == null) {
            trendingRepository = new TrendingRepository(getContext());
        }

        return trendingRepository;
    }

    void loadFeeds() {
        // Posts are not loaded in TRENDING_TAGS mode. The embedded list asks for 10 posts, and
        // TRENDING_FEEDS passes null instead of a count.
        if (!(exploreMode == ExploreFullScreenActivity.ExploreType.TRENDING_TAGS)) {
            boolean onlyHasFeeds = (exploreMode != ExploreFullScreenActivity.ExploreType.TRENDING_FEEDS);

            if (exploreMode == ExploreFullScreenActivity.ExploreType.UNDEFINED ||
                    exploreMode == ExploreFullScreenActivity.ExploreType.TRENDING_FEEDS) {
                getFeedLoader().loadFeeds(getTrendingRepository().getTrendingFeedIds(false), getTrendingRepository().getLastHardFetchTime(), onlyHasFeeds ? 10 : null);
            }
        }
    }

    void loadTrendingTags() {
        // The tags are cleared in every mode, but they are only refilled outside TRENDING_FEEDS.
        // The embedded list passes true to getTrendingTags, and the full-screen tag list passes
        // false.
        trendingTags.clear();

        if (!(exploreMode == ExploreFullScreenActivity.ExploreType.TRENDING_FEEDS)) {
            final boolean onlyHasCount = (exploreMode != ExploreFullScreenActivity.ExploreType.TRENDING_TAGS);
            trendingTags.addAll(getTrendingRepository().getTrendingTags(onlyHasCount));

            updateTrendingVisibility();
            feedAdapter.setItems(buildItems());
            feedAdapter.notifyDataSetChanged();
        }
    }

    void onDataChanged() {

    }
}
