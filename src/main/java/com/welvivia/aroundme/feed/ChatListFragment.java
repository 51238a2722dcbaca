/*
 * Shows the chat list in the same bottom-stacked RecyclerView layout as the call list, loaded by a
 * ChatListLoader with id 6 that is restarted on resume, on a "CHAT_UPDATED" broadcast and when the
 * hidden-chats option is toggled. The hidden-chats flag lives in the static showHidden, is read
 * from preferences in onCreate, written back from the menu and passed to each new loader. While
 * resumed, the fragment is stored in the static activeInstance so the static helpers
 * updateMessageSeen and notifyChatUpdated can reach its list; onPause clears it, so both helpers
 * do nothing while no chat list is resumed. Searching filters by user name on every text change.
 */
package com.welvivia.aroundme.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.welvivia.aroundme.OtherClasses.DataTypes.ChatListData;
import com.welvivia.aroundme.OtherClasses.callbacks.DimensionsListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.adapters.ChatListAdapter;
import com.welvivia.aroundme.data.PrefHelper;
import com.welvivia.aroundme.loaders.ChatListLoader;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;

public class ChatListFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<ChatListData>> {

    /**
     * Static, so every instance shares it; onCreateLoader reads it when each loader is built.
     */
    public static boolean showHidden = false;

    //User list elements
    ArrayList<ChatListData> chatItems = new ArrayList<>();
    public ChatListAdapter adapter;
    private LinearLayoutManager layoutManager;

    RecyclerView listView;
    LinearLayout noItemsView;

    TextView emptyText;

