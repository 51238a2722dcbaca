/*
 * Wraps the app's default SharedPreferences in static getters and setters, and holds the key
 * strings that callers pass to them. Each accessor looks up the default preferences for the given
 * Context on every call, so nothing is cached here. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background. isItemAllowed combines a
 * string-array resource with a saved string set to filter items by subtype.
 */
package com.welvivia.aroundme.data;

import android.content.Context;

import com.welvivia.aroundme.MainServiceThread;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static android.preference.PreferenceManager.getDefaultSharedPreferences;

public class PrefHelper {
    /**
     * Key strings passed to the accessors below; data is stored under the string content, so
     * changing a value strands anything saved under the old one.
     */
    public static String KEY_TABBED_ACTIVITY_INFO_COUNT = "PREF_TABBED_ACTIVITY_INFO_COUNT";
    public static String KEY_APP_OPEN_COUNT = "app_open_count";
    public static String KEY_LOCATION_TUTORIAL_SHOWN = "location_tutorial1_shown";
    public static String KEY_FIRST_TIME_POSTING_FLAG = "FIRST_TIME_POSTING_FLAG";
    public static String KEY_FEED_PERSISTENCE_TIME = "FEED_PERSISTENCE_TIME";


    /**
     * An item is refused only when its value is in the subtype array and a saved set exists
     * without it. With array {"1","2","3"} and saved set {"1"}: value 2 gives false, value 1 gives
     * true, and value 5 (not a listed subtype) gives true.
     */
    public static boolean isItemAllowed(Context context, String settingKey, int itemValueToCheck, int subtypeArrayId){
        Set<String> rawSubtypeItems=new HashSet<String>(Arrays.asList(context.getResources().getStringArray(subtypeArrayId)));
        // Null when the setting was never saved, which lets every item through.
        Set<String> allSubTypes = getDefaultSharedPreferences(context).getStringSet(settingKey, null);
        if (allSubTypes==null){return true;}
        else if(allSubTypes.contains(String.valueOf(itemValueToCheck))) return true;
        else if(!rawSubtypeItems.contains(String.valueOf(itemValueToCheck))) return true;
        return false;
    }


    public static boolean getBoolean2(final Context context, final String key, final boolean def) {
        return getDefaultSharedPreferences(context).getBoolean(key, def);
    }
    public static void putBoolean2(final Context context, final String key, final boolean bool) {
        getDefaultSharedPreferences(context).edit().putBoolean(key, bool).apply();
    }

    public static String KEY_NOTIFICATION_CHANNEL_CALLS ="pref_notification_channel_CALLS";
    public static String KEY_NOTIFICATION_CHANNEL_MISSED_CALLS ="pref_notification_channel_MISSED_CALLS";
    public static String KEY_NOTIFICATION_CHANNEL_CHATS ="pref_notification_channel_CHATS";


    /**
     * Builds a new mutable set holding the string forms of three MainServiceThread filter
     * constants; equal constants would collapse into one entry.
     */
    public static Set<String> getThreadIdSet(){
        Set<String> threadIDs = new HashSet<>();
        threadIDs.add(MainServiceThread.FILTER_NONE+"");
        threadIDs.add(MainServiceThread.FILTER_FOLLOWING+"");
        threadIDs.add(MainServiceThread.FILTER_NEARBY+"");
        return threadIDs;
    }
    public static String KEY_ACTIVE_LOCATIONS = "pref_active_locations";

    public static String KEY_CHAT_MUTE = "pref_chat_mute";
    public static String KEY_CHAT_NOTIFICATION_SOUND = "pref_chat_notification_sound";
    public static String KEY_CHAT_VIBRATION = "pref_chat_vibration";
    public static String KEY_CHAT_READ_RECEIPT = "pref_chat_read_receipt";
    public static String KEY_CHAT_RECEIVED_RECEIPT = "pref_chat_received_receipt";
    public static String KEY_CHAT_AUTO_DELETE = "pref_chat_auto_delete";
    public static String KEY_CHAT_AUTO_DELETE_SIZE = "pref_chat_auto_delete_size";

    public static String KEY_FEED_AUTO_DELETE = "pref_feed_auto_delete";
    public static String KEY_LANGUAGE = "pref_language";

    public static String KEY_COUNT_ACT_SIZE = "countactsize";
    public static String KEY_COUNT_ACT_LAST_TIMESTAMP = "countactlasttimestamp";
    public static String KEY_LAST_TURN_REQUEST = "last_turn_request";

    public static String KEY_FIRST_TIME_CONTACT_SHARE = "first_time_contact_share";
    public static String KEY_SHOW_HIDDEN_CHATS = "PREF_SHOW_HIDDEN_CHATS";
    public static String KEY_SERIALIZED_REMOVED_FEED = "serialized_removed_feed";
    public static String KEY_LAST_DELETED_FEED_TIME = "last_deleted_feed_time_serialized";


    /**
     * The typed getters return def when the key is absent; a key stored under another type makes
     * SharedPreferences throw ClassCastException.
     */
    public static int getInt2(final Context context, final String key, final int def) {
        return getDefaultSharedPreferences(context).getInt(key, def);
    }

    public static long getLong2(final Context context, final String key, final long def) {
        return getDefaultSharedPreferences(context).getLong(key, def);
    }



    /**
     * The boxed Integer is unboxed for putInt, so a null argument throws NullPointerException
     * before anything is written.
     */
    public static void putInteger(final Context context, final String key, final Integer integer) {
        getDefaultSharedPreferences(context).edit().putInt(key, integer).apply();
    }


    public static void putLong2(final Context context, final String key, final long l) {
        getDefaultSharedPreferences(context).edit().putLong(key, l).apply();
    }

    public static void putString2(final Context context, final String key, final String s) {
        getDefaultSharedPreferences(context).edit().putString(key, s).apply();
    }

    public static String getString2(final Context context, final String key, final String def) {
        return getDefaultSharedPreferences(context).getString(key, def);
    }
}
