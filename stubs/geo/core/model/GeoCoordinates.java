// Stand-in for geo.core's GeoCoordinates: a latitude/longitude pair.
package geo.core.model;

import java.io.Serializable;

public class GeoCoordinates implements Serializable {
    public final double latitude;
    public final double longitude;

    public GeoCoordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
