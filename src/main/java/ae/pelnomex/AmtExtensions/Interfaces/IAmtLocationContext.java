package ae.pelnomex.AmtExtensions.Interfaces;

import android.location.Location;
import android.os.Bundle;

/**
 * The listener AmtService forwards to: the LocationListener calls it receives, and each change in
 * internet availability.
 */
public interface IAmtLocationContext {

    void onLocationChanged(Location location);

    void onStatusChanged(String provider, int status, Bundle extras);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);

    void onInternetAvailabilityChanged(boolean isAvailable);
}
