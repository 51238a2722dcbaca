/*
 * Filters and orders stored feed posts for the feed tab. The saved own location, and with the
 * nearby filter the active saved places, form myLocations; the following filter loads the followed
 * users. A post is kept if it lies inside any radius in myLocations, or if its author is followed.
 * The sort_feed value picks the timestamp order in SQL, and values above 1 add a distance sort
 * afterwards.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.loader.content.AsyncTaskLoader;

import com.welvivia.aroundme.MainServiceThread;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupFeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserWholeData;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationDataListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.data.UserDataManager;
import com.welvivia.aroundme.feed.FeedListFragment;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * Builds the feed list from stored feeds, filtered by the filter_feed preference. With
 * FeedListFragment.deleteAllUserFeeds (per-user mode), it keeps one entry per user with seen and unseen counters.
 */
public class GroupFeedLoader extends AsyncTaskLoader<ArrayList<GroupFeedData>>
{
    public GroupFeedLoader(Context context, FeedListFragment feedListFragment, TextView tv_badge)
    {
        super(context);
    }

    /**
     * Linear scan for the first entry by this author, returning -1 if there is none; each merged
     * feed row costs one pass over the list built so far.
     */
    public static int indexOfUser(ArrayList<GroupFeedData> feedList, String userId)
    {
        for(int i = 0;i < feedList.size();i++)
        {
            if(feedList.get(i).userid.equals(userId))
                return i;
        }
        return -1;
    }

    /**
     * Only reached when the following filter is set, since wholeDatas stays null otherwise.
     */
    boolean containsUser(ArrayList<UserWholeData> contactDatas, String userId)
    {
        for(int i = 0;i < contactDatas.size();i++)
        {
            if(contactDatas.get(i).user_id.equals(userId))
                return true;
        }
        return false;
    }

