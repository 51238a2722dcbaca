/*
 * Loads group feeds for a list of ids or a search term and reports progress to one FeedListener.
 * loadFeeds hands cached feeds from FeedStore over first, then fetches the still pending ids
 * through fetchProfiles, where each id goes through ProfileCallback and FollowCallback into
 * MainServiceThread.processFeedSnapshot. search reports local text matches at once and, for
 * hashtag searches, schedules a delayed server tag lookup whose new ids go through the same fetch
 * chain. The feeds list, searchTerm and listener are shared by these callbacks, and late lookup
 * results are dropped when searchTerm has changed.
 */
package com.welvivia.aroundme.feed2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupFeedListener;
import com.welvivia.aroundme.OtherClasses.callbacks.GroupFeedUtils;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.TrendingRepository;
import com.welvivia.aroundme.util.NetworkUtils;

import com.firebase.geofire.GeoLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FeedSearchLoader {

    /**
     * pinglistSearch is true for results from search and false for results from loadFeeds.
     */
    public interface FeedListener {
        void onFeedsLoaded(ArrayList<GroupFeedData> result, boolean pinglistSearch);

        void onSearchEmpty();

        void onFeedUpdated(GroupFeedData feed, boolean pinglistSearch);

        void onLoadComplete();

        void onLoadFailed();
    }

    Context context;
    String query;
    String searchTerm;

    /**
     * Cleared at the start of each loadFeeds and search and passed to the listener as the same
     * list object, so later changes show in the list the listener holds.
     */
    final ArrayList<GroupFeedData> feeds = new ArrayList<>();
    FeedListener listener;

    public FeedSearchLoader(Context context, FeedListener listener) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * Chains a snapshot load, then a user load, then processFeedSnapshot. A snapshot with no data
     * (a feed gone from the server) reaches the listener as onFeedRefresh.
     */
    static class ProfileCallback implements MainServiceThread.FeedChildCallback {

        final GroupFeedListener listener;
        final FeedSearchLoader loader;

        ProfileCallback(FeedSearchLoader loader, GroupFeedListener listener) {
            this.loader = loader;
            this.listener = listener;
        }

        @Override
        public void onSnapshot(DataSnapshot dataSnapshot) {
            if (dataSnapshot.getValue() == null) { //no data: the feed is gone, which the listener hears
                listener.onFeedRefresh();
                return;
            }

            // The feed's key is used to fetch its location, and the snapshot travels along in
            // FollowCallback until that location arrives.
            MainServiceThread.fetchFeedLocation(dataSnapshot.getKey(), new FollowCallback(this, dataSnapshot));
        }

        static class FollowCallback implements MainServiceThread.FollowListener {
            final ProfileCallback profile;
            final DataSnapshot snapshot;

            FollowCallback(ProfileCallback profile, DataSnapshot snapshot) {
                this.profile = profile;
                this.snapshot = snapshot;
            }

            @Override
            public void onLocation(GeoLocation user) {
                MainServiceThread.processFeedSnapshot(profile.loader.context, snapshot, user, MainServiceThread.FollowType.FOLLOWING, profile.listener, true);
            }
        }
    }

    /**
     * One ProfileCallback per id, all reporting to the same listener, so the listener hears once
     * per id; the Set keeps duplicate ids from being fetched twice.
     */
    public void fetchProfiles(Set<String> uids, GroupFeedListener listener) {
        for (String uid : uids) {
            MainServiceThread.fetchFeedStack(uid, new ProfileCallback(this, listener));
        }
    }

    /**
     * Removes ids from the caller's feedIds list as they are served from the cache, trimmed by the
     * limit or fetched, so the caller sees the list shrink.
     */
    public void loadFeeds(final ArrayList<String> feedIds, long lastSearchUpdateStamp, Integer limit) {
        long whereFetchTime = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1); //1hr stale data age
        feeds.clear();
        String[] ids = feedIds.toArray(new String[]{});

        // A hard fetch happens when the last update is more than an hour old; cached ids then stay
        // pending and are fetched again.
        boolean hardFetchCall = lastSearchUpdateStamp < whereFetchTime;

        ArrayList<GroupFeedData> cachedResults = FeedStore.getFeedsByIds(context, ids, true, limit);
        if (cachedResults != null) {
            feeds.addAll(cachedResults);

            if (listener != null) {
                listener.onFeedsLoaded(feeds, false);
            }

            if (!hardFetchCall) {
                for (GroupFeedData cached : cachedResults) {
                    if (cached.feedID != null) {
                        feedIds.remove(cached.feedID);
                    }
                }
            } else {
                // The hard fetch time is recorded only when a network is available.
                if (NetworkUtils.isNetworkAvailable(context)) {
                    TrendingRepository tr = new TrendingRepository(context);
                    tr.recordHardFetchTime();
                }
            }
        }

        // Finishes without fetching when the cache already fills the limit or no ids are pending;
        // for example, a limit of 10 with 10 cached feeds completes here.
        if ((limit != null && cachedResults != null && cachedResults.size() >= limit) || feedIds.size() <= 0) {
            if (listener != null) {
                listener.onLoadComplete();
            }
            return;
        }

        if (limit != null) { //limit from feedIds to avoid unecessary fetches
            // Example: limit 10, 4 cached and 9 pending gives fetchSize 6 and extraRemoveSize 3,
            // so the last 3 ids are dropped; a negative count removes nothing.
            int fetchSize = limit - (cachedResults != null ? cachedResults.size() : 0);
            int extraRemoveSize = feedIds.size() - fetchSize;
            for (int i = 0; i < extraRemoveSize; ++i) {
                feedIds.remove(feedIds.size() - 1); //remove from the end
            }
        }

        Set<String> fetchIds = new HashSet<>(feedIds);
        fetchProfiles(fetchIds, new GroupFeedListener() {
            @Override
            public void onFeedItemClick(GroupFeedData feedData) {
                // Feeds that are not pending, such as repeats of an id already resolved, are
                // ignored.
                if (!feedIds.contains(feedData.feedID)) {
                    return;
                }

                if (listener != null) {
                    listener.onFeedUpdated(feedData, false);
                }

                // Walks backwards so removal doesn't shift unvisited indexes; a fetched feed
                // replaces any cached copy with the same id and is appended at the end.
                for (int i = feeds.size() - 1; i >= 0; --i) {
                    if (feedData.feedID != null && feedData.feedID.equals(feeds.get(i).feedID)) {
                        feeds.remove(i);
                    }
                }
                feeds.add(feedData);
                feedIds.remove(feedData.feedID);

                // When the last pending id arrives, the loaded feeds are handed on at once, as a
                // load from the cache hands them on, and then onLoadComplete fires.
                if (feedIds.size() <= 0) {
                    if (listener != null) {
                        listener.onFeedsLoaded(feeds, false);
                        listener.onLoadComplete();
                    }
                }
            }

            @Override
            public void onFeedRefresh() {
                GroupFeedUtils.refreshFeed(this);
                // a requested feed is gone, so the load can't complete
                if (listener != null) {
                    listener.onLoadFailed();
                }
            }
        });
    }

    /**
     * Created lazily on the main looper and shared by all scheduled lookups, so clearing it
     * cancels any lookup still waiting.
     */
    Handler handler;

    static class SearchRunnable implements Runnable{
        final Context context;
        final String term;
        final ArrayList<GroupFeedData> results;
        final FeedSearchLoader loader;

        SearchRunnable(FeedSearchLoader loader, Context context, String term, ArrayList<GroupFeedData> results) {
            this.loader = loader;
            this.context = context;
            this.term = term;
            this.results = results;
        }

        @Override
        public void run() {
            // The term here is already lowercased and stripped of '#'.
            ServerRequests.getFeedsByTag(context, term, new SearchResultCallback(this));
        }

        static class SearchResultCallback implements ObjectListener {

            final SearchRunnable runnable;

            SearchResultCallback(SearchRunnable runnable) {
                this.runnable = runnable;
            }

            //reload page with fetched hashtags
            @Override
            public void onObjectAdded(Object object) {
                ArrayList<String> fetchedFeedIds = (ArrayList<String>) object;
                // A null or empty server result reports onLoadFailed.
                if (object == null || fetchedFeedIds == null || fetchedFeedIds.size() < 1) {
                    if (runnable.loader.listener != null) {
                        runnable.loader.listener.onLoadFailed();
                    }
                    return;
                }

                // Only ids missing from the local results are fetched: a server list of a, b, c
                // with b local fetches a and c.
                Set<String> cachedFeedIds = new HashSet<>(fetchedFeedIds);
                for (GroupFeedData cached : runnable.results) {
                    if (cached.feedID != null) {
                        cachedFeedIds.remove(cached.feedID);
                    }
                }

                // When every server id is already local, the search completes without fetching.
                if (cachedFeedIds.size() <= 0) {
                    if (runnable.loader.listener != null) {
                        runnable.loader.listener.onLoadComplete();
                    }
                    return;
                }

                runnable.loader.fetchProfiles(cachedFeedIds, new FeedItemCallback(this, cachedFeedIds));
            }

            @Override
            public void onObjectRemoved(Object object) {

            }

            static class FeedItemCallback implements GroupFeedListener{

                final SearchResultCallback resultCallback;
                final Set<String> cachedServerFeedIds;

                FeedItemCallback(SearchResultCallback resultCallback, Set<String> cachedServerFeedIds) {
                    this.resultCallback = resultCallback;
                    this.cachedServerFeedIds = cachedServerFeedIds;
                }

                @Override
                public void onFeedItemClick(GroupFeedData feedData) {
                    // Drops results when the current search term, normalised the same way as when
                    // scheduled, differs; a lookup for "cats" is ignored after the user searches
                    // "#dogs".
                    if (!resultCallback.runnable.term.equals(resultCallback.runnable.loader.searchTerm.trim().replaceAll("#", ""))) {
                        return;
                    }

                    if (resultCallback.runnable.loader.listener != null) {
                        resultCallback.runnable.loader.listener.onFeedUpdated(feedData, true);
                    }

                    // The search completes once each new id has reported.
                    cachedServerFeedIds.remove(feedData.feedID);

                    if (cachedServerFeedIds.size() <= 0) {
                        if (resultCallback.runnable.loader.listener != null) {
                            resultCallback.runnable.loader.listener.onLoadComplete();
                        }
                    }
                }

                @Override
                public void onFeedRefresh() {
                    GroupFeedUtils.refreshFeed(this);
                    // a found feed is gone, so the search can't complete
                    if (resultCallback.runnable.loader.listener != null) {
                        resultCallback.runnable.loader.listener.onLoadFailed();
                    }
                }
            }
        }
    }

    /**
     * Debounces lookups: each call cancels the pending one and posts a new one 2 seconds later, so
     * only the last term typed within that gap is sent.
     */
    void scheduleSearchRefresh(Context context, String s, ArrayList<GroupFeedData> results) {
        //wait for user to finish typing then reload
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        handler.removeCallbacksAndMessages(null);
        Runnable run = new SearchRunnable(this, context, s, results);
        handler.postDelayed(run, 2000L);
    }

    /**
     * A null term reuses the previous query; the term is lowercased before being stored and
     * matched.
     */
    public void search(String term, boolean hashtagSearch) {
        if (term == null) {
            term = query;
        }

        term = term.toLowerCase();
        query = term;
        searchTerm = term;

        // A blank term reports onSearchEmpty and leaves feeds as it was.
        if (term.equals("")  || term.trim().length() < 1) {
            //clear feed
            if (listener != null) {
                listener.onSearchEmpty();
            }
            return;
        }

        feeds.clear();
        // Hashtag searches prefix "#" to the local text search.
        ArrayList<GroupFeedData> results = FeedStore.searchFeedsByText(context,
                (hashtagSearch ? "#" : "") + term);
        feeds.addAll(results);

        if (hashtagSearch) {
            // "#Cats " becomes "cats"; a term made only of '#' schedules no lookup.
            String s = term.trim().replaceAll("#", "");
            if (s.length() > 0) {
                scheduleSearchRefresh(context, s, results);
            }
        }

        // Local matches are reported at once, before any delayed server lookup can add feeds.
        if (listener != null) {
            listener.onFeedsLoaded(feeds, true);
        }
    }
}
