/*
 * Reads saved places from the location_data table. loadLocations passes each row to a listener on
 * the calling thread, optionally only rows with status 1, and afterwards stores the number of
 * active rows in preferences. loadInBackground collects every row into a list through it, and
 * GroupFeedLoader uses it for active places only.
 */
package com.welvivia.aroundme.loaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.loader.content.AsyncTaskLoader;

import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.OtherClasses.callbacks.LocationDataListener;
import com.welvivia.aroundme.data.LocalDatabase;
import com.welvivia.aroundme.data.PrefHelper;

import java.util.ArrayList;

public class LocationListLoader extends AsyncTaskLoader<ArrayList<LocationData>>
{
    public LocationListLoader(Context context) {
        super(context);
    }

    public static void loadLocations(Context context, LocationDataListener dataListener, boolean checkActive) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        // With checkActive the status is bound as the string "1"; without it there is no
        // selection, and all rows come back with no ORDER BY.
        Cursor c = db.query("location_data", null, checkActive ? "status =?" : null, checkActive ? new String[]{"1"} : null, null, null, null, null);
        int activeCount = 0;
        while (c.moveToNext()) {
            LocationData locationData = new LocationData();
            locationData.location_name = c.getString(c.getColumnIndexOrThrow("location_name"));
            locationData.latitude = c.getDouble(c.getColumnIndexOrThrow("latitude"));
            locationData.longitude = c.getDouble(c.getColumnIndexOrThrow("longitude"));
            locationData.status = c.getInt(c.getColumnIndexOrThrow("status"));
            if(locationData.status == 1)
                activeCount++;
            locationData.radius = c.getFloat(c.getColumnIndexOrThrow("radius"));
            dataListener.onLocationData(locationData);
        }
        c.close();
        // Written on every call, whatever the filter: with 3 rows of which 2 are active, the
        // listener sees 3 rows when unfiltered or 2 when filtered, and both runs store 2.
        PrefHelper.putInteger(context, PrefHelper.KEY_ACTIVE_LOCATIONS, activeCount);
    }

    @Override
    public ArrayList<LocationData> loadInBackground() {
        final ArrayList<LocationData> locations = new ArrayList<>();
        loadLocations(getContext(), new LocationDataListener()
        {
            @Override
            public void onLocationData(LocationData locationData)
            {
                locations.add(locationData);
            }
        }, false);
        return locations;
    }
}