    @Override
    public ArrayList<GroupFeedData> loadInBackground()
    {
        ArrayList<GroupFeedData> feedDatas = new ArrayList<>();
        Location location = HotspotUtils.getSavedLocation(getContext());
        Double latitude = location.getLatitude(), longitude = location.getLongitude();

        //Now check for filters in place
        Set<String> filters = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet("filter_feed", PrefHelper.getThreadIdSet());
        // Without the none filter the own coordinates are zeroed, so they never join myLocations;
        // the saved location object itself still serves the distance sort below.
        if(!filters.contains(""+ MainServiceThread.FILTER_NONE))
        {
            latitude = 0.0;
            longitude = 0.0;
        }

        ArrayList<LocationData> myLocations = new ArrayList<>();
        // A position with either coordinate exactly 0 is skipped as well, since both must be
        // non-zero to pass.
        if(latitude != 0 && longitude != 0)
        {
            Location location1 = new Location("source");
            location1.setLatitude(latitude);
            location1.setLongitude(longitude);
            myLocations.add(new LocationData(location1, 0));
        }
        //Load contacts from database
        ArrayList<UserWholeData> wholeDatas = null;
        if(filters.contains(""+MainServiceThread.FILTER_FOLLOWING))
            wholeDatas = UserDataManager.getUsersByFollowType(getContext(), 1);

        //Locations
        if(filters.contains(""+MainServiceThread.FILTER_NEARBY))
        {
            // With checkActive true only places whose status is 1 are delivered, synchronously, so
            // all of them are in myLocations before the cursor loop starts.
            LocationListLoader.loadLocations(getContext(), new LocationDataListener()
            {
                @Override
                public void onLocationData(LocationData locationData)
                {
                    myLocations.add(locationData);
                }
            }, true);
        }


        int sortCursor = PrefHelper.getInt2(getContext(), "sort_feed", 0);
        // Sort 0 reads rows in descending timestamp order; any other value reads them ascending.
        String bottomPart = " order by feed_timestamp " + (sortCursor != 0 ? "asc" : "desc");
        Cursor cursor = FeedStore.queryFeedsExcludingUser(getContext(), TabbedActivity.getFirebaseUser().getUid(), bottomPart);

        ArrayList<GroupFeedData> locationFeedList = new ArrayList<>(), saveableLocalItems = new ArrayList<>();
        int unseenCount = 0;
        while (cursor.moveToNext())
        {
            GroupFeedData feedData = FeedStore.readFeedFromCursor(cursor);

            //Load user data
            try
            {
                feedData.userData = UserListLoader.readUser(cursor, true);
                if (feedData.userData.user_id == null) throw new IllegalArgumentException();
            } catch (IllegalArgumentException ex)
            {
                // Unlike the call list, the post is still kept with whatever user data was read,
                // and loadUserWithDefaults is started for its author.
                MainServiceThread.loadUserWithDefaults(getContext(), feedData.userid, feedData.userData.type, null, null);
            }

            Location location2 = new Location("destination");
            location2.setLatitude(feedData.latitude);
            location2.setLongitude(feedData.longitude);

            //Load if user is nearby
            if( (filters.contains(""+MainServiceThread.FILTER_NEARBY) || filters.contains(""+MainServiceThread.FILTER_NONE)) && HotspotUtils.isWithinAnyRadius(getContext(), myLocations, new LocationData(location2, 0)))
            {
            } else if ((!filters.contains(""+ MainServiceThread.FILTER_FOLLOWING) || !containsUser(wholeDatas, feedData.userid)))
                continue;

            // Counted before merging, so in per-user mode the badge counts unseen rows, not users.
            if (feedData.ifseen == 2)
                unseenCount++;

            int idPresent = indexOfUser(feedDatas, feedData.userid);
            // With sort 0, rows arrive in descending timestamp order, so the existing entry stays
            // and only its counters grow. For example, an entry with unseen 1, seen 0 that meets
            // an unseen row becomes unseen 2, seen 0.
            if (idPresent != -1 && FeedListFragment.deleteAllUserFeeds)
            {
                int originalSize = feedDatas.size();
                int unseen = feedDatas.get(idPresent).unseen, seen = feedDatas.get(idPresent).seen;
                // With any sort but 0 the later row is newer, so it replaces the entry and carries the
                // counters over. For example, unseen 1, seen 0 plus a seen row gives unseen 1,
                // seen 1.
                if(sortCursor != 0)
                {
                    feedDatas.set(idPresent, feedData);
                    feedDatas.get(idPresent).unseen = unseen;
                    feedDatas.get(idPresent).seen = seen;
                }

                // Any ifseen other than 2 counts as seen here, unlike the initial counters below,
                // which count only 3.
                if(feedData.ifseen == 2)
                    feedDatas.get(idPresent).unseen++;
                else
                    feedDatas.get(idPresent).seen++;
            } else
            {
                // Reached for an author's first post, and for every post outside per-user mode,
                // which appends even a repeated author.
                if(FeedListFragment.deleteAllUserFeeds)
                {
                    feedData.unseen = feedData.ifseen == 2 ? 1 : 0;
                    feedData.seen = feedData.ifseen == 3 ? 1 : 0;
                }
                feedDatas.add(feedData);
            }
        }
        // Sorts 2 and 3 reorder the list by straight-line distance from the saved location: 2 puts
        // the nearest post first and 3 the farthest. For example, posts at 5 km and 1 km come out
        // as 1 km then 5 km under sort 2.
        if(sortCursor > 1)
        {
            Comparator<GroupFeedData> comparator = new Comparator<GroupFeedData>()
            {
                @Override
                public int compare(GroupFeedData o1, GroupFeedData o2)
                {
                    Location l1 = new Location(o1.location);
                    l1.setLatitude(o1.latitude);
                    l1.setLongitude(o1.longitude);
                    Location l2 = new Location(o2.location);
                    l2.setLatitude(o2.latitude);
                    l2.setLongitude(o2.longitude);
                    float distance1 = location.distanceTo(l1);
                    float distance2 = location.distanceTo(l2);
                    return Float.compare(distance1, distance2);
                }
            };
            if(sortCursor == 3)
                comparator = Collections.reverseOrder(comparator);
            Collections.sort(feedDatas, comparator);
        }
        cursor.close();

        // Only per-user mode sends the unseen total to the feed tab badge; otherwise this load
        // sends no badge update.
        if(FeedListFragment.deleteAllUserFeeds)
        {
            Intent updateBadgeIntent = new Intent("com.welvivia.aroundme.TabbedActivity.MainBroadcast");
            updateBadgeIntent.putExtra("broadcastType", 1);
            updateBadgeIntent.putExtra("tabtype", TabbedActivity.TAB_FEED);
            updateBadgeIntent.putExtra("count", unseenCount);
            getContext().sendBroadcast(updateBadgeIntent);
        }
        return feedDatas;
    }
}
