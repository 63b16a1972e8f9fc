// Stand-in for Google Play services maps, written for this build: these machines lack Play services.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /**
     * The stand-in map has no library to load, so there is nothing to prepare.
     */
    public static void initialize(Context context) {
    }
}
