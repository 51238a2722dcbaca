/*
 * Shows locally stored notifications or requests from the notification_data table in a
 * RecyclerView; the "requests" argument picks which. loadNotifications fills the shared
 * notifications list that the adapter displays. Swipes, the clear button and adapter actions
 * remove rows from that list and from the database, while the mark-read button updates
 * seen_status. Each deletion and the mark-all action send a MainBroadcast so the host can adjust
 * its counters. While the view exists, a receiver for NOTIFICATION_UPDATED reloads the list.
 */
package com.welvivia.aroundme.feed;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvivia.aroundme.OtherClasses.DataTypes.FeedData;
import com.welvivia.aroundme.OtherClasses.DataTypes.NotificationData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.Views.CustomMakers.SelectionTouchListener;
import com.welvivia.aroundme.adapters.NotificationAdapter;
import com.welvivia.aroundme.data.FeedStore;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.util.AppStorage;
import com.welvivia.aroundme.util.MessageFormatter;
import com.welvivia.aroundme.util.ViewAnimations;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

public class NotificationsFragment extends Fragment  implements NotificationAdapter.ActionListener {


    /**
     * Handles swipe gestures on the list and also performs the animated removals requested by
     * animateRemoveItem.
     */
    SelectionTouchListener swipeSelector;

    RecyclerView recyclerView;
    /**
     * The adapter is built over this same list, so any change here must be followed by an adapter
     * notify call.
     */
    ArrayList<NotificationData> notifications = new ArrayList<>();
    NotificationAdapter adapter;
    private LinearLayoutManager layoutManager;
    TextView emptyText;
    LinearLayout emptyView;
    ImageButton clearButton, markReadButton;
    ProgressWheel deleteProgress, seenProgress;

    /**
     * Set from the "requests" argument. False shows notification types 1–10 and 800–10000; true
     * shows types 11–24.
     */
    boolean requestsMode;
    boolean soloActivity;

    @Override
    public void onCreate(Bundle savedIntstanceState) {
        super.onCreate(savedIntstanceState);

    }

    /**
     * Each selected position is removed from the list, and its database row is deleted by its
     * stored rowid. With the flag true, each removal is reported to the adapter one at a time;
     * otherwise a single full refresh follows the loop.
     */
    private void deleteItems(int[] selection, boolean fromSwipe) {
        for (int pos : selection) {
            long id = notifications.get(pos).rowId;
            notifications.remove(pos);
            deleteNotification(getActivity(), id);
            if (fromSwipe)
                adapter.notifyItemRemoved(pos);
        }
        if (!fromSwipe)
            adapter.notifyDataSetChanged();
    }

    /**
     * Moves every row whose seen_status is 2 to 3, changing the in-memory copy only when the
     * update touched exactly one row. It then broadcasts setCount 0 for this list kind and redraws
     * the list.
     */
    public void markAllSeen(Context context) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        for (int i = 0; i < notifications.size(); i++) {
            if (notifications.get(i).seen_status == 2) {

                ContentValues values = new ContentValues();
                values.put("seen_status", 3);
                long result = db.update("notification_data", values, "notification_data.rowid =?",
                        new String[]{"" + notifications.get(i).rowId});
                if (result == 1) {
                    notifications.get(i).seen_status = 3;
                }
            }
        }
        Intent broadcast = new Intent("com.welvivia.aroundme.TabbedActivity.MainBroadcast");
        broadcast.putExtra("broadcastType", 2);
        broadcast.putExtra("isRequest", requestsMode);

        broadcast.putExtra("setCount", 0);
        context.sendBroadcast(broadcast);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActionPerformed(int position) {
        animateRemoveItem(position, false);
    }

