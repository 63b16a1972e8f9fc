// Stand-in for Google Play services maps, written for this build: these machines lack Play services.
package com.google.android.gms.maps.model;

/**
 * Builder of the position and title a marker is added with.
 */
public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
