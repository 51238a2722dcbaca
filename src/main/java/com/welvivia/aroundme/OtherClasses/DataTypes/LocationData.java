/*
 * Named map coordinate with an optional radius and a status. It can be built from map markers and
 * circles, Android Location objects or a metadata string, and converted back to a LatLng,
 * Location, JSON object or metadata string. Only the Marker constructors keep the marker itself.
 */
package com.welvivia.aroundme.OtherClasses.DataTypes;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.welvivia.aroundme.adapters.FeedAdapter;
import com.welvivia.aroundme.helpers.locale.HotspotUtils;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * status starts at 2 unless a constructor sets it; the marker constructor uses 0 when marker.getTag()
 * is null.
 */
public class LocationData implements Serializable {
    public String location_name;
    public Double latitude;
    public Double longitude;
    public String visinity;
    public String icon;
    public Float radius;
    public int status=2;

    /**
     * Transient, so Java serialization skips it and a deserialized copy returns null from
     * getMarker. Being package-private also keeps it out of getJSONObject, which reflects only
     * public fields.
     */
    transient Marker marker;

    /**
     * Copies every public field by reflection under its own name. An exception ends the loop
     * silently and returns the fields put so far.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        Field[] fields = getClass().getFields();
        try {
            for (Field f : fields) {
                jsonObject.put(f.getName(), f.get(this));
            }
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * An explicit radius wins. Otherwise the string preference pref_feed_radius, defaulting to
     * "2", is parsed, so the fallback is 2.0 and a non-numeric preference throws
     * NumberFormatException.
     */
    public double getRadius(Context context) {
        if (radius!=null)
            return radius;
        // also interprets default radius
        String feedRadiusPreference = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_feed_radius", "2");
        return Double.parseDouble(feedRadiusPreference);
    }

    /**
     * Reads the three keys written by getStringValue. A missing key is caught after printing, so
     * fields read before it stay set and later ones remain null; a string lacking longitude keeps
     * its name and latitude only.
     */
    public static LocationData parseLocationData(String metaData) {
        JSONObject jobj = FeedAdapter.parseMetaData(metaData);
        LocationData locationData = new LocationData();
            try {
                locationData.location_name = jobj.getString("location_name");
                locationData.latitude = jobj.getDouble("latitude");
                locationData.longitude = jobj.getDouble("longitude");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        return locationData;
    }

    /**
     * Unboxes both Doubles, so a null latitude or longitude throws NullPointerException.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude,longitude);
    }

    public Location getLocation() {
        // location_name becomes the Location provider, mirroring the Location constructors that
        // store the provider as the name.
        Location location = new Location(location_name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public LocationData() {

    }

    public LocationData(Marker marker) {
        location_name = marker.getTitle();
        longitude = marker.getPosition().longitude;
        latitude = marker.getPosition().latitude;
        // A non-null marker.getTag() must be a HotspotUtils.LocationStatus or the cast throws.
        if (marker.getTag()!=null)
            this.status = ((HotspotUtils.LocationStatus)marker.getTag()).getValue();
        else
            this.status = 0;
        this.marker = marker;
    }

    public LocationData(Marker marker, Circle circle) {
        this(marker);
        // circle.getRadius() is divided by 1000, e.g. 2500 gives a radius of 2.5.
        this.radius = (float) (circle.getRadius()/1000.0);
    }

    /**
     * radius stays null here, so getRadius falls back to the preference value.
     */
    public LocationData(Location location, int status) {
        location_name = location.getProvider();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        this.status = status;
    }

    public LocationData(Double latitude, Double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        location_name = name;
    }

    /**
     * Unlike the constructor above, status keeps its default because none is supplied.
     */
    public LocationData(Location location) {
        setProvider(location.getProvider());
        setLatitude(location.getLatitude());
        setLongitude(location.getLongitude());
    }

    public void setProvider(String provider){
        location_name = provider;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatLng(LatLng latLng){
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }

    public Marker getMarker(){
        return marker;
    }

    /**
     * Starts from null and lets FeedAdapter.putJsonValue add one key per call. Only name and
     * coordinates are written, so radius and status are lost in a round trip through
     * parseLocationData.
     */
    public String getStringValue(){
        String metaData = null;
        metaData = FeedAdapter.putJsonValue(metaData, "location_name", location_name);
        metaData = FeedAdapter.putJsonValue(metaData, "latitude", latitude);
        metaData = FeedAdapter.putJsonValue(metaData, "longitude", longitude);
        return metaData;
    }
}