    /**
     * Shows the empty view, with a message matching the list kind, whenever the list has no items.
     */
    void updateEmptyView() {
        if (notifications.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(requestsMode ? R.string.no_requests_to_show : R.string.no_notifications_to_show);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View view = inflater.inflate(R.layout.notificationlist_fragment, container, false);
        // Arguments must be set before the view is created; "soloActivity" changes which swipe
        // direction is allowed.
        requestsMode = getArguments().getBoolean("requests");
        soloActivity = getArguments().getBoolean("soloActivity");

        recyclerView = (RecyclerView) view.findViewById(R.id.rView);
        emptyText = (TextView) view.findViewById(R.id.noImgTextView);
        emptyView = (LinearLayout) view.findViewById(R.id.noItemsAvailable);
        // The clear and mark-read buttons and their progress wheels are found in the activity
        // layout, so the host must include them.
        clearButton = (ImageButton) getActivity().findViewById(R.id.notification_clear);
        markReadButton = (ImageButton) getActivity().findViewById(R.id.notification_markas_reed);
        seenProgress = (ProgressWheel) getActivity().findViewById(R.id.seen_progress_wheel);
        deleteProgress = (ProgressWheel) getActivity().findViewById(R.id.delete_progress_wheel);

        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setStackFromEnd(false);
        recyclerView.setLayoutManager(layoutManager);
        // The list is filled before the adapter is created, so the first layout already shows the
        // rows.
        loadNotifications(requestsMode);
        adapter = new NotificationAdapter(getActivity(), notifications, requestsMode);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Resets the wheel to zero and pops it in before removing everything, then sets it
                // to full and pops it out.
                deleteProgress.setInstantProgress(0.0f);
                ViewAnimations.popIn(deleteProgress, 0, 0.5f);
                deleteAll(getActivity(), requestsMode);
                deleteProgress.setProgress(100.0f);
                ViewAnimations.popOut(deleteProgress, 2000, 0.5f);

            }
        });
        markReadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                seenProgress.setInstantProgress(0.0f);
                ViewAnimations.popIn(seenProgress, 0, 0.5f);
                markAllSeen(getActivity());
                seenProgress.setProgress(100.0f);
                ViewAnimations.popOut(seenProgress, 2000, 0.5f);

            }
        });
        swipeSelector = new SelectionTouchListener(recyclerView, new SelectionTouchListener.SelectionCallback() {
            @Override
            public void onItemsSwiped(RecyclerView recyclerView, int[] selection, boolean fromClearAll) {
                deleteItems(selection, fromClearAll);

            }

            // In a solo activity only right swipes are allowed. Otherwise the requests list swipes
            // left and the notifications list swipes right.
            @Override
            public boolean canSwipeLeft(int position) {
                return !soloActivity && requestsMode;

            }

            @Override
            public boolean canSwipeRight(int position) {
                return soloActivity || !requestsMode;
            }

            @Override
            public void onItemsDismissed(RecyclerView recyclerView, int[] selection, boolean fromClearAll) {
                deleteItems(selection, fromClearAll);

            }
        });
        // The receiver registered here is unregistered in onDestroyView, so registration follows
        // the view's lifetime.
        recyclerView.addOnItemTouchListener(swipeSelector);
        IntentFilter filter = new IntentFilter("NOTIFICATION_UPDATED");
        getActivity().registerReceiver(updateReceiver, filter);
        return view;


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroyView();


    }

    /**
     * Because the two getIntExtra defaults differ, an intent without a "type" extra matches both
     * branches and reloads whichever list this fragment shows.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // type 0 refreshes the notifications list, type 1 the requests list
            if ((intent.getIntExtra("type", 0) == 0 && !requestsMode)
                    || (intent.getIntExtra("type", 1) == 1 && requestsMode)) {
                loadNotifications(requestsMode);
                adapter.notifyDataSetChanged();
            }
        }
    };


    public void deleteAll(final Context context, final boolean requestPageCall) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        // Walks from the last item to the first, requesting an animated removal with vertical
        // movement forced for each position.
        for (int i = notifications.size() - 1; i >= 0; i--) {

            animateRemoveItem(i, true);


        }
        updateEmptyView();
    }

    /**
     * The third argument grows toward the top of the list. With five items, position 4 gives (5 −
     * 4) × 80 = 80 and position 0 gives 400. The first argument is true for notifications and
     * false for requests.
     */
    void animateRemoveItem(int position, boolean forceVertical) {
        swipeSelector.animateRemove(!requestsMode, position, (notifications.size() - position)
                * 80, forceVertical);
    }

    /**
     * Deletes one row by rowid, refreshes the empty view and broadcasts incrementCount −1 for this
     * list kind.
     */
    void deleteNotification(Context context, long id) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        long result = db.delete("notification_data", "notification_data.rowid =?", new String[]{"" + id});
        updateEmptyView();
        Intent intent = new Intent("com.welvivia.aroundme.TabbedActivity.MainBroadcast");
        intent.putExtra("broadcastType", 2);
        intent.putExtra("isRequest", requestsMode);

        intent.putExtra("incrementCount", -1);
        context.sendBroadcast(intent);


    }

    /**
     * Rebuilds the list from scratch, newest first by timestamp. The "rowid,*" projection adds the
     * row id to every column, so later deletes and updates can target the row.
     */
    void loadNotifications(boolean requests) {
        notifications.clear();
        SQLiteDatabase db = LocalDatabase.getHelper(getActivity()).getReadableDatabase();
        Cursor cursor;
        if (!requests) {
            cursor = db.query("notification_data",

                    new String[]{"rowid,*"},
                    "not_type BETWEEN ? AND ? OR not_type BETWEEN ? AND ? "
                    , new String[]{"1", "10",
                            "800", "10000"}, null, null,
                    "timestamp DESC", null);


        } else {

            cursor = db.query("notification_data",
                    new String[]{"rowid,*"},
                    "not_type BETWEEN ? AND ?"
                    , new String[]{"11", "24"}, null, null,
                    "timestamp DESC", null);
        }
        while (cursor.moveToNext()) {
            NotificationData data = new NotificationData();
            data.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("rowid"));
            data.userid = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
            data.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
            data.type = cursor.getInt(cursor.getColumnIndexOrThrow("not_type"));
            data.metaData = cursor.getString(cursor.getColumnIndexOrThrow("not_meta_data"));
            data.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            data.seen_status = cursor.getInt(cursor.getColumnIndexOrThrow("seen_status"));
            data.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
            data.image = cursor.getString(cursor.getColumnIndexOrThrow("image_url"));
            data.link = cursor.getString(cursor.getColumnIndexOrThrow("not_link"));
            // For types 2, 21, 22 and 23 the link holds a feed id. When FeedStore finds that feed,
            // the feed's image replaces the stored image_url.
            if (data.type == 2
                    || data.type == 21 || data.type == 22
                    || data.type == 23) {

                FeedData feedData = FeedStore.getFeedById(getActivity(), data.link);
                if (feedData != null) {
                    // Use the full image only when it is a local file that still exists
                    if (!MessageFormatter.LinkHelper.isHttpsUrl(feedData.uri)) {

                        if (!AppStorage.uriExists(getActivity(), Uri.parse(feedData.uri))) {
                            data.image = feedData.semi_uri;
                        } else {
                            data.image = feedData.uri;
                        }
                    } else {
                        data.image = feedData.semi_uri;
                    }
                }
            }
            notifications.add(data);

        }
        // The cursor is closed after the loop, and the empty view is refreshed last so it reflects
        // the reloaded list.
        cursor.close();

        updateEmptyView();
    }


}
