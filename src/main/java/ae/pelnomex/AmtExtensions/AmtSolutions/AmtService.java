/*
 * Runs as a foreground service that, once created, listens for connectivity broadcasts and
 * requests location updates delivered on its own background looper. Each connectivity broadcast
 * records the first connected network and reports availability. Location and provider callbacks
 * are passed on, with listener exceptions printed and swallowed. Clients bind to reach the
 * instance through LocalBinder and then call setActivity. onDestroy unregisters the receiver,
 * removes updates and quits the looper.
 */
package ae.pelnomex.AmtExtensions.AmtSolutions;

import ae.pelnomex.AmtExtensions.Interfaces.IAmtLocationContext;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;

/**
 * Foreground service that forwards GPS updates (network ones when only coarse permission is held)
 * and connectivity changes to the one IAmtLocationContext set through setActivity.
 */
public class AmtService extends Service implements LocationListener {

    /**
     * Looper of the background thread on which location callbacks run, so the listener's location
     * methods are called off the main thread.
     */
    Looper _looper;
    private static final String HANDLER_THREAD_NAME = "MyLocationThread";
    final String IpAddress = "192.168.8.4::9607";
    /**
     * Written only by the connectivity receiver; null until that receiver has run or when no
     * network is connected.
     */
    private NetworkInfo ActiveNetwork;
    public static Location LastKnownLocation;

    /**
     * Gives the same answer as getNetworkAvailability.
     */
    public boolean getIsConnected() {
        return this.ActiveNetwork != null && this.ActiveNetwork.isConnected();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers the receiver stored in br; onDestroy unregisters it and relies on onCreate
        // having set it.
        checkInternetAvailability();

        Notification notification = new Notification();
        startForeground(193315, notification);

        HandlerThread thread = new HandlerThread(HANDLER_THREAD_NAME);
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        thread.start();
        _looper = thread.getLooper();
        locationManager = (LocationManager) this.getSystemService(this.LOCATION_SERVICE);
        // Updates are requested only when at least one location permission is held.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Asks for updates at most every 60000 ms with no minimum distance, from GPS when fine
            // permission is held and from the network provider when only coarse is. If neither
            // permission is held at creation, no updates are requested later either.
            locationManager.requestLocationUpdates(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 1000 * 60, 0, this, _looper);
        }
    }

    LocationManager locationManager;

    BroadcastReceiver br;

    private void checkInternetAvailability() {
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reset first, so that with no connected network, or when the lookup throws, the
                // listener is told false.
                AmtService.this.ActiveNetwork = null;
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                try {
                    // Takes the first connected network in the order the system lists them.
                    for (NetworkInfo net : cm.getAllNetworkInfo()) {
                        if (net.isConnected()) {
                            AmtService.this.ActiveNetwork = net;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setDestinationAddress();

                // The listener is told on every broadcast, even when availability has not changed.
                if (currentContext != null) {
                    try {
                        currentContext.onInternetAvailabilityChanged(AmtService.this.ActiveNetwork != null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(br, intentFilter);
    }

    public boolean getNetworkAvailability() {
        return ActiveNetwork != null && ActiveNetwork.isConnected();
    }

    private void setDestinationAddress() {
        if (this.ActiveNetwork != null && this.ActiveNetwork.isConnected()) {

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent instanceof IAmtLocationContext)
            setActivity((IAmtLocationContext) intent);

        // START_STICKY lets the system recreate the service after it is killed and call this again
        // with a null intent, which does not replace the current listener.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(br);
        // Removing updates stops callbacks before the looper they run on is quit.
        doStopTracking();
        if (_looper != null) {
            _looper.quit();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * One binder per service instance; binding clients reach the service through getService.
     */
    public final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AmtService getService() {
            return AmtService.this;
        }
    }

    /**
     * The single listener; setActivity replaces it and null stops forwarding. It is read from both
     * the location looper thread and the main thread.
     */
    IAmtLocationContext currentContext;

    public void setActivity(IAmtLocationContext context) {
        currentContext = context;
    }

    private void doStopTracking() {
        LocationManager lm = (LocationManager) this.getSystemService(LOCATION_SERVICE);

        // Uses the same permission check as the request in onCreate, so updates are removed
        // whenever they could have been requested.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lm.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Callbacks before setActivity is called are dropped, not queued.
        if (currentContext != null) {
            try {
                currentContext.onLocationChanged(location);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (currentContext != null) {
            try {
                currentContext.onStatusChanged(provider, status, extras);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (currentContext != null) {
            try {
                currentContext.onProviderEnabled(provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (currentContext != null) {
            try {
                currentContext.onProviderDisabled(provider);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
