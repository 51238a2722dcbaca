/*
 * Shows the feed tab as a list of group feeds. onCreateView builds the recycler, chips,
 * swipe-refresh and rail, then starts loader 5. The loader's results arrive in onLoadFinished,
 * which fills feedItems in place, may insert one trending-profile card and updates the empty view.
 * A FEED_UPDATED broadcast either reloads the rail or restarts that loader, and an
 * aroundme.NEWFEED broadcast turns each received media item into a feed through sendMediaToFeed.
 * Searches go through a separate, lazily created FeedSearchLoader whose callbacks swap the
 * adapter's items. onCreateOptionsMenu must run before the search-view and search-type handlers,
 * because they use the optionsMenu field it sets.
 */
package com.welvivia.aroundme.feed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welvivia.aroundme.Comments.CommentsDialogFragment;
import com.welvivia.aroundme.FeedBackReportActivity;
import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.BinderDataTypes.TrendingProfileData;
import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.MediaData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.DimensionsListener;
import com.welvivia.aroundme.OtherClasses.callbacks.FeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationListener2;
import com.welvivia.aroundme.OtherClasses.callbacks.UserStateListener;
import com.welvivia.aroundme.OtherClasses.decoration.DateTagDecoration;
import com.welvivia.aroundme.PopUp_Notification;
import com.welvivia.aroundme.Profile_Activity;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.UploadActivity;
import com.welvivia.aroundme.Views.AroundFeedRailView;
import com.welvivia.aroundme.Views.CustomMakers.AroundSearchView;
import com.welvivia.aroundme.Views.CustomMakers.NotificationTag;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.MediaUtils;
import com.welvivia.aroundme.data.PermissionHelper;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.TrendingRepository;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.loaders.GroupFeedLoader;
import com.welvivia.aroundme.util.FeedShareHelper;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.feed2.FeedListeners;
import com.welvivia.aroundme.feed2.FeedSearchLoader;
import com.welvivia.aroundme.listeners.feed.FeedScrollTracker;

import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.Set;

/**
 * Feed tab list. Receives group feeds from the loader through onLoadFinished(), and keeps two broadcast
 * receivers that live from onCreate to onDestroy, longer than any one view.
 */
public class FeedListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<GroupFeedData>> {
  /**
   * Static, so shared by every instance. Both delete buttons in confirmDeleteFeed read it: when
   * true they remove all feeds of the author through deleteFeedForAll, and when false only the
   * chosen feed through deleteFeedFromPhone.
   */
  public static boolean deleteAllUserFeeds = false;
  public static double lat = 0, lng = 0;

  View sortChip;
  TextView sortStatusText, filterStatusText;
  FeedScrollTracker feedScrollHelper;
  /**
   * The hosting activity, cast in onAttach. The scroll listener in onCreateView sends it offsets
   * while the list is near its top.
   */
  DimensionsListener hostListener;

  /**
   * Set in onCreateOptionsMenu. onSearchViewToggled and updateSearchTypeIcon dereference it, so
   * they rely on the menu already being created.
   */
  Menu optionsMenu;

  NotificationTag notificationTag;

  RecyclerView feedRecycler;

  FeedAdapter feedAdapter;

  /**
   * Created in onCreateView and passed to the FeedAdapter constructor. onLoadFinished clears and
   * refills this same list before notifying the adapter, and onSearchEmpty hands it back to
   * setItems to restore the loader's results.
   */
  ArrayList<Object> feedItems;
  SwipeRefreshLayout refreshLayout; LinearLayout emptyView;

  AroundFeedRailView feedRail;
  Context appContext;
  FeedMediaReceiver feedBroadcastReceiver;
  FeedSearchLoader feedLoader;

  View filterChip; private LinearLayoutManager layoutManager;

