/*
 * Runs a search screen in one of three modes, chosen by an intent extra: free-text search, a given
 * list of posts, or the posts for one hashtag. In free search, each keystroke clears the result
 * lists and asks SearchSuggestions for tags, user ids and feed ids. Those ids go on to UserLoader
 * and FeedSearchLoader, whose callbacks refill the per-tab lists. Three header buttons switch a
 * single RecyclerView between the feed adapter (tags or feeds) and the contact adapter (users).
 * Three loaded flags, reset on every search, decide when the final results banner appears; the
 * other two modes load feeds once at startup and hide the search box.
 */
package com.welvivia.aroundme;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.adapters.ContactListAdapter;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.adapters.TrendingTagsAdapter;
import com.welvivia.aroundme.binders.ExploreSearchBinder;
import com.welvivia.aroundme.feed.FeedListFragment;
import com.welvivia.aroundme.util.SearchSuggestions;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.UserLoader;

import java.util.ArrayList;

public class OnlineSearchActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Search input; text changes on it drive performSearch through the watcher added in
     * setupSearchBox.
     */
    com.vanniktech.emoji.EmojiEditText FST;
    View searchSection;
    LinearLayoutManager layoutManager;
    /**
     * Holds the three tab buttons; updateTabVisibility shows it only after a tab is chosen and
     * enough tabs have content.
     */
    View itemChooseContainer;
    View hotspotsButton;
    TextView hotspotText;
    View trendingUsersButton;
    TextView trendingUsersText;
    View trendingFeedsButton;
    TextView trendingFeedsText;
    //     0: trending tags
    //     1: trending users
    //     2: trending feeds
    int selectedTab = -1;
    TrendingTagsAdapter mTrendingTagsAdapter;
    RecyclerView feedRecyclerView;
    ContactListAdapter adapter_trendingUsers;
    View selfUserImage;
    View closebtn;
    TextView empty_search;
    View empty_searchSection;
    ContentLoadingProgressBar empty_searchProgress;
    /**
     * Tag shown in FEEDS_FOR_TAGS mode, read from the "tag_text" extra in loadInitialData and used
     * as the title in updateActionBar.
     */
    String searchTag;
    /**
     * Replaced in onCreate by the "activity_status" extra, so this default only holds before
     * onCreate runs.
     */
    SearchMode searchMode = SearchMode.CUSTOM_SEARCH;
    FeedAdapter mAdapter;
    /**
     * Last feed list that did not come from cache; onSearchEmpty copies it back into temp_tagFeeds
     * so an empty search still shows posts.
     */
    ArrayList<Object> exploreFeed = new ArrayList<>();
    SearchSuggestions tagsLoader;
    /**
     * Feed results for the current search or mode; collectCurrentItems reads it for tab 2 and for
     * both feed-list modes.
     */
    ArrayList<Object> temp_tagFeeds = new ArrayList<>();

    ArrayList<TrendingTagData> temp_trendingTags = new ArrayList<TrendingTagData>();
    ArrayList<UserWholeData> temp_trendingUsers = new ArrayList<>();
    /**
     * False means no tab has been picked for the current results, so updateTabVisibility
     * auto-clicks the first non-empty tab; onResults resets it for each new result set.
     */
    boolean tabSelected = false;
    com.welvivia.aroundme.feed2.FeedSearchLoader feedLoader;
    /**
     * One flag per loader, cleared in performSearch and set by each loader's completion callback;
     * checkAllLoaded needs all three in free search.
     */
    Boolean usersLoaded = false, feedsLoaded = false, tagsLoaded = false;

    /**
     * Goes straight to the superclass back handling; it is wired to the self user image in
     * bindViews.
     */
    private void onBackClicked(View v) {
        super.onBackPressed();
    }

    /**
     * Builds a fresh list for the feed adapter from the current mode and tab. For free search with
     * selectedTab -1 or 1 it returns an empty list, because users are shown by a separate adapter.
     * For example, tab 2 with three feeds gives those three items.
     */
    ArrayList<Object> collectCurrentItems() {
        ArrayList<Object> items = new ArrayList<>();
        if (searchMode == SearchMode.CUSTOM_SEARCH) {
            if (selectedTab == 0) {
                // trending tags
                if (temp_trendingTags != null && temp_trendingTags.size() >= 1) {
                    items.addAll(temp_trendingTags);
                }
            } else if (selectedTab == 1) {
                // trending users, no feeds to show

            } else if (selectedTab == 2) {
                // trending feeds
                if (temp_tagFeeds != null) {
                    items.addAll(temp_tagFeeds);
                }
            }
        } else if (searchMode == SearchMode.CUSTOM_FEED_LIST || searchMode == SearchMode.FEEDS_FOR_TAGS) {
            if (temp_tagFeeds != null)
                items.addAll(temp_tagFeeds);
        }
        return items;
    }

    void setLoadingState(boolean showToast) {
    }

    /**
     * Setting empty text fires the TextWatcher, so this also runs performSearch with an empty
     * query and clears all result lists.
     */
    void clearSearchBox() {
        FST.setText("");
        FST.requestFocus();
    }

    /**
     * Creates the feed loader lazily on first use, so every caller shares one instance and one
     * listener.
     */
    com.welvivia.aroundme.feed2.FeedSearchLoader getFeedLoader() {
        if (feedLoader == null) {
            feedLoader = new com.welvivia.aroundme.feed2.FeedSearchLoader(this, new com.welvivia.aroundme.feed2.FeedSearchLoader.FeedListener() {
                @Override
                public void onFeedUpdated(GroupFeedData gfd, boolean fromCache) {
                    // Streams single feeds into the adapter as they arrive; only fresh, non-cache
                    // feeds are kept in exploreFeed.
                    mAdapter.items.add(gfd);
                    if (!fromCache) exploreFeed.add(gfd);
                    mAdapter.notifyDataSetChanged();
                    updateTabVisibility();
                }

                @Override
                public void onLoadFailed() {}

                @Override
                public void onLoadComplete() {
                    // Marks feeds done and re-checks whether the final banner can be shown.
                    feedsLoaded = true;
                    checkAllLoaded();
                }

                @Override
                public void onFeedsLoaded(ArrayList<GroupFeedData> items, boolean fromCache) {
                    setLoadingState(fromCache);
                    // Cached results refresh the visible list but leave exploreFeed alone, so it
                    // always holds the last fresh list.
                    if (!fromCache) {
                        exploreFeed.clear();
                        exploreFeed.addAll(items);
                    }
                    temp_tagFeeds.clear();
                    temp_tagFeeds.addAll(items);
                    // The list is rebuilt through collectCurrentItems, so the feeds only appear
                    // when the feed tab or a feed-list mode is active.
                    mAdapter.setItems(collectCurrentItems());
                    mAdapter.notifyDataSetChanged();
                    updateTabVisibility();
                }

                @Override
                public void onSearchEmpty() {
                    setLoadingState(false);
                    // The guard protects against a callback arriving before bindViews has created
                    // the adapter.
                    if (mAdapter == null) return;
                    temp_tagFeeds.clear();
                    temp_tagFeeds.addAll(exploreFeed);
                    mAdapter.setItems(collectCurrentItems());
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        return feedLoader;
    }

    /**
     * Creates the suggestions loader lazily; its results start the user and feed loads for the
     * same query.
     */
    SearchSuggestions getTagsLoader() {
        if (tagsLoader == null) {
            tagsLoader = new SearchSuggestions(this, new SearchSuggestions.SearchListener() {
                @Override
                public void onEmpty() {
                    // An empty suggestion result only hides the spinner; the loaded flags stay
                    // unset, so the final banner is not shown for it.
                    showLoading(false);
                }

                @Override
                public void onResults(ArrayList<TrendingTagData> tags, ArrayList<String> users, ArrayList<String> feedIds) {
                    // Clearing tabSelected lets updateTabVisibility auto-pick a tab again for
                    // these new results.
                    tabSelected = false;
                    searchDone = true;
                    temp_trendingTags.clear();
                    temp_trendingTags.addAll(tags);
                    temp_trendingUsers.clear();
                    temp_tagFeeds.clear();
                    // Tags arrive directly with this callback, so they count as loaded here,
                    // before the user and feed loads below start.
                    tagsLoaded = true;
                    checkAllLoaded();
                    // Both loaders get the ids from this result plus the current time; their
                    // callbacks later fill temp_trendingUsers and temp_tagFeeds and set their
                    // loaded flags.
                    getUserLoader().loadUsers(users, System.currentTimeMillis());
                    getFeedLoader().loadFeeds(feedIds, System.currentTimeMillis(), null);
                    mAdapter.setItems(collectCurrentItems());
                    mAdapter.notifyDataSetChanged();
                    updateTabVisibility();
                }
            });
        }
        return tagsLoader;
    }

    UserLoader userLoader;

    /**
     * Creates the user loader lazily; its listener feeds the trending users tab.
     */
    UserLoader getUserLoader() {
        if (userLoader == null) {
            userLoader = new UserLoader(this, new UserLoader.UserLoadListener() {
                @Override
                public void onUserLoaded(UserWholeData user, boolean fromCache) {
                    // Adds each user to the contact adapter as it loads, before the full list
                    // arrives in onUsersLoaded.
                    adapter_trendingUsers.items.add(user);
                    adapter_trendingUsers.notifyDataSetChanged();
                    updateTabVisibility();
                }

                @Override
                public void onLoadComplete() {
                    usersLoaded = true;
                    checkAllLoaded();
                }

                @Override
                public void onUsersLoaded(ArrayList<UserWholeData> items, boolean fromCache) {
                    setLoadingState(fromCache);
                    // Replaces the user list that the users tab and its item click handler index
                    // into.
                    temp_trendingUsers.clear();
                    temp_trendingUsers.addAll(items);
                    updateTabVisibility();
                }
            });
        }
        return userLoader;
    }

    /**
     * Free search hides the toolbar and clears the title; the other two modes hide the search box
     * and title the bar with "#tag" or "Posts".
     */
    void updateActionBar() {
        if (searchMode == SearchMode.CUSTOM_SEARCH) {
            toolbar.setVisibility(View.GONE);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(MessageFormatter.applyMarkdownSpans(this, "", false));
        } else if (searchMode == SearchMode.FEEDS_FOR_TAGS) {
            searchSection.setVisibility(View.GONE);
            getSupportActionBar().setTitle(MessageFormatter.applyMarkdownSpans(this, "#" + searchTag, true));
        } else if (searchMode == SearchMode.CUSTOM_FEED_LIST) {
            searchSection.setVisibility(View.GONE);
            getSupportActionBar().setTitle(MessageFormatter.applyMarkdownSpans(this, "Posts", true));
        }
    }

    /**
     * In free search, the banner waits until tags, users and feeds have all reported. It then
     * chooses between "results" and "no results" by whether any of the three lists is non-empty.
     * The feed-list modes only wait for feeds and just hide the spinner.
     */
    void checkAllLoaded() {
        if (searchMode == SearchMode.CUSTOM_SEARCH) {
            if (usersLoaded && feedsLoaded && tagsLoaded) {
                setShowResultsState(temp_trendingUsers.size() > 0 || temp_tagFeeds.size() > 0 || temp_trendingTags.size() > 0);
            }
        } else if (searchMode == SearchMode.FEEDS_FOR_TAGS) {
            if (feedsLoaded) showLoading(false);
        } else if (searchMode == SearchMode.CUSTOM_FEED_LIST) {
            if (feedsLoaded) showLoading(false);
        }
    }

    /**
     * Shows each tab button only when its list has items. The first visible one in the order tags,
     * users, feeds is clicked automatically if no tab has been selected yet.
     */
    void updateTabVisibility() {
        if (temp_trendingTags.size() > 0) {
            hotspotsButton.setVisibility(View.VISIBLE);
            if (!tabSelected) {
                hotspotsButton.callOnClick();
                tabSelected = true;
            }
        } else hotspotsButton.setVisibility(View.GONE);
        if (temp_trendingUsers.size() > 0) {
            trendingUsersButton.setVisibility(View.VISIBLE);
            if (!tabSelected) {
                trendingUsersButton.callOnClick();
                tabSelected = true;
            }
        } else trendingUsersButton.setVisibility(View.GONE);
        if (temp_tagFeeds.size() > 0) {
            trendingFeedsButton.setVisibility(View.VISIBLE);
            if (!tabSelected) {
                trendingFeedsButton.callOnClick();
                tabSelected = true;
            }
        } else trendingFeedsButton.setVisibility(View.GONE);
        // the chooser is shown only when at least two of the three tab buttons are visible
        boolean showAbr = tabSelected && (trendingFeedsButton.getVisibility() + trendingUsersButton.getVisibility() + hotspotsButton.getVisibility() <= 8);
        if (showAbr) itemChooseContainer.setVisibility(View.VISIBLE);
        else itemChooseContainer.setVisibility(View.GONE);
    }

    /**
     * Free search loads nothing here; its data only comes from typing in the search box.
     */
    void loadInitialData() {
        if (searchMode == SearchMode.CUSTOM_FEED_LIST) {
            showLoading(true);
            // Expects the caller to put a serializable ArrayList of feed ids under "feedIdList".
            ArrayList<String> feedIdList = (ArrayList<String>) getIntent().getSerializableExtra("feedIdList");
            getFeedLoader().loadFeeds(feedIdList, System.currentTimeMillis(), null);

        } else if (searchMode == SearchMode.FEEDS_FOR_TAGS) {
            showLoading(true);
            searchTag = getIntent().getStringExtra("tag_text");
            // Stores the tag first, since updateActionBar, called after this in onCreate, builds
            // the title from it.
            getFeedLoader().search(searchTag, true);
        }
    }

    /**
     * Binds every view and builds both adapters; it must run before anything that touches FST,
     * mAdapter or the tab buttons.
     */
    void bindViews() {
        selfUserImage = findViewById(R.id.selfUserImage);
        selfUserImage.setOnClickListener(v -> onBackClicked(v));
        itemChooseContainer = findViewById(R.id.itemChooseContainer);
        itemChooseContainer.setVisibility(View.GONE);
        hotspotsButton = findViewById(R.id.hostspotsButton);
        hotspotText = findViewById(R.id.hotspotText);
        trendingUsersText = findViewById(R.id.trendingUsersText);
        trendingFeedsText = findViewById(R.id.trendingFeedsText);
        trendingUsersButton = findViewById(R.id.trendingUserButton);
        trendingFeedsButton = findViewById(R.id.trendingFeedsButton);
        // One listener serves all three tab buttons. It greys all three labels, then decides by
        // view id which adapter to attach and which label to highlight in blue.
        View.OnClickListener trendingHeaderButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabSelected = true;
                hotspotText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_400));
                MessageFormatter.tintCompoundDrawable(getApplicationContext(), hotspotText, 0, R.color.grey_400);
                trendingUsersText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_400));
                MessageFormatter.tintCompoundDrawable(getApplicationContext(), trendingUsersText, 0, R.color.grey_400);
                trendingFeedsText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_400));
                MessageFormatter.tintCompoundDrawable(getApplicationContext(), trendingFeedsText, 0, R.color.grey_400);
                if (v.getId() == hotspotsButton.getId()) {
                    selectedTab = 0;
                    mAdapter.setItems(collectCurrentItems());
                    // Tags and feeds share mAdapter, so the adapter is re-attached after the users
                    // tab may have swapped it out.
                    feedRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    hotspotText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_500));
                    MessageFormatter.tintCompoundDrawable(getApplicationContext(), hotspotText, 0, R.color.blue_500);
                } else if (v.getId() == trendingUsersButton.getId()) {
                    selectedTab = 1;
                    // The users tab swaps the RecyclerView to the contact adapter, filled from
                    // temp_trendingUsers.
                    adapter_trendingUsers.setItems(temp_trendingUsers);
                    feedRecyclerView.setAdapter(adapter_trendingUsers);
                    adapter_trendingUsers.notifyDataSetChanged();
                    trendingUsersText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_500));
                    MessageFormatter.tintCompoundDrawable(getApplicationContext(), trendingUsersText, 0, R.color.blue_500);
                } else if (v.getId() == trendingFeedsButton.getId()) {
                    selectedTab = 2;
                    mAdapter.setItems(collectCurrentItems());
                    feedRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    trendingFeedsText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blue_500));
                    MessageFormatter.tintCompoundDrawable(getApplicationContext(), trendingFeedsText, 0, R.color.blue_500);
                }


            }
        };
        hotspotsButton.setOnClickListener(trendingHeaderButtonClickListener);
        trendingUsersButton.setOnClickListener(trendingHeaderButtonClickListener);
        trendingFeedsButton.setOnClickListener(trendingHeaderButtonClickListener);
        searchSection = findViewById(R.id.search_section);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int part = displaymetrics.widthPixels;
        Configuration config = getResources().getConfiguration();
        // Takes the shorter screen side in both orientations. For example, a 1080x2340 portrait
        // screen gives 1080, and in landscape its metrics are 2340 wide and 1080 high, so height
        // gives 1080 again.
        int newWidth = config.orientation == Configuration.ORIENTATION_LANDSCAPE ? height : part;
        // Looks up the signed-in user's own data by the Firebase user id; it is passed to the
        // explore search header below.
        UserWholeData selfUser = com.welvivia.aroundme.data.UserDataManager.getUserById(this, TabbedActivity.getFirebaseUser().getUid());
        feedRecyclerView = findViewById(R.id.feedRView);
        feedRecyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter_trendingUsers = new ContactListAdapter(this, temp_trendingUsers, false, false, false, new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(OnlineSearchActivity.this, Profile_Activity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The click position indexes temp_trendingUsers, so that list must match the rows
                // the adapter shows.
                intent.putExtra("userid", temp_trendingUsers.get(position).user_id);
                startActivity(intent);
            }
        });
        mAdapter = new FeedAdapter(this, exploreFeed, feedRecyclerView, true, newWidth);
        mAdapter.initHeadingAdapter();
        // Queries set from the explore header are written into FST, which fires the TextWatcher
        // and starts a search. FST is bound a few lines below, which works because this callback
        // only reads it when it runs.
        mAdapter.initExploreSearch(null, selfUser, new ExploreSearchBinder.SearchListener() {
            @Override
            public void onQueryChanged(String query) {
                FST.setText(query);
            }
        });
        // The tag adapter is built by mAdapter, so setupTagClicks can only run after this line.
        mTrendingTagsAdapter = mAdapter.initTrendingTagAdapter(this);
        feedRecyclerView.setAdapter(mAdapter);
        FST = (com.vanniktech.emoji.EmojiEditText) findViewById(R.id.search_box);
        findViewById(R.id.search_container);
        empty_search = (TextView) findViewById(R.id.empty_search);
        empty_searchSection = findViewById(R.id.empty_searchSection);
        empty_searchProgress = findViewById(R.id.empty_searchProgress);
        empty_searchSection.setVisibility(View.GONE);
        closebtn = findViewById(R.id.quote_dismiss);
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearchBox();
            }
        });
    }

    /**
     * Set when suggestion results arrive.
     */
    boolean searchDone;

    /**
     * Only free search reacts. It empties all three lists and both adapters first, so stale
     * results never mix with the new query. It then resets the loaded flags before starting the
     * suggestions search.
     */
    public void performSearch(String query, boolean userInput) {
        if (searchMode == SearchMode.CUSTOM_SEARCH) {
            showLoading(true);
            temp_tagFeeds.clear();
            temp_trendingUsers.clear();
            temp_trendingTags.clear();
            updateTabVisibility();
            mAdapter.setItems(collectCurrentItems());
            mAdapter.notifyDataSetChanged();
            adapter_trendingUsers.setItems(temp_trendingUsers);
            adapter_trendingUsers.notifyDataSetChanged();
            tagsLoaded = feedsLoaded = usersLoaded = false;
            getTagsLoader().search(query);
        }
    }

    void setupSearchBox() {
        // Focus goes to the box only in free search; the other modes hide the search section.
        if (searchMode == SearchMode.CUSTOM_SEARCH) FST.requestFocus();
        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every character change, so each keystroke restarts the whole search.
                performSearch(s.toString(), true);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        FST.addTextChangedListener(mTextWatcher);
    }

    /**
     * Opens a new instance of this activity in FEEDS_FOR_TAGS mode for the tapped tag.
     */
    void setupTagClicks() {
        mTrendingTagsAdapter.setListener(new TrendingTagsAdapter.OnTagClickListener() {
            @Override
            public void onTagClick(TrendingTagData data) {
                Intent in = new Intent(OnlineSearchActivity.this, OnlineSearchActivity.class);
                in.putExtra("activity_status", SearchMode.FEEDS_FOR_TAGS);
                // Strips '#' and newlines, so "#food\n" becomes "food"; updateActionBar adds the
                // '#' back in the title.
                in.putExtra("tag_text", data.hashTag.replace("#", "").replace("\n", ""));
                startActivity(in);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Only three menu groups are handled here; returning false for any other group lets normal
        // menu handling continue.
        int groupId = item.getGroupId();
        if (groupId == R.id.context_menu_trending_profiles ||
                groupId == R.id.context_menu_trending_tags ||
                groupId == R.id.context_menu_feed_list) {
        } else return false;

        if (groupId == R.id.context_menu_trending_tags) {
            // The tag comes from a static field on the adapter, set outside this method; with none
            // set, the event is still consumed.
            TrendingTagData selectedItem = TrendingTagsAdapter.selectedTag;
            if (selectedItem == null) return true;
            final String hashtext = selectedItem.hashTag;
            switch (item.getItemId()) {
                case R.id.action_tag_not_interested:
                    new com.welvivia.aroundme.data.TrendingRepository(this).addTagToBlacklist(hashtext);
                    break;
                case R.id.action_tag_report:
                    FeedDialogs.showProgress(this, null, R.string.reporting_tag_as_inappropriate, true);
                    // Reporting shows a progress dialog for one second, then dismisses it and
                    // blacklists the tag, the same as "not interested".
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FeedDialogs.dismissProgress();
                            new com.welvivia.aroundme.data.TrendingRepository(OnlineSearchActivity.this).addTagToBlacklist(hashtext);
                        }
                    }, 1000);
                    break;
            }
        } else if (groupId == R.id.context_menu_feed_list) {
            // -1 means no feed row is targeted. The item at pos must be a GroupFeedData for the
            // cast below, and the position is reset afterwards so a stale index is not reused.
            int pos = mAdapter.contextMenuPosition;
            if (pos == -1) return false;
            String userid = ((GroupFeedData) mAdapter.items.get(pos)).userid;
            FeedListFragment.onFeedItemMenuAction(this, item.getItemId(), mAdapter, pos, userid);
            mAdapter.contextMenuPosition = -1;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callers must pass a SearchMode under "activity_status"; every mode branch in this class
        // compares against this field.
        searchMode = (SearchMode) getIntent().getSerializableExtra("activity_status");
        setContentView(R.layout.online_search_activity);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The order matters: views and adapters first, then the search box watcher, then data
        // loading (which sets searchTag), then the title that reads searchTag, then the tag clicks
        // that need mTrendingTagsAdapter.
        bindViews();
        setupSearchBox();
        loadInitialData();
        updateActionBar();
        setupTagClicks();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            Intent i = new Intent(getApplicationContext(), ProfileSettings.class);
            // Opens the settings screen for the signed-in user's own id.
            i.putExtra("userid", TabbedActivity.getFirebaseUser().getUid());
            startActivity(i);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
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
    protected void onStart() {
        super.onStart();
        // Marks the user online while the screen is visible; onStop clears it before the
        // superclass stops.
        com.welvivia.aroundme.data.OnlineStatusTracker.Heartbeat.setOnline(true);
    }


    @Override
    public void onStop() {
        com.welvivia.aroundme.data.OnlineStatusTracker.Heartbeat.setOnline(false);
        super.onStop();
    }

    /**
     * The message depends on the mode: "Fetching..." for both feed-list modes and "Searching..."
     * for free search. The flag toggles both the message section and the spinner.
     */
    void showLoading(boolean show) {
        if (searchMode == SearchMode.FEEDS_FOR_TAGS) {
            empty_search.setText("Fetching...");
        } else if (searchMode == SearchMode.CUSTOM_FEED_LIST) {
            empty_search.setText("Fetching...");
        } else {
            empty_search.setText("Searching...");
        }
        empty_searchSection.setVisibility(show ? View.VISIBLE : View.GONE);
        empty_searchProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Always hides the spinner, then shows the banner with the current search box text. With no
     * results, showLoading(false) hides the section first, and the section is then made visible
     * again to show the "no results" text.
     */
    void setShowResultsState(boolean showResults) {
        empty_searchProgress.setVisibility(View.GONE);
        if (!showResults) {
            showLoading(false);
            empty_searchSection.setVisibility(View.VISIBLE);
            empty_search.setText(MessageFormatter.applyMarkdownSpans(this, getString(R.string.no_results_found_for, FST.getText().toString()), true));
            empty_searchProgress.setVisibility(View.GONE);
        } else {
            empty_search.setText(MessageFormatter.applyMarkdownSpans(this, getString(R.string.showing_results_for, FST.getText().toString()), true));
            empty_searchSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed between launches of this activity as a serializable intent extra.
     */
    public enum SearchMode {CUSTOM_SEARCH, CUSTOM_FEED_LIST, FEEDS_FOR_TAGS}

    ;
}
