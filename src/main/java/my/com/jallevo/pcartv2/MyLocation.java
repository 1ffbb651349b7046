package my.com.jallevo.pcartv2;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One location fix from the GPS or network provider. The first fix from either provider goes to
 * the LocationResult and stops the listening. If none arrives within 20 seconds, the newer last
 * known location is given instead, or null when there is none. With neither provider enabled the
 * result gets null at once and getLocation returns false.
 */
public class MyLocation {
    private static final String TAG = "PCartLocation";
    Timer timer1;
    LocationManager lm;
    LocationResult locationResult;
    boolean gps_enabled = false;
    boolean network_enabled = false;
    Handler handler = new Handler(Looper.getMainLooper());
    GetLastLocation lastLocationTask;

    public boolean getLocation(Context context, LocationResult result) {
        // LocationResult callback class to pass the location value from MyLocation to user code.
        locationResult = result;
        if (lm == null)
            lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // exceptions will be thrown if provider is not permitted.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // don't start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled) {
            Log.d(TAG, "No Location Provider Enabled");
            locationResult.gotLocation(null);
            return false;
        }

        try {
            if (gps_enabled)
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            if (network_enabled)
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
        } catch (SecurityException ex) {
            Log.d(TAG, "No Permission for Location", ex);
            end_location_listerner();
            locationResult.gotLocation(null);
            return false;
        }
        timer1 = new Timer();
        lastLocationTask = new GetLastLocation();
        timer1.schedule(lastLocationTask, 20000);
        return true;
    }

    /**
     * Stops the timer and both listeners. Safe to call more than once.
     */
    public void end_location_listerner() {
        if (timer1 != null) {
            timer1.cancel();
        }
        lastLocationTask = null;
        if (lm != null) {
            lm.removeUpdates(locationListenerGps);
            lm.removeUpdates(locationListenerNetwork);
        }
    }

    LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            end_location_listerner();
            locationResult.gotLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            end_location_listerner();
            locationResult.gotLocation(location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            // Listeners are removed on the main thread, where they were registered.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (lastLocationTask != GetLastLocation.this)
                        return;
                    end_location_listerner();

                    Location net_loc = null, gps_loc = null;
                    try {
                        if (gps_enabled)
                            gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (network_enabled)
                            net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    } catch (SecurityException ex) {
                        Log.d(TAG, "No Permission for Location", ex);
                    }

                    // if there are both values use the latest one
                    if (gps_loc != null && net_loc != null) {
                        if (gps_loc.getTime() > net_loc.getTime())
                            locationResult.gotLocation(gps_loc);
                        else
                            locationResult.gotLocation(net_loc);
                        return;
                    }

                    if (gps_loc != null) {
                        locationResult.gotLocation(gps_loc);
                        return;
                    }
                    if (net_loc != null) {
                        locationResult.gotLocation(net_loc);
                        return;
                    }
                    locationResult.gotLocation(null);
                }
            });
        }
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
