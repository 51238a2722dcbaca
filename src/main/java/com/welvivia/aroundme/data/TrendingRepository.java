/*
 * Caches trending tags, user ids and feed ids from the server in preferences through PrefHelper,
 * and reads them back filtered against local blacklists. fetchTrending requests new data when
 * forced or when the last successful fetch is over eight minutes old. saveTrendingData splits the
 * response into three raw JSON strings and announces the update by broadcast. The getters parse
 * those strings on each call and pass the arrays to the collect methods, which drop blacklisted
 * entries, dedupe tags and apply an optional cap.
 */
package com.welvivia.aroundme.data;

import android.content.Context;
import android.content.Intent;

import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectActions;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.api.ServerRequests;
import com.welvivia.aroundme.util.ContactSyncManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrendingRepository {
    /**
     * Used for every preference read and write and for the broadcast.
     */
    Context context;


    /**
     * Field names in the server's trending JSON; the tag object holds one array per circle under
     * the three circle keys.
     */
    public static String KEY_TRENDING_TAGS = "trendingTags";
    public static String KEY_COUNTRY_CIRCLE = "countryCircle";
    public static String KEY_FRIENDS_CIRCLE = "friendsCircle";
    public static String KEY_NEARBY_CIRCLE = "nearbyCircle";
    public static String KEY_TRENDING_USER_IDS = "trendingUserIds";
    public static String KEY_TRENDING_FEED_IDS = "trendingFeedIds";

    public TrendingRepository(Context applicationContext) {
        this.context=applicationContext;
    }


    /**
     * Returns -1 when the first draw is 0.4 or less and isNearby is false. Otherwise it takes a
     * random fraction of size modulo 15, returns size if that is 0, and raises it to at least 2.
     * For example, size 40 with draw 0.5 gives 20 % 15 = 5, draw 0.01 gives 0 and returns 40, and
     * a result of 1 becomes 2.
     */
    public static int randomCount(int size, boolean isNearby){
        if (Math.random()>0.4 || isNearby ){
            double random = Math.random();
            int min = 2;
            int cap = 15;
            int i = (int) (random * (double) size) % cap;
            if (i < 1){ return size; }
            return Math.max(min, i);
        }
        return -1;
    }


    /**
     * Appends each element's feed_feedID in order, stopping after limit elements when limit is
     * set; feeds are not checked against any blacklist.
     */
    void collectFeedIds(ArrayList<String> feedIds, JSONArray jsonArray, Integer limit) throws JSONException {
        for (int i=0,j=0; i<jsonArray.length() && (limit==null || i < limit);i++,j++){
            String feed_feedID = jsonArray.getJSONObject(j).getString("feed_feedID");
            feedIds.add(feed_feedID);
        }
    }



    /**
     * Appends tags from one circle array with the given context type; j counts tags this call has
     * added net, and the loop stops once j reaches limit.
     */
    void collectTrendingTags(ArrayList<String> existingTags, ArrayList<TrendingTagData> trendingTagDataArrayList, JSONArray jsonArray, Integer limit, int trendingContextType) throws JSONException {
        for (int i=0,j=0; i<jsonArray.length() && (limit==null || j < limit);i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            TrendingTagData trendingTagData = new TrendingTagData();
            trendingTagData.hashTag = jsonObject.getString("tag_text");
            trendingTagData.postCount = jsonObject.getInt("tag_count");
            trendingTagData.trendingContextType = trendingContextType;

            // A tag already collected is removed from both parallel lists at the same index, so it
            // appears once, at the end, with the later context type. j drops so the re-add below
            // nets zero, and a duplicate does not use up this circle's limit. For example, with
            // limit 2, country gives [a,b], and friends [a,c,d] ends as [b,a,c,d].
            if (existingTags.contains(trendingTagData.hashTag)) {
                int i1 = existingTags.indexOf(trendingTagData.hashTag);
                trendingTagDataArrayList.remove(i1);
                existingTags.remove(i1);
                j--;
            }

            // The blacklist is re-read from preferences for every tag, so a tag added via
            // addTagToBlacklist is hidden on the next read of the cache.
            if (!isTagBlacklisted(trendingTagData.hashTag)) {
                trendingTagDataArrayList.add(trendingTagData);
                existingTags.add(trendingTagData.hashTag);
                j++;
            }
        }
    }

    /**
     * The limit counts only ids that pass the blacklist, so skipped ids do not shrink the result;
     * ids are not deduplicated.
     */
    void collectUserIds(ArrayList<String> trendingUserIds, JSONArray jsonArray, Integer limit) throws JSONException {
        for (int i=0,j=0; i<jsonArray.length() && (limit==null || j < limit);i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String userId = jsonObject.getString("userId");

            if (!isUserBlacklisted(userId)) {
                trendingUserIds.add(userId);
                j++;
            }
        }
    }

    /**
     * Stores the hashtag with the current time in a JSON object kept as a string; re-adding a tag
     * only overwrites its time. If the stored string fails to parse, the blacklist is left
     * unchanged.
     */
    public void addTagToBlacklist(String hashtag){
        String rawJSON = PrefHelper.getString2(context,"pref_trending_tags_blacklist","{}");
        try {
            JSONObject jsonObject = new JSONObject(rawJSON);
            jsonObject.put(hashtag,System.currentTimeMillis());
            PrefHelper.putString2(context,"pref_trending_tags_blacklist",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same scheme as the tag blacklist, under its own preference key.
     */
    public void addUserToBlacklist(String userId){
        String rawJSON = PrefHelper.getString2(context,"pref_trending_users_blacklist","{}");
        try{
            JSONObject jsonObject = new JSONObject(rawJSON);
            jsonObject.put(userId,System.currentTimeMillis());
            PrefHelper.putString2(context,"pref_trending_users_blacklist",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 until recordHardFetchTime has run; this is a separate timestamp from the one
     * fetchTrending checks.
     */
    public  long getLastHardFetchTime(){
        return PrefHelper.getLong2(context,"pref_last_trending_hard_fetch",0);
    }
    /**
     * With limit set, returns at most the first 10 cached ids. A parse error part-way keeps the
     * ids collected before it, which may be none.
     */
    public  ArrayList<String> getTrendingFeedIds(boolean limit){
        ArrayList<String> trendingFeedIds = new ArrayList<>();

        try {
            String rawJSON = PrefHelper.getString2(context,"pref_trending_feeds","[]");
            JSONArray jsonArray = new JSONArray(rawJSON);
            collectFeedIds(trendingFeedIds, jsonArray, limit ? 10 :  null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trendingFeedIds;
    }

    /**
     * Merges the circles in a fixed order (country, friends, nearby) with context types 1, 2 and
     * 3. With limit set, each circle adds at most 2 tags net. An unparsable cache gives an empty
     * list, and an error in one circle does not stop the others.
     */
    public  ArrayList<TrendingTagData> getTrendingTags(boolean limit){
        ArrayList<TrendingTagData> trendingTagDataArrayList = new ArrayList<>();
        ArrayList<String> existingTags = new ArrayList<>();

        JSONObject rawJSONObject = null;

        try {
            String rawJSON = PrefHelper.getString2(context,"pref_trending_tags","{}");
            rawJSONObject = new JSONObject(rawJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (rawJSONObject == null){
            return trendingTagDataArrayList;
        }

        /*remove duplicates*/
        if (rawJSONObject.has(KEY_COUNTRY_CIRCLE)) {
            try {
                JSONArray jsonArray = rawJSONObject.getJSONArray("countryCircle");
                collectTrendingTags(existingTags,trendingTagDataArrayList,jsonArray, limit ? 2 : null, 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (rawJSONObject.has(KEY_FRIENDS_CIRCLE)) {
            try {
                JSONArray jsonArray = rawJSONObject.getJSONArray("friendsCircle");
                collectTrendingTags(existingTags,trendingTagDataArrayList,jsonArray, limit ? 2 : null,2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (rawJSONObject.has(KEY_NEARBY_CIRCLE)) {
            try {
                JSONArray jsonArray = rawJSONObject.getJSONArray("nearbyCircle");
                collectTrendingTags(existingTags,trendingTagDataArrayList,jsonArray, limit ? 2 : null,3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return trendingTagDataArrayList;
    }

    /**
     * With limit set, the result holds at most 2 non-blacklisted ids.
     */
    public ArrayList<String> getTrendingUserIds(boolean limit){
        ArrayList<String> trendingUserIds = new ArrayList<>();

        try {
            String rawJSON = PrefHelper.getString2(context,"pref_trending_users","[]");
            JSONArray jsonArray = new JSONArray(rawJSON);
            collectUserIds(trendingUserIds, jsonArray, limit ? 2 :  null);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trendingUserIds;
    }

    /**
     * Overwrites each cached section present in the response and leaves absent sections as they
     * were. It then broadcasts the Explore list update even if no section was present.
     */
    void saveTrendingData(JSONObject jsonObject) throws JSONException {
        {
            if (jsonObject.has(KEY_TRENDING_TAGS)) {
                PrefHelper.putString2(context, "pref_trending_tags", jsonObject.get(KEY_TRENDING_TAGS).toString());
            }
        }{
            if (jsonObject.has(KEY_TRENDING_USER_IDS)) {
                PrefHelper.putString2(context, "pref_trending_users", jsonObject.get(KEY_TRENDING_USER_IDS).toString());
            }
        }{
            if (jsonObject.has(KEY_TRENDING_FEED_IDS)) {
                PrefHelper.putString2(context, "pref_trending_feeds", jsonObject.get(KEY_TRENDING_FEED_IDS).toString());
            }
        }
        {
            Intent intent = new Intent("TabFragment_Explore.Explore_List_Updated");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Only key presence is tested and the stored times are not compared, so entries never expire
     * here.
     */
    boolean isTagBlacklisted(String hashtag){
        String blacklist = PrefHelper.getString2(context,"pref_trending_tags_blacklist","{}");
        try {
            JSONObject jsonObject = new JSONObject(blacklist);
            return jsonObject.has(hashtag);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isUserBlacklisted(String userId){
        String rawJSON = PrefHelper.getString2(context,"pref_trending_users_blacklist","{}");
        if (rawJSON==null){return false;}
        try {
            JSONObject jsonObject = new JSONObject(rawJSON);
            return jsonObject.has(userId);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }


    public void fetchTrending(boolean force){
        // Defaults to 0, so the first call on a fresh install always fetches.
        long last_trending_fetch = PrefHelper.getLong2(context, "pref_last_trending_fetch", 0);
        // The cutoff is eight minutes ago: a fetch saved at 10:00 is outdated from 10:08.
        long savedAge = System.currentTimeMillis()-TimeUnit.MINUTES.toMillis(8);
        boolean isOutdated = last_trending_fetch < savedAge;

        if (force || isOutdated){
            // Sends the signed-in user's uid and the country ISO code from ContactSyncManager; the
            // result comes back through the listener.
            ServerRequests.postTrending(context, TabbedActivity.getFirebaseUser().getUid(), ServerRequests.buildParams("country_iso", ContactSyncManager.getCountryCode(context)), new ObjectListener() {
                        @Override
                        public void onObjectAdded(Object object) {
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject((String)object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The fetch time is saved whenever the response parses as JSON, even
                            // if saving a section then failed, so further calls skip fetching for
                            // eight minutes unless forced.
                            if (jsonObject!=null) {
                                try {
                                    saveTrendingData(jsonObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                PrefHelper.putLong2(context,"pref_last_trending_fetch",System.currentTimeMillis());
                            }
                        }

                        @Override
                        public void onObjectRemoved(Object object) {
                            // Forwards removal events to ObjectActions.applyObject together with
                            // this listener.
                            ObjectActions.applyObject(this,object);
                        }
                    });
        }
    }

    /**
     * Stores the current time under the key read by getLastHardFetchTime; fetchTrending neither
     * reads nor writes it.
     */
    public void recordHardFetchTime() {
        PrefHelper.putLong2(context,"pref_last_trending_hard_fetch",System.currentTimeMillis());
    }
}
