/*
 * Tracks the presence of other users and groups from Firebase, and publishes the local user's own
 * presence and typing state. subscribe attaches one Firebase listener per user or group ID and
 * keeps the derived status in a StatusEntry in the static userNames map. It replays that status to
 * whichever StatusListener is attached at the time. Heartbeat writes the user's own online flag
 * with a server timestamp every 35 seconds while online, and calls removeStale on each tick.
 * Readers count a timestamp older than 40 seconds as offline, so the 35-second heartbeat keeps a
 * live user inside that window. Typing writes are throttled and cleared by a 4-second timer.
 */
package com.welvivia.aroundme.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.welvivia.aroundme.OtherClasses.DataTypes.UserContactData;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.util.MessageFormatter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OnlineStatusTracker {

    public enum Status2 {
        ONLINE, OFFLINE, TYPING, RECORDING
    }

    public interface StatusListener {
        /**
         * Real time callback with the formatted status text of a user or group.
         *
         * @param timestamp tells us the last 'seen' time
         */
        void onStatusChanged(String userID, Long timestamp, String status, Status2 status2);
    }

    /**
     * Holds one subscription: the Firebase reference and listener, the last derived status, and
     * the UI listener that receives it. lastSeen drives removeStale.
     */
    static class StatusEntry {
        Context context;
        String userId;
        Long timestamp;
        String statusText;
        Status2 status;

        Long lastSeen = 0L;

        ValueEventListener valueListener;
        StatusListener listener;

        /**
         * valueListener and lastSeen are set only when l is non-null. Without l, lastSeen stays 0,
         * so removeStale sees 0 + 35000 < now and treats the entry as stale at once.
         */
        public StatusEntry(Context context, Long lastSeen, ValueEventListener l) {
            this.context = context;
            if (l != null) this.valueListener = l;
            if (l != null) this.lastSeen = lastSeen;
        }

        DatabaseReference dbRef;
        boolean snapShot;

        /**
         * Stays silent until a first Firebase update has set status, so a listener attached before
         * any data arrives gets nothing. After that it passes the raw timestamp plus text
         * formatted by MessageFormatter.formatLastSeen.
         */
        void notifyListener() {
            if (listener != null && status != null) {
                listener.onStatusChanged(userId, timestamp,
                        MessageFormatter.formatLastSeen(context, timestamp, statusText), status);
            }
        }

        void update(Long timestamp, String userId, String statusText, Status2 status) {
            this.timestamp = timestamp;
            this.userId = userId;
            this.statusText = statusText;
            this.status = status;
        }
    }

    /**
     * Maps a user or group ID to its StatusEntry. At most one entry exists per ID, and the
     * Firebase listener looks its entry up here on each delivery.
     */
    static HashMap<String/*userID*/, StatusEntry> userNames = new HashMap<>();
    /**
     * Cache of user ID to display name, filled by getUserName for the group typing text.
     */
    static HashMap<String/*userID*/, String/*userName*/> entries = new HashMap<>();

    /**
     * Looks a name up through UserDataManager only on a cache miss. A null user is not stored, so
     * the lookup is retried on the next call for that ID.
     */
    static String getUserName(Context context, String userID) {
        if (!entries.containsKey(userID)) {
            UserContactData user = UserDataManager.getUserById(context, userID);
            if (user != null) entries.put(userID, user.user_name);
        }
        return entries.get(userID);
    }

    /**
     * Own ID is ignored. An existing entry is reused: its UI listener is swapped, lastSeen
     * refreshed and the cached status replayed at once, and no second Firebase listener is
     * attached. An entry from a single read is replaced once live updates are asked for.
     * individual picks the user_profile path or the contact-table path. snapShot takes
     * a single read; otherwise it keeps listening.
     */
    public static void subscribe(Context context, final String userId, final boolean individual, final StatusListener listener, boolean snapShot) {
        if (TabbedActivity.getFirebaseUser().getUid().equals(userId)) return;

        // A single-read entry that is now asked for live updates has its old listener detached.
        // Control then falls through, and a new live entry replaces it in the map.
        StatusEntry entry = userNames.get(userId);
        if (entry != null && entry.snapShot && !snapShot) {
            entry.dbRef.removeEventListener(entry.valueListener);
        } else if (entry != null) {
            // Any other existing entry is reused. Clearing first and then assigning hands the
            // entry to the new listener, and the cached status is replayed straight away.
            clearListener(userId);
            entry.listener = listener;
            entry.lastSeen = System.currentTimeMillis();
            entry.notifyListener();
            return;
        }
        // Looks the entry up by userId at delivery time instead of capturing mEntry, so it always
        // updates whichever entry is current in the map.
        ValueEventListener l = new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Null checks (Note: these are only for onlineStatus)
                Status2 status2 = null;
                Long time = dataSnapshot.child("timestamp").getValue(Long.class);
                String onlineStatus = dataSnapshot.child("status").getValue(String.class);

                if (individual) {
                    // An individual snapshot missing timestamp or status is ignored, and the
                    // cached status stays as it was.
                    if (time == null || onlineStatus == null) return;
                } else {
                    // OnlineStatus is only applicable for showing an individual status
                    time = 0L;
                    onlineStatus = "offline";
                }

                String status = null;
                Long typingTimestamp = dataSnapshot.child("typing_timestamp").getValue(Long.class);
                Integer typingStatus = dataSnapshot.child("typing_status").getValue(Integer.class);

                // Forces offline when the heartbeat time is at least 40 seconds old and there is
                // no typing within 3 seconds. Example: at now = 100000, time = 60000 gives offline
                // unless typingTimestamp > 97000.
                if (individual && (time <= (System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(40))) // Safe ONLINE DURATION
                        && (typingTimestamp == null || typingTimestamp <= (System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(3)))) { // Safe TYPING DURATION
                    status = context.getString(R.string.offline);
                    status2 = Status2.OFFLINE;
                } else {
                    // Else parse these to string-
                    status = context.getString(onlineStatus.equals("online") ? R.string.online : R.string.offline);
                    // status2 is ONLINE only when the resolved string text equals "online".
                    status2 = status.equals("online") ? Status2.ONLINE : Status2.OFFLINE;

                    // Show if typing is active
                    if (typingTimestamp != null) {
                        if (individual) {
                            // Individual typing indicator
                            if (TabbedActivity.getFirebaseUser().getUid().equals(dataSnapshot.child("typing_target").getValue(String.class)) &&
                                    typingTimestamp > (System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(3))
                            ) {
                                if (typingStatus == 1) {
                                    status = context.getString(R.string.typing);
                                    status2 = Status2.TYPING;
                                } else if (typingStatus == 2) {
                                    status = context.getString(R.string.recording);
                                    status2 = Status2.RECORDING;
                                }
                                // Use the typing time as the status time
                                time = typingTimestamp;
                            }
                        } else {
                            // Multi typing indicator
                            String uid = dataSnapshot.child("typing_source").getValue(String.class);
                            // In a group, a typing entry with no source or from the local user
                            // ends the callback without updating the entry. Unknown names end it
                            // the same way.
                            if (uid == null || uid.equals(TabbedActivity.getFirebaseUser().getUid())) return;

                            String userName = getUserName(context, uid);
                            if (userName == null) return;
                            // Only the first space-separated word of the name is shown, e.g. "Ann
                            // Lee" becomes "Ann is typing".
                            userName = userName.split(" ")[0];

                            if (uid != null && typingTimestamp > (System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(3))) {
                                if (typingStatus == 1) {
                                    status = userName + " is " + context.getString(R.string.typing);
                                    status2 = Status2.TYPING;
                                } else if (typingStatus == 2) {
                                    status = userName + " is " + context.getString(R.string.recording);
                                    status2 = Status2.RECORDING;
                                }
                                // Use the typing time as the status time
                                time = typingTimestamp;
                            }
                        }
                    }
                }
                StatusEntry entry = userNames.get(userId);
                if (entry != null) {
                    // Each delivered update refreshes lastSeen, which keeps the entry out of
                    // removeStale's 35-second window.
                    entry.lastSeen = System.currentTimeMillis();
                    entry.update(time, userId, status, status2);
                    entry.notifyListener();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        DatabaseReference dbRef = null;

        // Individual subscriptions read user_profile/<id>/online_status, and groups read the
        // contact table's node. snapShot chooses a one-time read over a persistent listener.
        if (individual) {
            if (!snapShot) {
                dbRef = FirebaseDatabase.getInstance().getReference().child("user_profile").child(userId)
                        .child("online_status");
                dbRef.addValueEventListener(l);
            } else {
                dbRef = FirebaseDatabase.getInstance().getReference().child("user_profile").child(userId)
                        .child("online_status");
                dbRef.addListenerForSingleValueEvent(l);
            }
        } else {
            if (!snapShot) {
                dbRef = FirebaseDatabase.getInstance().getReference()
                        .child(UserDataManager.getContactTable(15))
                        .child(userId).child("online_status");
                dbRef.addValueEventListener(l);
            } else {
                dbRef = FirebaseDatabase.getInstance().getReference()
                        .child(UserDataManager.getContactTable(15))
                        .child(userId).child("online_status");
                dbRef.addListenerForSingleValueEvent(l);
            }
        }

        // The entry is stored after the Firebase listener is attached. Reads arrive through
        // callbacks, so the map lookup in onDataChange finds this entry.
        StatusEntry mEntry = new StatusEntry(context, System.currentTimeMillis(), l);
        mEntry.listener = listener;
        mEntry.dbRef = dbRef;
        mEntry.snapShot = snapShot;
        userNames.put(userId, mEntry);
    }

    /**
     * Detaches only the UI callback. The Firebase listener and the entry stay, which makes the
     * entry a candidate for removeStale once lastSeen is 35 seconds old.
     */
    public static void clearListener(String userID) {
        if (userNames.get(userID) != null) userNames.get(userID).listener = null;
    }

    /**
     * Runs on each heartbeat tick. Example: an entry last updated at 100000 with no listener is
     * detached and dropped once now exceeds 135000. Entries that still have a listener stay
     * regardless of age.
     */
    public static void removeStale() {
        Iterator<Map.Entry<String, StatusEntry>> it = userNames.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, StatusEntry> i = it.next();
            String key = i.getKey();
            StatusEntry entry = i.getValue();
            if (entry.lastSeen + 35000L < System.currentTimeMillis()) {
                if (entry.listener == null || (entry.listener != null && entry.listener == null)) {
                    entry.dbRef.removeEventListener(entry.valueListener);
                    it.remove(); //avoids a ConcurrentModificationException
                }
            }
        }
    }

    /**
     * Static state for the local user's presence and typing signals, all driven by Handlers on the
     * main looper.
     */
    public static class Heartbeat {

        static Handler delayedHandler;
        static Handler heartbeatHandler;
        static boolean online;

        /**
         * Drops a pending delayed offline switch posted by postDelayedSetup.
         */
        static void cancelPending() {
            if (delayedHandler != null) delayedHandler.removeCallbacksAndMessages(null);
        }

        /**
         * ServerValue.TIMESTAMP lets the server fill in the time, which readers compare with their
         * own clock against the 40-second window.
         */
        static HashMap<String, Object> buildStatus(boolean status) {
            HashMap<String, Object> obj = new HashMap<>();
            obj.put("status", status ? "online" : "offline");
            obj.put("timestamp", ServerValue.TIMESTAMP);
            return obj;
        }

        static void pushCurrentStatus() {
            if (online) writeStatus(true);
            else writeStatus(false);
        }

        /**
         * Needs heartbeatHandler, created by ensureHeartbeat. It removes any queued tick before
         * posting, so only one loop runs. Each tick writes the status and prunes entries. The loop
         * reposts itself every 35 seconds only while online, so the first tick after going offline
         * writes offline and stops.
         */
        static void scheduleHeartbeat(boolean now) {
            heartbeatHandler.removeCallbacksAndMessages(null);
            heartbeatHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pushCurrentStatus(); // update
                    removeStale();
                    if (online)
                        heartbeatHandler.postDelayed(this, 35000L);
                    else heartbeatHandler.removeCallbacks(this);
                }
            }, now ? 0L : 35000L);
        }

        static boolean typingSent;

        /**
         * Re-arms the 4-second clear timer, so typing is cleared 4 seconds after the last
         * sendTyping call that passed the throttle.
         */
        static void postTyping(Runnable runnable) {
            typingHandler.removeCallbacksAndMessages(null);
            typingHandler.postDelayed(runnable, 4000);
        }

        static long lastTypingTime;

        /**
         * Going online takes effect at once and cancels a pending offline switch. Going offline
         * waits 3 seconds, so a setOnline(true) within that gap cancels it and the status never
         * flips.
         */
        public static void setOnline(final boolean status) {
            if (status) {
                cancelPending();
                ensureHeartbeat();
                if (online != status) {
                    online = status;
                    scheduleHeartbeat(true);
                }
            } else {
                if (status != online) {
                    postDelayedSetup(new Runnable() {
                        @Override
                        public void run() {
                            online = status;
                            scheduleHeartbeat(true);
                        }
                    });
                }
            }
        }

        /**
         * Creates the handler on first use. Every delayed task shares it, which is why
         * cancelPending can clear them all at once.
         */
        static void postDelayedSetup(Runnable task) {
            if (delayedHandler == null) delayedHandler = new Handler(Looper.getMainLooper());
            delayedHandler.postDelayed(task, 3000L);
        }

        static Handler typingHandler;

        /**
         * The first call creates the handler and starts an immediate tick. Later calls do nothing.
         */
        static void ensureHeartbeat() {
            if (heartbeatHandler == null) {
                heartbeatHandler = new Handler(Looper.getMainLooper());
                scheduleHeartbeat(true);
            }
        }

        public static void writeStatus(final boolean status) {
            FirebaseDatabase.getInstance().getReference().child("user_profile")
                    .child(TabbedActivity.getFirebaseUser().getUid()).child("online_status")
                    .updateChildren(buildStatus(status));
        }

        /**
         * A positive status writes typing_status, a server timestamp, and either typing_target
         * (individual chats) or typing_source (groups). Zero or less nulls typing_status,
         * typing_target and typing_timestamp.
         */
        static void writeTyping(int status, String userId, int parentType) {
            HashMap<String, Object> map = new HashMap<>();
            if (status > 0) {
                map.put("typing_status", status);

                if (UserDataManager.isIndividualType(parentType))
                    map.put("typing_target", userId);
                else {
                    // Broadcast to everyone in the group
                    map.put("typing_source", TabbedActivity.getFirebaseUser().getUid());
                }
                map.put("typing_timestamp", ServerValue.TIMESTAMP);
            } else {
                map.put("typing_status", null);
                map.put("typing_target", null);
                map.put("typing_timestamp", null);
            }

            // Individual: own status node; group: the group's status node
            if (UserDataManager.isIndividualType(parentType)) {
                FirebaseDatabase.getInstance().getReference().child(UserDataManager.getContactTable(parentType))
                        .child(TabbedActivity.getFirebaseUser().getUid()).child("online_status").updateChildren(map);
            } else {
                if (userId != null)
                    FirebaseDatabase.getInstance().getReference().child(UserDataManager.getContactTable(parentType))
                            .child(userId).child("online_status").updateChildren(map);
            }
        }

        public static void sendTyping(final int status, final String userId, final int parentType) {
            // Throttles to one call per second. Example: calls at 1000 and 1500 ms let only the
            // first through, and one at 2100 passes.
            if (lastTypingTime > System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(1)) return; // only do once in a second
            lastTypingTime = System.currentTimeMillis();

            if (typingHandler == null) typingHandler = new Handler(Looper.getMainLooper());
            postTyping(new Runnable() {
                @Override
                public void run() {
                    writeTyping(-1, userId, parentType);
                    typingSent = false;
                }
            });

            // The typing value is written once per burst. Later calls only push the clear timer
            // back until it fires and resets typingSent.
            if (!typingSent) {
                writeTyping(status, userId, parentType);
                typingSent = true;
            }
        }
    }
}
