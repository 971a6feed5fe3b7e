// Stand-in for Google Play services' FusedLocationProviderApi: hands on to Android's LocationManager
// of the client's context (newest last known fix; every fix of its providers, on the main looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class FusedLocationProviderApi {

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location newest = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                newest = l;
            }
        }
        return newest;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        LocationManager lm = locationManager(client);
        for (String provider : lm.getAllProviders()) {
            if (!provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                // The request is ignored: each non-passive provider sends every fix, unthrottled,
                // whereas the fused provider merges sources and follows the request's priority and
                // intervals.
                lm.requestLocationUpdates(provider, 0, 0, listener::onLocationChanged, Looper.getMainLooper());
            }
        }
        return (time, unit) -> Status.RESULT_SUCCESS;
    }
}
