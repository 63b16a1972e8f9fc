/*
 * Copies an Android Location's latitude, longitude, speed and accuracy into public boxed fields at
 * construction, so later changes to that Location are not seen.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class AmtLocation {
    public Double Latitude;
    public Double Longitude;
    public Float Speed;
    public Float Accuracy;

    /**
     * The location must be non-null; its primitive values are boxed, so every field is non-null
     * right after construction.
     */
    public AmtLocation(Location location) {
        Latitude = location.getLatitude();
        Longitude = location.getLongitude();

        Speed = location.getSpeed();
        Accuracy = location.getAccuracy();
    }

    /**
     * Only the GPS provider's cached fix is read; when there is none, this returns null.
     */
    public static AmtLocation getLastKnownLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        return l != null ? new AmtLocation(l) : null;
    }
}