  /**
   * Handles FEED_UPDATED. An intent with "self" true, as sent by sendFeedUpdated(c, true), only
   * reloads the rail. Any other intent, including the filter dialog's broadcast that carries no
   * extra and so defaults to false, restarts the feed loader.
   */
  private BroadcastReceiver feedUpdateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getBooleanExtra("self", false)) {
        // The receiver stays registered while no view exists, and loadFeedRail touches feedRail,
        // so it runs only when a view is present.
        if (getView() != null) {
          loadFeedRail();
        }
      } else if (feedAdapter != null) {
        restartFeedLoader();
        feedAdapter.notifyDataSetChanged();
      }
    }
  };

  /**
   * position must point at a GroupFeedData entry. The TrendingProfileData card that onLoadFinished() inserts
   * would fail this cast. Ids not listed here do nothing.
   */
  public static void onFeedItemMenuAction(Context c, int id, FeedAdapter adapter, int position, String itemOwnerID) {
    GroupFeedData currentFeed = (GroupFeedData) adapter.items.get(position);

    switch (id) {
      case R.id.report_post:
        FeedBackReportActivity.startReport(c, currentFeed.feedID);
      break;

      case R.id.view_profile: {
        Intent i = new Intent(c, Profile_Activity.class);
        i.putExtra("userid", itemOwnerID);
        c.startActivity(i);
      }
      break;

      case R.id.comment_now: {
        // Last case, so the missing break has no effect.
        CommentsDialogFragment.showComments(c, currentFeed.feedID);
      }

    }
  }

  /**
   * Sends the last saved location with both coordinates written as strings.
   * HotspotUtils.getSavedLocation must return a location, because its getters are called without a
   * check.
   */
  public static void requestFeedUpdate(Context c) {
    Intent i = new Intent("GET_FEED_UPDATED");

    Location current = HotspotUtils.getSavedLocation(c);
    i.putExtra("lat", String.valueOf(current.getLatitude()));
    i.putExtra("lng", String.valueOf(current.getLongitude()));
    c.sendBroadcast(i);
  }

  public FeedListFragment() {
  }


  /**
   * Holds the results delivered by the search loader, separate from feedItems, which holds the
   * group loader's results.
   */
  ArrayList<GroupFeedData> feedData = new ArrayList<>();
  /**
   * True means a submitted query is searched as plain text. The search-type menu item flips it,
   * and opening or closing the search view resets it to false.
   */
  boolean textSearchMode = false;

  /**
   * Expects a serializable "mediaarray" list of MediaData in the intent and passes each entry, in
   * order, to sendMediaToFeed. The extra must be present, because the list is read without a null
   * check.
   */
  class FeedMediaReceiver extends BroadcastReceiver {

    ArrayList<MediaData> pendingMedia;

    @Override
    public void onReceive(Context c, Intent i) {

      pendingMedia = (ArrayList<MediaData>) i.getSerializableExtra("mediaarray");

      for (int num = 0; num < pendingMedia.size(); num++) {
        sendMediaToFeed(pendingMedia.get(num));
      }
    }
  }

  /**
   * Always loader id 5 with this fragment as callback, so every restart ends in onLoadFinished() replacing
   * feedItems.
   */
  void restartFeedLoader() {
    LoaderManager.getInstance(this).restartLoader(5, null, this).forceLoad();
  }

  public void showFilterDialog() {
    // Rebuilds the options menu before the dialog opens.
    getActivity().invalidateOptionsMenu();
    FeedDialogs.showFeedFilterDialog(getActivity(), new FeedDialogs.ChoiceListener() {
      @Override
      public void onClick(int which) {
        // Only choice 1 acts. It broadcasts FEED_UPDATED, which feedUpdateReceiver takes as a
        // non-self update and answers by restarting the loader, then redraws the menu and the
        // filter chip icon.
        if (which == 1) {
          Intent i = new Intent();
          i.setAction("FEED_UPDATED");
          getActivity().sendBroadcast(i);

          getActivity().invalidateOptionsMenu();
          updateFilterIcon();
        }
      }
    });
  }

  /**
   * Creates the search loader on first use and reuses that one instance for every later query. Its
   * callbacks replace or extend the adapter's items without going through onLoadFinished.
   */
  FeedSearchLoader getFeedLoader() {
    if (feedLoader == null) {
      feedLoader = new FeedSearchLoader(getContext(), new FeedSearchLoader.FeedListener() {
        @Override
        public void onFeedsLoaded(ArrayList<GroupFeedData> feeds, boolean isCached) {
          feedData.clear();
          feedData.addAll(feeds);

          // The adapter gets a fresh copy of feedData, so later changes to feedData are not seen
          // by the adapter until they are passed in again.
          feedAdapter.setItems(new ArrayList<Object>(feedData));
          feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSearchEmpty() {
          // The adapter may not exist yet if a search reports back before onCreateView has run.
          if (feedAdapter == null) {
            return;
          }

          feedData.clear();
          // Restores the group loader's list, including any trending card, in place of the empty
          // search result.
          feedAdapter.setItems(feedItems);
          feedAdapter.notifyDataSetChanged();
          setLoading(false);
        }

        @Override
        public void onFeedUpdated(GroupFeedData updatedFeed, boolean isCached) {
          // Each incremental result is appended to both feedData and the adapter's current list,
          // so the two lists stay the same length.
          feedData.add(updatedFeed);
          feedAdapter.items.add(updatedFeed);
          feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onLoadFailed() {
        }

        @Override
        public void onLoadComplete() {
          FeedListeners.handle(this);
        }
      });
    }

    return feedLoader;
  }

  public NotificationTag getNotificationTag() {
    return notificationTag;
  }

  void updateEmptyView() {
    if (feedItems.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
    } else {
      emptyView.setVisibility(View.GONE);
    }
  }

  /**
   * Builds a feed from the media for the signed-in user. Both callbacks only reload the rail, so
   * the main list is not refreshed here.
   */
  public void sendMediaToFeed(MediaData mediaData) {
    FeedShareHelper.createFeed(getActivity(), mediaData, UserDataManager.getUserById(getActivity(), TabbedActivity.getFirebaseUser().getUid()), new FeedListener() {
      @Override
      public void onFeedLiked(FeedData liked) {
        loadFeedRail(); }


      @Override
      public void onFeedClicked(FeedData clickedFeed) {
        loadFeedRail(); }
    });
  }

  public void onSearchQuery(String query, boolean textSearch) {
    // A query is a hashtag search only if its first character is '#'. For example, "#cats" with
    // textSearch false searches by tag, while "#cats" with textSearch true, "cats", or a null
    // query searches by text.
    boolean isHashTagSearch = (query != null && query.length() > 0 && query.charAt(0) == '#');

    getFeedLoader().search(query, isHashTagSearch && !textSearch); }

  /**
   * Expanding keeps the locations and filter items at SHOW_AS_ACTION_IF_ROOM; collapsing rebuilds
   * the whole menu. In both cases the mode goes back to hashtag and the search-type item is
   * hidden.
   */
  public void onSearchViewToggled(boolean isExpand) {
    if (isExpand) {
      optionsMenu.findItem(R.id.action_openlocations).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      optionsMenu.findItem(R.id.action_feed_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    } else {
      getActivity().invalidateOptionsMenu();
    }

    textSearchMode = false;
    updateSearchTypeIcon(false);
    optionsMenu.findItem(R.id.action_feed_searchtype).setVisible(false);
  }


  public void showSortDialog() {
    // Every sort choice restarts the feed loader; the selected value itself is not used here.
    FeedDialogs.showSortDialog(getActivity(), new FeedDialogs.SortListener() {
      @Override
      public void onSortSelected(int sort) {
        restartFeedLoader();
      }
    });
  }

  /**
   * Hides the rail first. It is only reloaded when the storage permission check passes, using the
   * activity's LoaderManager with id 456 and the rail as the callbacks. This method never makes
   * the rail visible again.
   */
  void loadFeedRail() {
    feedRail.setVisibility(View.GONE);
    if (PermissionHelper.checkStoragePermissionWithRequest(appContext, false)) {
      Bundle b = new Bundle();
      b.putString("userid", TabbedActivity.getFirebaseUser().getUid());
      LoaderManager.getInstance(getActivity()).restartLoader(456, b, feedRail);
    }
  }

  void updateFilterIcon() {
    // Reads the filter set saved in preferences, falling back to PrefHelper's default set when
    // none has been saved.
    Set<String> threadIds = PreferenceManager.getDefaultSharedPreferences(getActivity())
        .getStringSet("filter_feed", null);

    if (threadIds == null) {
      threadIds = PrefHelper.getThreadIdSet();
    }

    // Counts how many of the three default filter ids are selected. For example, {NONE, FOLLOWING}
    // gives 2, which is below 3, so the filled accent icon marks the feed as narrowed; all three
    // give 3 and the outline icon.
    int defaultFilterSize = (threadIds.contains(MainServiceThread.FILTER_NONE + "") ? 1 : 0)
        + (threadIds.contains(MainServiceThread.FILTER_FOLLOWING + "") ? 1 : 0)
        + (threadIds.contains(MainServiceThread.FILTER_NEARBY + "") ? 1 : 0);

    if (defaultFilterSize < 3) {
      filterStatusText.setCompoundDrawablesWithIntrinsicBounds(null
          , androidx.core.content.ContextCompat.getDrawable(appContext, R.drawable.ic_filter_filled_fg)
          , null
          , null);

      MessageFormatter.tintCompoundDrawable(appContext, filterStatusText, 1, R.color.colorAccent);
    } else {
      filterStatusText.setCompoundDrawablesWithIntrinsicBounds(null
          , androidx.core.content.ContextCompat.getDrawable(appContext, R.drawable.ic_filter_outline_fg)
          , null
          , null);

      MessageFormatter.tintCompoundDrawable(appContext, filterStatusText, 1, R.color.arnd_text_color_secondary);
    }
  }

  /**
   * Shows the text icon in text mode and the hashtag icon otherwise.
   */
  void updateSearchTypeIcon(boolean isText) {
    if (isText) {
      optionsMenu.findItem(R.id.action_feed_searchtype)
          .setIcon(getActivity().getResources().getDrawable(R.drawable.ic_text_fg));
    } else {
      optionsMenu.findItem(R.id.action_feed_searchtype)
          .setIcon(getActivity().getResources().getDrawable(R.drawable.ic_hashtag_fg));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Media results for request codes 5, 21 and 28 are consumed by handleMediaResult and stop
    // here.
    if (resultCode == Activity.RESULT_OK) {

      if (handleMediaResult(getActivity(), data, requestCode)) {
        return;
      }
    }

    // Code 6 is a picked image. It goes to UploadActivity as numberType 6 with forChat 0, and that
    // activity's result comes back as code 15.
    if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
      Uri selectedImageUri = data.getData();

      Intent i = new Intent(getActivity().getApplicationContext(), UploadActivity.class);
      i.putExtra("numberType", 6);
      i.putExtra("uri", selectedImageUri.toString());
      i.putExtra("forChat", 0);

      startActivityForResult(i, 15);
    }

    // Code 7 follows the same path as code 6, with numberType 7, forChat 2 and result code 1.
    if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
      Uri selectedImageUri = data.getData();

      Intent i = new Intent(getActivity().getApplicationContext(), UploadActivity.class);
      i.putExtra("numberType", 7);
      i.putExtra("uri", selectedImageUri.toString());
      i.putExtra("forChat", 2);

      startActivityForResult(i, 1);
    }

    if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
      data.getStringExtra("text");
      data.getStringExtra("uri");
      data.getStringExtra("locname");
      data.getIntExtra("numberType", 0);
      data.getIntExtra("visibility", 4);
      System.currentTimeMillis();
    }
  }

  @Override
  public void onAttach(Context context) {
    // The context is kept until onDetach clears it. loadFeedRail and updateFilterIcon use it.
    super.onAttach(context); appContext = context;

    try {
      // The host activity must implement DimensionsListener. Otherwise attaching fails with a
      // ClassCastException.
      hostListener = (DimensionsListener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " must implement OnHeadlineSelectedListener"); }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Only menus of this list's group are handled. contextMenuPosition -1 means no row was
    // long-pressed.
    if (item.getGroupId() != R.id.context_menu_feed_list) {
      return false;
    } else if (feedAdapter.contextMenuPosition == -1) {
      return false; }

    // The stored position must point at a GroupFeedData; the trending card inserted by
    // onLoadFinished is a different type.
    GroupFeedData currentFeed = (GroupFeedData) feedAdapter.items.get(feedAdapter.contextMenuPosition);

    String userid = currentFeed.userid;
    switch (item.getItemId()) {
      case R.id.delete_post: {
        long timestamp = currentFeed.timestamp;
        // Only the author id, feed id and timestamp are passed; the choice of what to delete is
        // made in the dialog.
        confirmDeleteFeed(userid, currentFeed.feedID, timestamp);
      }

      break; case R.id.block_post: {
        // Passes the row position so the callback can redraw that row after the block state
        // changes.
        blockUser(currentFeed.userData, feedAdapter.contextMenuPosition);
      }
    }

    // Also runs for delete and block ids, which onFeedItemMenuAction ignores. It must come before
    // the reset below because it reads contextMenuPosition.
    onFeedItemMenuAction(getContext(), item.getItemId(), feedAdapter, feedAdapter.contextMenuPosition, userid);

    feedAdapter.contextMenuPosition = -1;

    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Both receivers are registered on the activity. onDestroy must unregister them on the same
    // activity.
    feedBroadcastReceiver = new FeedMediaReceiver();
    registerAppReceiver(feedBroadcastReceiver, new IntentFilter("aroundme.NEWFEED"));
    IntentFilter feedUpdated = new IntentFilter("FEED_UPDATED");
    registerAppReceiver(feedUpdateReceiver, feedUpdated);
  }

  /**
   * From Android 13 on, receivers are registered as not exported, so broadcasts from other apps
   * are not delivered; earlier versions use the plain two-argument form.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      getActivity().registerReceiver(receiver, filter);
    }
  }

  @Override
  public androidx.loader.content.Loader<ArrayList<GroupFeedData>> onCreateLoader(int id, Bundle args) {
    // Ignores id and args and always builds a GroupFeedLoader with the pending badge count for the
    // feeds tab.
    return new GroupFeedLoader(getActivity(), this, TabbedActivity.pendingBadges[TabbedActivity.feedsTab]);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.tabbed_feed_window, menu);

    optionsMenu = menu;

    notificationTag = (NotificationTag) menu.findItem(R.id.action_view_requests)
          .getActionView();

    // The request icon opens the notification popup in request mode.
    notificationTag.setOnClickListener(FeedListFragment.this::onNotificationTagClick);
    notificationTag.setImage(R.drawable.ic_user_plus_fg);
    notificationTag.setImageColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.fg_toolbar));
    notificationTag.setState(NotificationTag.STATE_DEFAULT, false);

    AroundSearchView searchView = (AroundSearchView) menu.findItem(R.id.action_search_tabbed)
        .getActionView();
    searchView.setQueryHint(getContext().getString(R.string.search_feed_hint));
    searchView.setOnSearchViewEventListener(new AroundSearchView.SearchViewEventListener() {
      @Override
      public void onSearchExpanded() {
        onSearchViewToggled(true);
      }

      @Override
      public void onSearchCollapsed() {
        onSearchViewToggled(false);
      }
    });

    searchView.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Uses the current text/hashtag mode. Returning false leaves SearchView's default submit
        // handling in place.
        onSearchQuery(query, textSearchMode);
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        return false;
      }
    });

    // Needs filterStatusText from onCreateView to exist when the menu is created.
    updateFilterIcon();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_feed_list, container, false);
    setHasOptionsMenu(true);
    // A location is saved only when reverse geocoding finds an address. requestFeedUpdate later
    // reads this saved location.
    TabbedActivity.requestLocationUpdate(new LocationListener2() {
      @Override
      public void onLocationChanged(Location location) {
        Address address = HotspotUtils.reverseGeocode(getActivity(), location);
        if (address != null) {
          HotspotUtils.saveLocation(getActivity(), location, address);
        }
      }
    }, getActivity());

    feedRecycler = (RecyclerView) rootView.findViewById(R.id.rView);
    filterChip = rootView.findViewById(R.id.filter_chip);
    sortChip = rootView.findViewById(R.id.sort_chip);
    filterChip.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showFilterDialog();
      }
    });

    sortChip.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showSortDialog();
      }
    });

    sortStatusText = (TextView) rootView.findViewById(R.id.sortStatusText);
    filterStatusText = (TextView) rootView.findViewById(R.id.filterStatusText);

    MessageFormatter.tintCompoundDrawable(getActivity(), sortStatusText, 1, R.color.arnd_text_color_secondary);
    MessageFormatter.tintCompoundDrawable(getActivity(), filterStatusText, 1, R.color.arnd_text_color_secondary);

    feedRecycler.setNestedScrollingEnabled(true);
    layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
    // Top-down order with newest data first, as delivered by the loader.
    layoutManager.setReverseLayout(false);
    layoutManager.setStackFromEnd(false);

    feedRail = (AroundFeedRailView) rootView.findViewById(R.id.feedRail);
    // The rail's touch events are consumed with no action.
    feedRail.setTouchListener(new MapsFragment.TouchListener() {
      @Override
      public void onTouched() {

      }
    });

    feedRail.setVisibility(View.VISIBLE);

    feedRecycler.setLayoutManager(layoutManager);
    ProgressDialog feedLoadingProgressDialog = new ProgressDialog(getActivity());

    // A new list is made for each view, before the adapter is built on it and before
    // restartFeedLoader can deliver results.
    feedItems = new ArrayList<>();

    emptyView = (LinearLayout) rootView.findViewById(R.id.noItemsAvailable);
    emptyView.setVisibility(View.GONE);

    // loadFeedRail sets the rail back to GONE right after it was made visible.
    loadFeedRail();

    DisplayMetrics displayMetrics = new DisplayMetrics();
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // In landscape the height is the shorter side, so the adapter gets the portrait width in
    // either orientation. For example, a 1080x2340 screen turned to landscape reports 2340x1080,
    // and 1080 is used.
    int width = displayMetrics.widthPixels;
    boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

    if (isLandscape) {
      width = displayMetrics.heightPixels;
    }

    feedAdapter = new FeedAdapter(getActivity(), feedItems, feedRecycler, false, width);
    feedRecycler.setAdapter(feedAdapter);

    // The load-more callbacks have empty bodies, so reaching the end of the list starts no further
    // load.
    feedAdapter.setLoadMoreListener(new UserStateListener() {
      @Override
      public void onUserStateReset() {
      }

      @Override
      public void onUserStateChanged(UserWholeData toUser) {
      }
    });

    refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshFeedList);
    // Requests a server update, replays the slide-up animation and stops the spinner at once,
    // without waiting for new data.
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        requestFeedUpdate(getActivity());

        runLayoutAnimation(feedRecycler);
        refreshLayout.setRefreshing(false);
      }
    });

    feedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
      int scrollOffset = 0;

      // Reports the scroll offset to the host while the list is near its top
      @Override
      public void onScrolled(RecyclerView recyclerView, int dX, int dY) {
        scrollOffset = feedRecycler.computeVerticalScrollOffset();

        if (hostListener != null && recyclerView.computeVerticalScrollOffset() < 500) {
          // Sends the current offset and the offset before this step. For example, an offset of
          // 300 after dY 20 reports 300 and 280. Nothing is sent once the offset reaches 500.
          hostListener.onDimensionsChanged(TabbedActivity.feedsTab, -1, scrollOffset, -1, scrollOffset - dY);
        }
      }
    });

    DateTagDecoration dateTagDecoration = new DateTagDecoration(getContext(), feedAdapter, false);
    feedRecycler.addItemDecoration(dateTagDecoration);

    feedScrollHelper = new FeedScrollTracker();
    feedScrollHelper.attachTo(getActivity(), feedRecycler, layoutManager, feedAdapter);
    // The first load; its results arrive in onLoadFinished.
    restartFeedLoader();

    return rootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Undoes the registrations made in onCreate; the receivers must be registered on the same
    // activity.
    getActivity().unregisterReceiver(feedBroadcastReceiver);
    getActivity().unregisterReceiver(feedUpdateReceiver);

    System.gc();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Removes the scroll listener, which refers to this view's recycler, when the view goes away.
    feedRecycler.clearOnScrollListeners();
  }

  @Override
  public void onDetach() {
    super.onDetach();

    // After this, loadFeedRail and updateFilterIcon have no context to use.
    appContext = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_feed_searchtype:
        // Flips the mode and re-runs the search with a null query, which the loader gets as a
        // non-hashtag search.
        textSearchMode = !textSearchMode;
        updateSearchTypeIcon(textSearchMode);
        onSearchQuery(null, textSearchMode);
      break;

      case R.id.action_feedback:
        startActivity(new Intent(getActivity(), FeedBackReportActivity.class)); break;
      }

    // The filter item is handled outside the switch but ends in the same super call.
    if (item.getItemId() == R.id.action_feed_filter) {
      showFilterDialog();
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Request code 10: when the first permission is granted, the rail is reloaded and a feed
    // update is requested.
    if (requestCode == 10) {

      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        loadFeedRail();

        requestFeedUpdate(getActivity());
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onLoadFinished(androidx.loader.content.Loader<ArrayList<GroupFeedData>> loader, ArrayList<GroupFeedData> feedBundle) {
    // Replaces the contents in place, because the adapter was built on this list. feedBundle must
    // not be null.
    feedItems.clear();
    feedItems.addAll(feedBundle);

    if (feedItems.size() > 0) {
      // randomCount returns -1 to skip the card. For example, with 10 feeds and a result of 4, the
      // card goes in at index 4 and the list grows to 11.
      int randomPosition = TrendingRepository.randomCount(feedItems.size(), false);

      if (randomPosition != -1) {
        TrendingProfileData profileData = new TrendingProfileData();
        feedItems.add(randomPosition, profileData);
      }
    }

    feedAdapter.notifyDataSetChanged();
    // Counts the trending card too, but the card is only added when there is at least one feed.
    updateEmptyView();
  }

  @Override
  public void onLoaderReset(androidx.loader.content.Loader<ArrayList<GroupFeedData>> loader) {
  }


  /**
   * Toggles the block state. The callback stores the new block type on the user object and redraws
   * only the row at the position captured when the block was requested.
   */
  void blockUser(UserWholeData u, int itemAtPosition) {
    UserDataManager.toggleBlock(getContext(), u.user_id, u.type, u.blockType, new UserDataManager.BlockCallback() {
      @Override
      public void onBlockChanged(int blockType) {
        u.blockType = blockType;
        feedAdapter.notifyItemChanged(itemAtPosition);
      }
    });
  }

  /**
   * Cancel only dismisses the dialog. "DELETE FEED" is offered only for the signed-in user's own
   * posts; "DELETE FROM PHONE" is offered for every post. Both buttons take the same
   * deleteAllUserFeeds branch.
   */
  void confirmDeleteFeed(final String userid, final String feedid, final long timestamp) {
    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
    builder.setMessage("Delete feed?");
    builder.setCancelable(true);
    builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
      }
    });

    if (userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
      builder.setPositiveButton("DELETE FEED", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          if (deleteAllUserFeeds) {
            deleteFeedForAll(userid);
          } else {
            deleteFeedFromPhone(feedid);
          }

          dialog.dismiss();
        }
      });
    }

    builder.setNegativeButton("DELETE FROM PHONE", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if (deleteAllUserFeeds) {
          deleteFeedForAll(userid);
        } else {
          deleteFeedFromPhone(feedid);
        }

        dialog.dismiss();
      }
    });

    builder.create().show();
  }

  void deleteFeedFromPhone(String feedid) {
    // Removes the feed from the local store, then reloads so the list is rebuilt without it.
    FeedStore.getInstance(getActivity()).deleteFeed(getActivity(), feedid);

    restartFeedLoader();
    feedAdapter.notifyDataSetChanged();
  }

  void deleteFeedForAll(String userid) {
    // Removes every stored feed by this author, then reloads the list.
    FeedStore.getInstance(getActivity()).deleteUserFeeds(getActivity(), userid);

    restartFeedLoader();
    feedAdapter.notifyDataSetChanged();
  }

  void setLoading(boolean loading) {
  }

  /**
   * Opens the notification popup alone, showing requests.
   */
  private void onNotificationTagClick(View notTag) {
    Intent popupImmediate = new Intent(getContext(), PopUp_Notification.class);
    popupImmediate.putExtra("soloActivity", true);
    popupImmediate.putExtra("soloActivity_isRequest", true);

    startActivity(popupImmediate);
  }

  /**
   * Scales the bitmap so its longer side equals bubbleSizePixel while keeping the aspect ratio.
   * For example, with a size of 100, a 400x200 bitmap becomes 100x50, a 200x400 bitmap becomes
   * 50x100, and a square bitmap takes the else branch and becomes 100x100.
   */
  public static Bitmap scaleBitmap(Bitmap bitmap, int bubbleSizePixel) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();

    float ratio = (float) width / (float) height;

    if (ratio > 1) {
      width = bubbleSizePixel; height = (int) (width / ratio);
    } else {
      height = bubbleSizePixel; width = (int) (height * ratio);
    }

    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }

  /**
   * With self true, the listening fragment only reloads its rail; with false, it restarts its feed
   * loader.
   */
  public static void sendFeedUpdated(Context c, boolean self) {
    Intent intent = new Intent();
    intent.putExtra("self", self);
    intent.setAction("FEED_UPDATED");
    c.sendBroadcast(intent);
  }

  /**
   * Code 5 copies the returned media into the public feed-send directory and opens the copy once
   * it is saved. Code 21 opens the media as type 1 and code 28 as type 3. Any other code returns
   * false. data must carry a URI for these codes.
   */
  public static boolean handleMediaResult(Activity a, Intent data, int requestCode) {
    boolean handled = true;

    if (requestCode == 5) {
      MediaUtils.saveUriToDirectory(a, data.getData(), MediaUtils.MediaDirType.PUBLIC_FEED_SEND_DIR, 2, new MediaUtils.MediaSaveCallback() {
        public void onFailed() { }

        public void onSaved(Uri cameraMediaPath, boolean shouldScan) {
          TabbedActivity.openMediaFile(a, cameraMediaPath.toString(), 2, 2, null);
        }

      });

    } else if (requestCode == 21 || requestCode == 28) {
      int type = (requestCode == 21 ? 1 : 3);
      TabbedActivity.openMediaFile(a, data.getData().toString(), type, 2, null);
    } else {
      handled = false;
    }

    return handled;
  }

  /**
   * Sets the slide-up controller, refreshes all rows and schedules the animation so that it plays
   * on the next layout pass.
   */
  private void runLayoutAnimation(final RecyclerView recyclerView) {
    final Context context = recyclerView.getContext();
    final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.recycler_layout_slideup);

    recyclerView.setLayoutAnimation(controller);
    recyclerView.getAdapter().notifyDataSetChanged();
    recyclerView.scheduleLayoutAnimation();
  }
}
