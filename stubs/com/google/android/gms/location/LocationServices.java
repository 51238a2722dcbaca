// Stand-in for Play services' LocationServices: the Api a GoogleApiClient names for location.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");

    private LocationServices() {
    }
}
