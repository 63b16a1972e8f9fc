// Stand-in for Google Play services maps, written for this build: these machines lack Play services.
package com.google.android.gms.maps.model;

/**
 * A point on the map in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
