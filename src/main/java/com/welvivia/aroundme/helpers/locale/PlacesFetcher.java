/*
 * Finds the places around the device with the Google Places SDK and turns each place likelihood
 * into a TEMPORARY LocationData for a PlacesCallback. fetchPlaces is the public entry and passes
 * straight to fetchCurrentPlaces. That method initialises the SDK, requests ID, name, address and
 * coordinates, and reports the result asynchronously from the task's completion listener.
 */
package com.welvivia.aroundme.helpers.locale;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.welvivia.aroundme.OtherClasses.DataTypes.LocationData;
import com.welvivia.aroundme.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlacesFetcher
{
    /**
     * Package-private. Each call initialises Places with the key from resources and creates a new
     * client before sending the request.
     */
    void fetchCurrentPlaces(final Context context, final PlacesCallback callback) {
        // Initialize the SDK
        Places.initialize(context, context.getString(R.string.places_api_key));

        // Create a new Places client instance
        PlacesClient placesClient = Places.createClient(context);

        // Use fields to define the data types to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Use the builder to create a FindCurrentPlaceRequest.
        FindCurrentPlaceRequest request = FindCurrentPlaceRequest.builder(placeFields).build();

        // Call findCurrentPlace and handle the response.
        placesClient.findCurrentPlace(request).addOnCompleteListener(new OnCompleteListener<FindCurrentPlaceResponse>() {
            @Override
            public void onComplete(Task<FindCurrentPlaceResponse> task) {
                // A task that did not succeed still calls the callback, with an empty list, so the
                // caller hears back on completion either way.
                if (task.isSuccessful()) {
                    FindCurrentPlaceResponse response = task.getResult();

                    // Place likelihoods returned by the SDK, sorted by ascending likelihood
                    ArrayList<PlaceLikelihood> init_placeList = new ArrayList<>();
                    ArrayList<LocationData> placeList = new ArrayList<>();

                    init_placeList.addAll(response.getPlaceLikelihoods());
                    // The comparator orders by ascending likelihood, so the least likely place
                    // comes first in the list passed to the callback. For example, likelihoods
                    // 0.7, 0.1 and 0.2 arrive as 0.1, 0.2 and 0.7.
                    Collections.sort(init_placeList, new Comparator() {
                        @Override
                        public int compare(final Object item1, final Object item2) {
                            return new Double(((PlaceLikelihood) item1).getLikelihood()).compareTo(new Double(((PlaceLikelihood) item2).getLikelihood()));
                        }
                    });

                    // Only the name and coordinates are copied from each Place. Status TEMPORARY
                    // separates these entries from the ACTIVE and INACTIVE rows stored by
                    // HotspotUtils.
                    for (PlaceLikelihood i : init_placeList) {
                        LocationData location = new LocationData();
                        location.location_name = i.getPlace().getName();
                        location.latitude = i.getPlace().getLatLng().latitude;
                        location.longitude = i.getPlace().getLatLng().longitude;
                        location.status = HotspotUtils.LocationStatus.TEMPORARY.getValue();

                        placeList.add(location);
                    }

                    callback.onPlacesLoaded(placeList);
                } else {
                    callback.onPlacesLoaded(new ArrayList<>());
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
            }
        });
    }

    public void fetchPlaces(final Context context, final String query, final Location currentLoacation, final int radius, final PlacesCallback callback) {
        fetchCurrentPlaces(context, callback);
    }

    /**
     * Receives the places found around the device
     */
    public interface PlacesCallback
    {
        /**
         * The list keeps the ascending-likelihood order and is empty when the request did not
         * succeed.
         */
        void onPlacesLoaded(ArrayList<LocationData> places);
    }
}
