/*
 * Turns a typed query into suggestions from the server. search lowercases and stores the query,
 * then either reports onEmpty at once or schedules a request 2 s later on the main looper. Each
 * new schedule cancels the pending one, so only the last query typed within 2 s is sent. The JSON
 * reply is split into tag rows, user ids and feed id strings, which go to the listener's
 * onResults.
 */
package com.welvivia.aroundme.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welvivia.aroundme.OtherClasses.DataTypes.TrendingTagData;
import com.welvivia.aroundme.OtherClasses.callbacks.ObjectListener;
import com.welvivia.aroundme.api.ServerRequests;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchSuggestions {

    SearchListener listener;
    Context context;
    Handler handler;
    /**
     * Last stored query, already lowercased; search(null) reuses it.
     */
    String query;

    /**
     * Stores the listener and context only; no handler exists until the first non-empty search.
     */
    public SearchSuggestions(Context context, SearchListener listener){
        this.listener = listener;
        this.context = context;
    }

    void scheduleSearch(Context context, String query){
        // Created once and then reused, so the cancel below also reaches callbacks posted by
        // earlier searches.
        if (handler==null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Dropping every pending callback is the debounce: typing c, ca, caf within 2 s sends only
        // caf.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ServerRequests.searchOnline(context, query,
                        new ObjectListener() {
                            @Override
                            public void onObjectAdded(Object object) {
                                // Replies that are not a String are ignored, and a reply that is
                                // not valid JSON returns without calling the listener.
                                if (object instanceof String){
                                    String s=(String)object;

                                    JSONObject jsonObject=null;
                                    try {
                                        jsonObject = new JSONObject(s);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        return;
                                    }

                                    ArrayList<TrendingTagData> tags =
                                            new ArrayList<>();

                                    // Each list is read on its own: a missing key leaves that list
                                    // empty, and a bad entry ends that list but keeps the entries
                                    // already read.
                                    if (jsonObject.has("tagsList")){
                                        try {
                                            JSONArray jsonArray = jsonObject.getJSONArray("tagsList");
                                            for (int i=0; i<jsonArray.length(); i++){
                                                JSONObject jsonObject1 =
                                                        jsonArray.getJSONObject(i);
                                                TrendingTagData t=new TrendingTagData();
                                                // Each tag row needs tag_text and tag_count;
                                                // trendingContextType is set to -1 for every tag
                                                // built here.
                                                t.hashTag = jsonObject1.getString("tag_text");
                                                t.postCount = jsonObject1.getInt("tag_count");
                                                t.trendingContextType =-1;

                                                tags.add(t);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    ArrayList<String> userIds = new ArrayList<>();

                                    if (jsonObject.has("userList")){
                                        try {
                                            JSONArray jsonArray = jsonObject.getJSONArray("userList");
                                            for (int i=0; i<jsonArray.length(); i++){
                                                userIds.add(jsonArray.getString(i));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    ArrayList<String> feedIdStrings = new ArrayList<>();

                                    if (jsonObject.has("feedsList")){
                                        try {
                                            JSONArray jsonArray = jsonObject.getJSONArray("feedsList");
                                            for (int i=0; i<jsonArray.length(); i++){
                                                feedIdStrings.add(jsonArray.getString(i));
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Read once into a local so the null check and the call see
                                    // the same listener.
                                    SearchListener currentListener = listener;
                                    if (currentListener!=null)
                                        currentListener.onResults(tags, userIds, feedIdStrings);
                                }
                            }

                            @Override
                            public void onObjectRemoved(Object object) {

                            }
                        });
            }
        }, 2_000);
    }

    /**
     * A null query repeats the last stored query, or is empty when none is stored yet. Queries are
     * lowercased before they are stored, so "Cafe" and "cafe" are the same search.
     */
    public void search(String query){
        if (query==null){
            query = this.query == null ? "" : this.query;
        }
        query = query.toLowerCase();
        this.query = query;

        // A query of only spaces counts as empty, so onEmpty fires and no request is scheduled; a
        // request already pending stays scheduled.
        if (query.equals("") || query.trim().length()<1){
            SearchListener listener = this.listener;
            if (listener!=null) {
                listener.onEmpty();
            }
        }
        else if (query.length()>0){
            scheduleSearch(context, query);
        }
    }

    /**
     * onEmpty is called directly from search, while onResults comes from the server callback.
     */
    public interface SearchListener{

        void onResults(ArrayList<TrendingTagData> tags, ArrayList<String> users, ArrayList<String> feedIdStrings);
        void onEmpty();
    }
}
