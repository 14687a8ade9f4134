package ads.util;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Receives the network-provider update that DeviceInfo.getLocation asks for, so that the next
 * getLastKnownLocation is fresh, then stops listening.
 */
public class LocationUpdateListener implements LocationListener {

    /**
     * This must be the manager the listener was registered with, or removeUpdates has nothing to
     * remove.
     */
    private final LocationManager locationManager;

    public LocationUpdateListener(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Unregistering on the first fix makes this a one-shot request; the location passed in is
        // not used.
        locationManager.removeUpdates(this);
    }

    // Below API 30 these three have no default body, so they are declared here.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}
