// Stand-in for Google Maps' Marker: a point on the map with a title, snippet, icon and tag.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> owner;
    private final Runnable redraw;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private final float anchorU, anchorV;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker, which hands in the list that holds its markers. */
    public Marker(MarkerOptions options, Collection<Marker> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        redraw.run();
    }

    public Bitmap getIconBitmap() {
        return icon == null ? null : icon.bitmap;
    }

    /** The point of the icon, as fractions of its width and height, that sits on the position. */
    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        redraw.run();
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        redraw.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
