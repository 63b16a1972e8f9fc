// Stand-in for Google Play services maps, written for this build: these machines lack Play services.
package com.google.android.gms.maps.model;

/**
 * A marker added to a GoogleMap: its position and title.
 */
public final class Marker {
    private final LatLng position;
    private final String title;

    /**
     * Made by GoogleMap.addMarker, which lives in another package.
     */
    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Nothing is drawn by the stand-in map, so there is no info window to open.
     */
    public void showInfoWindow() {
    }
}
