// Stand-in for the Places SDK's PlacesClient: answers from Android's Geocoder (and, for the
// current place, LocationManager's last known GPS or network fix) on a worker thread.
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlacesClient {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        return run(() -> {
            Location here = lastKnownLocation();
            if (here == null) throw new ApiException(new Status(CommonStatusCodes.ERROR, "No location fix"));
            List<PlaceLikelihood> likelihoods = new ArrayList<>();
            for (Address address : new Geocoder(context).getFromLocation(here.getLatitude(), here.getLongitude(), 10)) {
                if (!address.hasLatitude() || !address.hasLongitude()) continue;
                float[] meters = new float[1];
                Location.distanceBetween(here.getLatitude(), here.getLongitude(), address.getLatitude(), address.getLongitude(), meters);
                likelihoods.add(new PlaceLikelihood(toPlace(address), 1.0 / (1.0 + meters[0] / 1000.0)));
            }
            return new FindCurrentPlaceResponse(likelihoods);
        });
    }

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return run(() -> {
            List<AutocompletePrediction> predictions = new ArrayList<>();
            if (request.query == null || request.query.trim().isEmpty())
                return new FindAutocompletePredictionsResponse(predictions);
            Set<String> seen = new LinkedHashSet<>();
            for (Address address : new Geocoder(context).getFromLocationName(request.query, 10)) {
                String primary = request.typeFilter == TypeFilter.CITIES ? address.getLocality() : nameOf(address);
                if (primary == null) continue;
                String secondary = request.typeFilter == TypeFilter.CITIES
                        ? join(address.getAdminArea(), address.getCountryName()) : address.getAddressLine(0);
                if (seen.add(primary + "|" + secondary))
                    predictions.add(new AutocompletePrediction(idOf(address), primary, secondary, request.query));
            }
            return new FindAutocompletePredictionsResponse(predictions);
        });
    }

    private <T> Task<T> run(Callable<T> job) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                source.setResult(job.call());
            } catch (Exception e) {
                source.setException(e instanceof ApiException ? e : new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString())));
            }
        });
        return source.getTask();
    }

    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Place toPlace(Address address) {
        return new Place(idOf(address), nameOf(address), address.getAddressLine(0), new LatLng(address.getLatitude(), address.getLongitude()));
    }

    private static String nameOf(Address address) {
        return address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
    }

    private static String idOf(Address address) {
        return address.hasLatitude() ? address.getLatitude() + "," + address.getLongitude() : nameOf(address);
    }

    private static String join(String a, String b) {
        return a == null ? b : b == null ? a : a + ", " + b;
    }
}