    //broadcast receiver to reload data when the chats are updated
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        // The new data arrives later in onLoadFinished, which refreshes the adapter again.
        reloadChats(true);
        adapter.notifyDataSetChanged(); //this will display the changed elements

        }
    };

    //the hosting activity, which must implement this listener
    DimensionsListener listener;


    public ChatListFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (DimensionsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when no value has been stored.
        showHidden = PrefHelper.getBoolean2(getContext(), PrefHelper.KEY_SHOW_HIDDEN_CHATS,false);
    }

    /**
     * restarts the chat list loader and forces a new load.
     */

    public void reloadChats(boolean shouldForceReload) {
        getLoaderManager().restartLoader(6, null, this).forceLoad();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tabbed_chat_window, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search_tabbed).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Runs on every keystroke; clearing the box sends "" and restores the full list.
                filterChats( query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }
        });
        MenuItem menuItem = menu.findItem(R.id.action_show_hidden_chats);
        // Makes the checkbox match the stored setting each time the menu is built.
        menuItem.setChecked(showHidden);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_list_fragment, container, false);
        /// Look up the recyclerview in the fragment layout
        listView = (RecyclerView) rootView.findViewById(R.id.rView);

        noItemsView = (LinearLayout) rootView.findViewById(R.id.noItemsAvailable);
        noItemsView.setVisibility(View.GONE);
        emptyText = (TextView) rootView.findViewById(R.id.empty_search);


        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, true);
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);

        listView.setNestedScrollingEnabled(true);


        adapter = new ChatListAdapter(getActivity(), chatItems, getActivity());

        listView.setAdapter(adapter);



        setHasOptionsMenu(true);

        // Registered here and unregistered in onDestroyView, so each view lifetime holds one
        // registration of updateReceiver.
        IntentFilter filter = new IntentFilter("CHAT_UPDATED");
        getActivity().registerReceiver(updateReceiver, filter);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.gc();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(updateReceiver);
        } catch (Exception ex) {
            //ignored, the receiver may not be registered
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_show_hidden_chats) {
            // Flips the checkbox, saves the new value and reloads so the next loader is built with
            // the changed showHidden.
            item.setChecked(!item.isChecked());
            showHidden = item.isChecked();
            PrefHelper.putBoolean2(getContext(), PrefHelper.KEY_SHOW_HIDDEN_CHATS,showHidden);
            reloadChats(true);
            adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    /**===================================================================================================
     *
     *                                     LIFECYCLE EVENTS
     *
     * ====================================================================================================
     */

    @Override
    public void onPause() {
        super.onPause();
        // Clearing this makes updateMessageSeen and notifyChatUpdated do nothing until the next
        // onResume.
        activeInstance = null;
    }

    /**
     * this reference is used to update the seen state of messages and to send chat updates.
     */
    public static ChatListFragment activeInstance;
    @Override
    public void onResume() {
        // Set before super.onResume and before the reload, so the static helpers can reach this
        // instance from here on.
        activeInstance = this;
        super.onResume();
        reloadChats(false);
    }

    /**===================================================================================================
     *
     *                                  CHAT LIST LOADER MANAGER
     *                                     LOADER CALLBACKS
     *====================================================================================================
     */

    @Override
    public Loader<ArrayList<ChatListData>> onCreateLoader(int id, Bundle args) {
        // showHidden and the chats tab's badge count are read here, at creation, which is why
        // every change goes through restartLoader.
        return new ChatListLoader(getActivity(), showHidden, TabbedActivity.pendingBadges[TabbedActivity.chatsTab]);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ChatListData>> loader, ArrayList<ChatListData> chatList) {
        // Cleared and refilled in place because the adapter holds this same list object.
        this.chatItems.clear();
        this.chatItems.addAll(chatList);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    /**
     * reset  loader; nothing to do here.
     * @param loader
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<ChatListData>> loader) {
    }

    /**
     * shows when there is no chat available.
     */
    void updateEmptyView(){
        // Checks the full chatItems list; empty search results are shown through emptyText
        // instead.
        if(chatItems.size()==0){
            noItemsView.setVisibility(View.VISIBLE);
        }else{
            noItemsView.setVisibility(View.GONE);
        }
    }


    /**
     * when user choose to filter based on string pattern.
     * @param pattern
     */
    public void filterChats(String pattern) {
        // An empty query hands the adapter the full chatItems list; before onCreateView the
        // adapter is null and the method returns.
        if(pattern.equals("")) {
            if(adapter==null)return;
            emptyText.setVisibility(View.GONE);
            adapter.setChats(this.chatItems);
            adapter.notifyDataSetChanged();
            return;
        }

        ArrayList<ChatListData> filterdChats = new ArrayList<ChatListData>();
        // The match ignores case and walks from the last index down, so matches are stored in
        // reverse order: matching [A, B, C] yields [C, B, A].
        for(int i= chatItems.size()-1; i>=0; i--){
            if(chatItems.get(i).userData.user_name.toLowerCase().contains(pattern.toLowerCase())){
                filterdChats.add(chatItems.get(i));
            }
        }
        if(filterdChats.size()==0){
            // The query is formatted into the "no results" string.
            emptyText.setText(getString(R.string.no_results_found_for, pattern));
            emptyText.setVisibility(View.VISIBLE);
        }else{
            emptyText.setVisibility(View.GONE);
        }
        adapter.setChats(filterdChats);
        adapter.notifyDataSetChanged();
    }

    /**
     * Updates one chat's seen state only when the stored timestamp is older than the given one and
     * the seen value differs, then redraws just that row; with a stored timestamp of 100 and seen
     * 0, a call with 150 and 1 updates it, while a call with 90 leaves it unchanged.
     */
    public static void updateMessageSeen(Context ctx, String userId, long timestamp, int msgSeen) {
        if(activeInstance != null){
            Integer pos = findChatIndex(userId);
            if(pos!=null){
                if(activeInstance.chatItems.get(pos).chatData.timestamp < timestamp
                        && activeInstance.chatItems.get(pos).chatData.msgseen!=msgSeen ){
                    activeInstance.chatItems.get(pos).chatData.msgseen = msgSeen;
                    activeInstance.adapter.notifyItemChanged(pos);
                }
            }

        }
    }

    /**
     * Reads activeInstance directly, so callers must check it is non-null first; searches from the
     * end and returns the last matching index, or null when no chat has that user id.
     */
    static Integer findChatIndex(String userId) {
        for(int i=activeInstance.chatItems.size() -1; i>=0; i--){
            if(activeInstance.chatItems.get(i).userData.user_id.equals(userId)){
                return i;
            }
        }
        return null;
    }

    /**
     * Only sends the broadcast while a chat list is resumed; that fragment's registered
     * updateReceiver then reloads the chats.
     */
    public static void notifyChatUpdated(Context ctx) {
        if(activeInstance!=null) {
            Intent intent = new Intent();
            intent.setAction("CHAT_UPDATED");
            ctx.sendBroadcast(intent);
        }
    }

}
