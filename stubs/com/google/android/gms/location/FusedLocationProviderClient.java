/* Stand-in for Google Play services (play-services-location), whose client only relays to the Play services app: only the members Tenderloin calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Delivers the platform LocationManager's fixes: the GPS provider for PRIORITY_HIGH_ACCURACY,
 * the passive provider for PRIORITY_NO_POWER.
 */
public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        // Unlike the Play services fused provider, which combines GPS, Wi-Fi and cell sources
        // itself, this stub reads one platform provider: every priority but PRIORITY_NO_POWER gets
        // GPS.
        String provider = request.priority == LocationRequest.PRIORITY_NO_POWER
                ? LocationManager.PASSIVE_PROVIDER : LocationManager.GPS_PROVIDER;
        android.location.LocationListener listener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        try {
            removeLocationUpdates(callback);
            locationManager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
            listeners.put(callback, listener);
            return Task.forResult(null);
        } catch (RuntimeException e) {
            return Task.forFailure(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Task.forResult(null);
    }
}
