/*
 * Shows the call history in a reversed, bottom-stacked RecyclerView, filled by a CallListLoader
 * with id 9 that is restarted and forced each time the fragment resumes. onLoadFinished copies
 * each result into callItems, the same list object the adapter was built with, then refreshes the
 * adapter and toggles the "no items" view. The search action filters by user name only on submit,
 * handing the adapter a new list, while an empty query hands back callItems. Item actions come
 * back through CommentActionListener: reply and share call WebCallActivity.placeOutgoingCall with
 * true or false, and accept opens the user's profile screen.
 */
package com.welvivia.aroundme.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.CallListData;
import com.welvivia.aroundme.OtherClasses.callbacks.dialog.CommentActionListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCallActivity;
import com.welvivia.aroundme.WebRTC.AroundCall.WebCall_UserProfile;
import com.welvivia.aroundme.adapters.CallListAdapter;
import com.welvivia.aroundme.loaders.CallListLoader;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

public class CallListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<CallListData>>, CommentActionListener {

    //User list elements
    ArrayList<CallListData> callItems = new ArrayList<>();
    /**
     * Built in onCreateView over callItems; until then it is null, which filterCalls checks for
     * before restoring the full list.
     */
    public CallListAdapter adapter;
    private LinearLayoutManager layoutManager;

    RecyclerView listView;
    LinearLayout noItemsView;

    TextView emptyText;

    //broadcast receiver that reloads the call list; it is never registered
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        reloadCallList();
        adapter.notifyDataSetChanged(); //this will display the changed elements

        }
    };


    public CallListFragment() {
        super();
    }

    /**
     * Any receiver registered for this action gets broadcastType 1, the calls tab index and a
     * count of 0.
     */
    public static void sendMainBroadcast(Context ctx){
        Intent i = new Intent("com.welvivia.aroundme.TabbedActivity.MainBroadcast");
        i.putExtra("broadcastType", 1);
        i.putExtra("tabtype", TabbedActivity.callsTab);
        i.putExtra("count", 0);
        ctx.sendBroadcast(i);

    }

    @Override
    public void onCommentReply(String userId) {
        WebCallActivity.placeOutgoingCall(getActivity(), userId, true);
    }

    @Override
    public void onCommentShare(String userId) {
        WebCallActivity.placeOutgoingCall(getActivity(), userId, false);

    }

    /**
     * The flag is not read; t must be a CallListData or the cast throws ClassCastException, and
     * the profile screen receives that call's user id under "userid".
     */
    @Override
    public <T> void accept(T t, Integer flag) {
        //opens the profile of the user of the selected call item.
        CallListData item = (CallListData) t;
        Intent intent = new Intent(getActivity(), WebCall_UserProfile.class);
        intent.putExtra("userid", item.callData.userid);
        startActivity(intent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * restarts the call list loader and forces a new load.
     */

    public void reloadCallList() {
        // restartLoader drops any existing loader with id 9 and builds a new one through
        // onCreateLoader, so the pending badge count is read again; forceLoad then starts the load
        // at once instead of waiting for the loader to start itself.
        getLoaderManager().restartLoader(9, null, this).forceLoad();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tabbed_call_window, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search_tabbed).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering runs only from this callback, and onQueryTextChange leaves the list unchanged.
                filterCalls( query);
                // Returning false leaves the SearchView's own submit handling in place after the
                // list is filtered.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_call_list, container, false);
        /// Look up the recyclerview in the fragment layout
        listView = (RecyclerView) rootView.findViewById(R.id.rView);

        noItemsView = (LinearLayout) rootView.findViewById(R.id.noItemsAvailable);
        noItemsView.setVisibility(View.GONE);
        LinearLayout updateInfoArea = (LinearLayout) rootView.findViewById(R.id.updateInfoArea);
        emptyText = (TextView) rootView.findViewById(R.id.empty_search);


        // reverseLayout true with stackFromEnd puts index 0 at the bottom and fills upward, so
        // with items [A, B, C] the screen shows C on top and A at the bottom.
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);

        listView.setNestedScrollingEnabled(true);


        // The adapter keeps this callItems reference, which is why onLoadFinished clears and
        // refills the list instead of assigning a new one.
        adapter = new CallListAdapter(getActivity(), callItems, getActivity());
        adapter.setCallActionListener(this);

        listView.setAdapter(adapter);



        // Without this call onCreateOptionsMenu is not invoked and the search action never
        // appears.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**===================================================================================================
     *
     *                                     LIFECYCLE EVENTS
     *
     * ====================================================================================================
     */

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the list after returning from a call or profile
        // screen.
        reloadCallList();
    }

    /**===================================================================================================
     *
     *                                  CALL LIST LOADER MANAGER
     *                                     LOADER CALLBACKS
     *====================================================================================================
     */

    @Override
    public Loader<ArrayList<CallListData>> onCreateLoader(int id, Bundle args) {
        // The calls tab's pending badge count is read when the loader is created, and
        // reloadCallList recreates the loader on each reload.
        return new CallListLoader(getActivity(), TabbedActivity.pendingBadges[TabbedActivity.callsTab]);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<CallListData>> loader, ArrayList<CallListData> callList) {
        // Clearing and refilling in place keeps the adapter and callItems pointing at the same
        // list.
        this.callItems.clear();
        this.callItems.addAll(callList);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * reset  loader; nothing to do here.
     * @param loader
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<CallListData>> loader) {
    }

    /**
     * shows the empty view when there is no call available.
     */
    void updateEmptyView(){
        // Checks the full callItems list, not a filtered one; an empty search result is shown
        // through emptyText instead.
        if(callItems.size() ==0){
            noItemsView.setVisibility(View.VISIBLE);
        }else{
            noItemsView.setVisibility(View.GONE);
        }
    }


    /**
     * when user choose to filter based on string pattern.
     * @param pattern
     */
    public void filterCalls(String pattern) {
        // An empty query hands the adapter the full callItems list and hides the "no results"
        // text; if the view has not been created yet it returns with nothing to update.
        if(pattern.equals("")) {
            if(adapter==null)return;
            emptyText.setVisibility(View.GONE);
            adapter.setCallList(this.callItems);
            adapter.notifyDataSetChanged();
            return;
        }

        ArrayList<CallListData> filteredCalls = new ArrayList<CallListData>();
        // The match ignores case, so "an" matches "Anna"; walking from the last index down stores
        // the matches in reverse order, so matching [A, B, C] yields [C, B, A].
        for(int i=callItems.size()-1; i>=0; i--){
            if(callItems.get(i).userData.user_name.toLowerCase().contains(pattern.toLowerCase())){
                filteredCalls.add(callItems.get(i));
            }
        }
        if(filteredCalls.size()==0){
            // The query is formatted into the "no results" string so the message names what was
            // searched.
            emptyText.setText(getString(R.string.no_results_found_for, pattern));
            emptyText.setVisibility(View.VISIBLE);
        }else{
            emptyText.setVisibility(View.GONE);
        }
        adapter.setCallList(filteredCalls);
        adapter.notifyDataSetChanged();
    }

}
