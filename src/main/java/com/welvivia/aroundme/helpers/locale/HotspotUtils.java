/*
 * Helpers for the device's saved hotspots and for location handling. Dialogs and direct SQLite
 * writes add, remove, activate or resize rows of the location_data table, matching rows by exact
 * latitude and longitude text, and loadLocations reads those rows back as LocationData lists. The
 * result of each write goes to an optional ExtendedStringListener: onStringSelected on success,
 * onStringChanged on failure. The Geocoder-based reverseGeocode feeds getLocationName, which can
 * store the position through saveLocation in the private "user_preferences" file that
 * getSavedLocation reads. The other methods convert units and coordinates, test distances against
 * radii, set the app locale and start sharing a hotspot.
 */
package com.welvivia.aroundme.helpers.locale;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.welvivia.aroundme.ChatForwardActivity;
import com.welvivia.aroundme.OtherClasses.DataTypes.ChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.GroupChatData;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.PrefHelper;

import com.firebase.geofire.GeoLocation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static methods and the LocationStatus enum, so no state carries over between calls;
 * state lives in SQLite, SharedPreferences or Firebase.
 */
public class HotspotUtils
{

    /**
     * Asks for confirmation before saving. The write happens only when the positive button is
     * pressed; cancel just dismisses the dialog and does not call the listener.
     */
    public static void showAddDialog(final Context context, final LocationData location, final ExtendedStringListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set title
        alertDialogBuilder.setTitle("Add Location");

        // set dialog message
        alertDialogBuilder
                .setMessage("Add " + location.location_name + " to your Hotspot list?")
                .setCancelable(true)
                .setPositiveButton(R.string.add,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Status is set to ACTIVE before saving, so a place that was
                                // fetched as TEMPORARY is stored as a live hotspot once added.
                                location.status = LocationStatus.ACTIVE.getValue();
                                long ans = TabbedActivity.saveLocationData(context, location);

                                // -1 is the failure value checked from saveLocationData. When a
                                // listener is given, it is told of success through
                                // onStringSelected and of failure through onStringChanged, both
                                // with an empty string.
                                if (ans != -1) { // Add location Success
                                    if (listener != null)
                                        listener.onStringSelected("");
                                } else { // Add location Failed
                                    Toast.makeText(context, "Unable to Add Location!", Toast.LENGTH_SHORT).show();
                                    if (listener != null)
                                        listener.onStringChanged("");
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Reads the feed radius preference as kilometres in a string, defaulting to "2", and compares
     * it in metres with Location.distanceTo. For example, 2 km gives 2000 m, so points 1500 m
     * apart pass and points 2500 m apart do not. A stored value that is not numeric makes
     * parseDouble throw NumberFormatException.
     */
    public static boolean isWithinRadius(Context context, Location l1, Location l2) {
        // TODO: Handle this properly
        SharedPreferences user_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        double radius = Double.parseDouble(user_prefs.getString("pref_feed_radius", "2"));
        return l1.distanceTo(l2) <= radius * 1000;
    }

    /**
     * Checks whether the given location lies within the radius of any of the hotspots
     */
    public static boolean isWithinAnyRadius(Context context, java.util.ArrayList<LocationData> HOTSPOTS, LocationData currentLocation)
    {
        boolean ans = false;
        float distance;
        // Stops at the first hotspot that contains the point, and an empty list returns false. The
        // distance is divided by 1000 so it is compared in kilometres with each hotspot's
        // getRadius value; for example, 2500 m becomes 2.5, which passes a radius of 3.
        for (int i = 0; i < HOTSPOTS.size(); i++)
        {
            double hotspot_fb_radius = HOTSPOTS.get(i).getRadius(context);
            distance = HOTSPOTS.get(i).getLocation().distanceTo(currentLocation.getLocation()) / 1000; //Converting to Km
            if (distance <= hotspot_fb_radius)
            {
                ans = true;
                break;
            }
        }
        return ans;
    }

    /**
     * Updates the status of rows whose latitude and longitude text equals the location's doubles
     * converted by string concatenation, so the coordinates must match the stored values exactly.
     */
    public static void setLocationStatus(final Context context, final LocationData location, boolean activeStatus, final ExtendedStringListener listener) {

        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("status", activeStatus ? LocationStatus.ACTIVE.getValue() : LocationStatus.INACTIVE.getValue());
        int recordsUpdated = db.update(
                "location_data",
                cv,
                "latitude = ? AND longitude = ?",
                new String[]{"" + location.latitude, "" + location.longitude});

        // Anything other than exactly one updated row counts as failure. Both no match and
        // duplicate coordinates show the toast and call onStringChanged.
        if (recordsUpdated != 1) {
            Toast.makeText(context, "Failed to update Location", Toast.LENGTH_SHORT).show();
            if (listener != null)
                listener.onStringChanged("");
        } else {
            if (listener != null)
                listener.onStringSelected("");
        }
    }

    /**
     * Rounds the LatLng values to 8 decimal places
     */
    public static LatLng roundLatLng(LatLng latlng) {
        // Formatting with Locale.ROOT keeps a dot as the decimal separator, so parseDouble can
        // read the text back whatever the default locale is. For example, 12.3456789012 becomes
        // "12.34567890" and then 12.3456789.
        return new LatLng(
                Double.parseDouble(String.format(Locale.ROOT, "%.8f", latlng.latitude)),
                Double.parseDouble(String.format(Locale.ROOT, "%.8f", latlng.longitude)));
    }

    public static void showRemoveDialog(final Context context, final LocationData location, final ExtendedStringListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // set title
        alertDialogBuilder.setTitle("Remove?");

        // mutate gives this drawable its own state, so the red-orange filter does not tint other
        // users of the same resource.
        Drawable warning_icon = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.ic_delete_white_fg);
        warning_icon.mutate();
        warning_icon.setColorFilter(androidx.core.content.ContextCompat.getColor(context, R.color.red_orange), PorterDuff.Mode.SRC_IN);

        alertDialogBuilder.setIcon(warning_icon);
        // set dialog message
        alertDialogBuilder
                .setMessage("Do you really want to permanently remove " + location.location_name + " from your Hotspot list?")
                .setCancelable(true)
                .setPositiveButton(R.string.delete,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();

                                // Deletes by exact coordinate text, like the other writes.
                                // String.valueOf gives the same text as the string concatenation
                                // used in setLocationStatus and setRadius.
                                int deleteCount = db.delete(
                                        "location_data",
                                        "latitude = ? AND longitude = ?",
                                        new String[]{String.valueOf(location.latitude), String.valueOf(location.longitude)});

                                // Sending broadcast to Update HotspotFragment
                                Intent i = new Intent("HOTSPOTS_UPDATED");
                                // The broadcast is sent whether or not a row was deleted, and
                                // before the listener is called.
                                context.sendBroadcast(i);

                                // Exactly one deleted row counts as success; any other count shows
                                // a toast and runs onStringChanged.
                                if (deleteCount != 1) {
                                    Toast.makeText(context, "Error: Unable to delete location!", Toast.LENGTH_SHORT).show();
                                    if (listener != null)
                                        listener.onStringChanged("");
                                } else {
                                    if (listener != null)
                                        listener.onStringSelected("");
                                }
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                                dialog.dismiss();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Attempt to reverse geocode the given {@link Location}
     * This uses the Android Geocoder API and returns an {@link Address} object
     * Returns null if it couldn't reach any results, or if an error occurred
     */
    public static Address reverseGeocode(Context context, Location mylocation)
    {
        // A null context returns null before any Geocoder is created.
        if (context == null)
            return null;

        Address result = null;

        Geocoder gcd = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;

        // Asks for up to 10 candidate addresses. An IOException or IllegalArgumentException is
        // swallowed, which leaves addresses null and so returns null.
        try
        {
            // Only the city name and Country Name are needed
            addresses =  gcd.getFromLocation(mylocation.getLatitude(), mylocation.getLongitude(), 10);
        }
        catch (IOException | IllegalArgumentException e)
        {
        }

        // There are No results
        if (addresses == null || addresses.size() == 0)
        {
            return null;
        }
        else // Use the first match that has a city and a country
        {
            // City Cannot be null!
            for (Address addr : addresses)
            {
                // Skips candidates that lack either a locality or a country name. If no candidate
                // has both, result stays null and null is returned even though addresses were
                // found.
                if (addr.getLocality() == null || addr.getCountryName() == null)
                    continue;
                else
                {
                    result = addr;
                    break;
                }
            }

        }
        return result;
    }

    /**
     * @param onlyActiveOnes If this flag is true, Only active HOTSPOTS are loaded
     * @return HOTSPOTS saved on Device as an {@link ArrayList} of {@link LocationData}
     */
    public static ArrayList<LocationData> loadLocations(Context context, boolean onlyActiveOnes) {
        SQLiteDatabase db = LocalDatabase.getSharedHelper().getReadableDatabase();
        Cursor cur;

        // The active-only query selects all columns and the other selects five. Both include every
        // column read below, which matters because getColumnIndexOrThrow throws for a missing
        // column.
        if (onlyActiveOnes) {
            cur = db.query("location_data",
                    null,
                    "status =?",
                    new String[]{"" + LocationStatus.ACTIVE.getValue()},
                    null, null, null, null);
        } else {
            cur = db.query("location_data",
                    new String[]{
                            "location_name",
                            "status",
                            "latitude",
                            "longitude",
                            "radius"},
                    null, null, null, null, null, null);
        }

        // A new list is built on each call and the cursor is closed before returning; an empty
        // table yields an empty list.
        ArrayList<LocationData> locations = new ArrayList<LocationData>();

        while (cur.moveToNext()) {
            LocationData item = new LocationData();
            item.location_name = cur.getString(cur.getColumnIndexOrThrow("location_name"));
            item.status = cur.getInt(cur.getColumnIndexOrThrow("status"));
            item.latitude = cur.getDouble(cur.getColumnIndexOrThrow("latitude"));
            item.longitude = cur.getDouble(cur.getColumnIndexOrThrow("longitude"));
            item.radius = cur.getFloat(cur.getColumnIndexOrThrow("radius"));
            locations.add(item);
        }
        cur.close();

        return locations;
    }

    public static Location toLocation(LatLng ll) {
        // The provider name is left empty and only latitude and longitude are set.
        Location l = new Location("");
        l.setLatitude(ll.latitude);
        l.setLongitude(ll.longitude);

        return l;
    }

    /**
     * Similar to {@link #reverseGeocode(Context, Location)}, but returns the area and country name.
     * If save is true, the {@link Location} is also stored with {@link #saveLocation(Context, Location, Address)}
     * for later access with {@link #getSavedLocation(Context)}
     * <p>
     * Returns null if the Geocoder failed to fetch results
     */
    public static String getLocationName(Context context, Location mylocation, boolean save)
    {
        // Use the Builtin Geocoder
        String city = null;
        // The area name falls back from the sub-admin area to the admin area and then to the
        // locality.
        Address result = reverseGeocode(context, mylocation);

        if (result != null)
        {
            city = result.getSubAdminArea();
            if (city == null)
            {
                city = result.getAdminArea();
                if (city == null) city = result.getLocality();
            }
        }
        else
        {
            // This error is passed!
            return null;
        }
        // If both are null, geocoding failed miserably!
        if (city == null && result.getCountryName() == null)
        {
            return null;
        }
        else if (city == null)
        {
            return result.getCountryName();
        }

        if (save)
        {
            saveLocation(context, mylocation, result);
        }

        return city + ", " + result.getCountryName();
    }

    /**
     * Returns kilometers as meters
     */
    public static float kmToMeters(final float km) {
        return 1000.0f * km;
    }

    /**
     * Returns the language code in the form of a Locale from stored preferences
     */
    public static Locale getUserLocale(Context context) {
        // The language preference holds either a language or language_region, with "zz" when
        // unset. "zz" maps to English, "pt_BR" to language pt with region BR, and any other number
        // of parts uses only the first part.
        String loc = PrefHelper.getString2(context, PrefHelper.KEY_LANGUAGE, "zz");
        String[] parts = TextUtils.split(loc, "_");

        if (parts[0].equals("zz"))
            return new Locale("en");
        else if (parts.length == 2)
            return new Locale(parts[0], parts[1]);
        else
            return new Locale(parts[0]);
    }

    /**
     * Returns the last location saved in the user preferences
     */
    public static Location getSavedLocation(Context context) {
        // The place name is stored as the Location's provider string, which saveLocation compares
        // later. Missing values give 0.0, 0.0 and "Current position".
        SharedPreferences user_info = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

        Double location_latitude = Double.parseDouble(user_info.getString("location_latitude", "0.0"));
        Double location_longitude = Double.parseDouble(user_info.getString("location_longitude", "0.0"));
        String location_name = user_info.getString("location_name", "Current position");

        Location location = new Location(location_name);
        location.setLatitude(location_latitude);
        location.setLongitude(location_longitude);

        return location;
    }

    /**
     * Sets the Locale for this application
     */
    public static void setLocale(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        // The configuration is updated only when the locale differs. Layout direction is set from
        // the locale on API 17 and above.
        if (!configuration.locale.equals(locale)) {
            configuration.locale = locale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                configuration.setLayoutDirection(locale);

            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configuration, displayMetrics);
        }
    }

    public static void saveLocation(Context context, Location location, Address result) {
        Location saved = getSavedLocation(context);
        // The stored name is the locality plus the country name, or "Unknown" when there is no
        // address. If the coordinates equal the saved ones exactly and the name equals the stored
        // provider string, the method returns without writing to preferences or Firebase.
        String name = result != null ? result.getLocality() + ", " + result.getCountryName() : "Unknown";
        // If the location and its name are the same, no need to call SharedPref
        if (saved.getLatitude() == location.getLatitude() && saved.getLongitude() == location.getLongitude() && name.equals(saved.getProvider()))
            return;

        SharedPreferences user_info = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdit = user_info.edit();

        // The position is also published to the Firebase "user_location" node through GeoFire
        // under the signed-in user's uid, with no completion listener.
        com.google.firebase.database.DatabaseReference ref = FirebaseDatabase.getInstance().getReference("user_location");
        com.firebase.geofire.GeoFire geoFire = new com.firebase.geofire.GeoFire(ref);
        // The GeoFire write happens only when FirebaseAuth.getInstance().getCurrentUser() is non-null; the
        // preferences are written in either case.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            geoFire.setLocation(FirebaseAuth.getInstance().getCurrentUser().getUid(), new GeoLocation(location.getLatitude(), location.getLongitude()), null);

        mEdit.putString("location_latitude", String.valueOf(location.getLatitude()));
        mEdit.putString("location_longitude", String.valueOf(location.getLongitude()));

        mEdit.putString("location_name", name);
        // When committing, SharedPreferences applies clear before the puts. The three location
        // keys are kept and any other keys in the "user_preferences" file are removed; commit
        // writes synchronously.
        mEdit.clear().commit();
    }

    public static void shareHotspot(final Context context, final LocationData location)
    {
        // Start the CHatForwarding Activity
        Intent send_intent = new Intent(context, ChatForwardActivity.class);
        // Create the dummyList
        ArrayList<ChatData> chat = new ArrayList<>();
        // A single GroupChatData of type 4 carries the hotspot name as its message and its
        // getStringValue text as metadata, with both URLs null.
        ChatData chatData = new GroupChatData();
        chatData.type = 4;
        chatData.msg = location.location_name;
        chatData.metaData = location.getStringValue();
        chatData.temp_url = null;
        chatData.final_url = null;
        chat.add(chatData);

        // The one-item list travels as a Serializable under "ARRAYLIST", inside the Bundle extra
        // "BUNDLE" of the intent that starts ChatForwardActivity.
        Bundle b = new Bundle();
        b.putSerializable("ARRAYLIST", chat);
        send_intent.putExtra("BUNDLE", b);

        context.startActivity(send_intent);
    }

    /**
     * Writes location.radius to the row whose coordinates match exactly. Success and failure are
     * reported the same way as in setLocationStatus: a toast and onStringChanged unless exactly
     * one row changed.
     */
    public static void setRadius(Context context, LocationData location, ExtendedStringListener listener) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("radius", location.radius);
        int recordsUpdated = db.update(
                "location_data",
                cv,
                "latitude = ? AND longitude = ?",
                new String[]{"" + location.latitude, "" + location.longitude});

        if (recordsUpdated != 1) {
            Toast.makeText(context, "Failed to update Location", Toast.LENGTH_SHORT).show();
            if (listener != null)
                listener.onStringChanged("");
        } else {
            if (listener != null)
                listener.onStringSelected("");
        }
    }

    /**
     * Integer codes stored in the status column. loadLocations filters on ACTIVE,
     * setLocationStatus switches between ACTIVE and INACTIVE, and PlacesFetcher marks fetched
     * places TEMPORARY.
     */
    public enum LocationStatus
    {
        INACTIVE(0),
        ACTIVE(1),
        TEMPORARY(2);
        private final int value;

        private LocationStatus(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
