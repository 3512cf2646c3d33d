package fi.belroza.tenderloin.sensors;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.TenderloinContentProvider;

import java.util.Locale;

/**
 * This sensor is responsible for interaction with Google's {@link FusedLocationProviderClient}, its
 * task is to instantiate a {@link LocationCallback} and register it for location updates.
 * <p>
 * Both the interval and the accuracy for requested locations are read from the application
 * settings.
 * <p>
 * Locations provided by the {@link FusedLocationProviderClient} are also sent by the callback and
 * processed locally in this sensor, and then stored to the database (see {@link #locationCallback}).
 *
 * @see MotionSensorController
 */
public class GoogleLocationSensor implements LocationListener {

    private static final String TAG = GoogleLocationSensor.class.getSimpleName();
    private final FusedLocationProviderClient locationClient;
    private final LocationCallback locationCallback;
    private final Context context;
    private LocationCallback forwardCallback;

    /**
     * Initializes the GoogleLocationSensor by creating a main location callback instance. The only
     * task of the main callback is to save the locations to the database, and forward the result
     * to the forward callback if one is set.
     * <p>
     * Also initializes the application context and starts the handler thread.
     *
     * @param context application context
     */
    GoogleLocationSensor(Context context) {
        this.context = context;
        locationClient = LocationServices.getFusedLocationProviderClient(context);

        // Field initializers run before the constructor body, so handlerThread, which is declared
        // further down, already exists here. The thread is started only here.
        handlerThread.start();

        // Runs on the handler thread's looper, so database inserts and the consumer call happen on
        // that thread, not on the caller's.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;
                // Each location in the batch is filtered and stored on its own.
                for (Location location : locationResult.getLocations()) {
                    GoogleLocationSensor.this.onLocationChanged(location);
                }
                // Forward new location to the forward callback
                if (forwardCallback != null) {
                    forwardCallback.onLocationResult(locationResult);
                }
            }
        };
    }

    private void requestLocationUpdates(int priority) {
        LocationRequest locationRequest = LocationRequest.create();
        // The interval preference is in seconds, with a default of 10. Fastest and normal
        // intervals are both set to it, so 10 s becomes 10000 ms for each.
        final int interval = getLocationInterval(10);
        locationRequest.setFastestInterval(interval * 1000L);
        locationRequest.setInterval(interval * 1000L);
        locationRequest.setPriority(priority);

        // Without fine location permission no request is made and only an error is logged. No
        // exception reaches the caller.
        @SuppressWarnings("MissingPermission")
        int fineLocationPermission = android.support.v4.content.ContextCompat
                .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (fineLocationPermission ==
                PackageManager.PERMISSION_GRANTED) {
            // The same callback object is used for every request so that stop can remove it with a
            // single call.
            locationClient.requestLocationUpdates(locationRequest, locationCallback,
                    handlerThread.getLooper())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void avoid) {
                            Log.i(TAG, String.format(Locale.ENGLISH, "Requested location updates" +
                                    " with interval: %d", interval));
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, String.format(Locale.ENGLISH, "Failed to request for" +
                                    " location updates with interval: %d", interval));
                        }
                    });
        } else {
            Log.e(TAG, "Permission for fine-grained location not granted");
        }
    }

    /**
     * Gets the location interval stored in the application settings.
     *
     * @return preference location interval
     */
    private int getLocationInterval(int defaultValue) {
        SharedPreferences sp = context.getSharedPreferences("tenderloin",
                Context.MODE_PRIVATE);
        return sp.getInt(context.getString(R.string.settings_google_location_interval_key),
                defaultValue);
    }

    /**
     * Gets the location accuracy stored in the application settings.
     *
     * @return preference location accuracy
     */
    private int getAccuracyThreshold() {
        SharedPreferences sp = context.getSharedPreferences("tenderloin",
                Context.MODE_PRIVATE);
        // The default threshold is 50. It is compared with Location.getAccuracy, which is in
        // meters.
        return sp.getInt(context.getString(R.string.settings_google_location_accuracy_key),
                50);
    }

    /**
     * Calls the locations API with the settings' interval and high accuracy priority.
     */
    public void start() {
        requestLocationUpdates(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Saves the location received from the {@link FusedLocationProviderClient}. Writes the location
     * to the database, and also sends it to the registered {@link LocationConsumer} if present.
     * <p>
     * If the location comes with no accuracy data or an accuracy above the threshold, it is
     * discarded.
     *
     * @param location location received from the {@link FusedLocationProviderClient}
     * @see MotionSensorController
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        // A location with no accuracy is dropped. The comparison is strict: with a threshold of
        // 50, an accuracy of 50 is kept and 50.5 is dropped.
        if (!location.hasAccuracy() || location.getAccuracy() > getAccuracyThreshold()) {
            Log.d(TAG, "Location update skipped because the accuracy was too small");
            return;
        }

        // Create new content values with location data.
        ContentValues cv = new ContentValues();
        cv.put("timestamp", location.getTime());
        cv.put("latitude", location.getLatitude());
        cv.put("longitude", location.getLongitude());
        cv.put("accuracy", location.getAccuracy());

        // Location fields are nullable
        if (location.hasAltitude()) {
            cv.put("altitude", location.getAltitude());
        }

        if (location.hasBearing()) {
            cv.put("bearing", location.getBearing());
        }

        if (location.hasSpeed()) {
            cv.put("speed", location.getSpeed());
        }

        String provider = location.getProvider();
        if (provider != null) {
            cv.put("provider", provider);
        }

        // A failed insert is only logged. The consumer is still notified afterwards.
        Uri newUri = context.getContentResolver().insert(TenderloinContentProvider.getGoogleLocationUri(context), cv);
        if (newUri != null) {
            long id = ContentUris.parseId(newUri);
            Log.d(TAG, String.format(Locale.ENGLISH, "Google location %d added to the database", id));
        } else {
            Log.e(TAG, "Google location not added to the database");
        }

        // Notify the registered consumer
        if (consumer != null) {
            consumer.onLocationReceived(location);
        }
    }

    /**
     * Sets a specific {@link LocationCallback} instance that is to be called by the
     * GoogleLocationSensor together with the default local {@link #locationCallback}.
     *
     * @param forwardCallback specific LocationCallback instance
     */
    void setForwardCallback(LocationCallback forwardCallback) {
        // Passing null stops forwarding.
        this.forwardCallback = forwardCallback;
    }

    public interface LocationConsumer {
        void onLocationReceived(Location location);
    }

    private LocationConsumer consumer;

    public void setConsumer(LocationConsumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Re-issues the request with the same callback and interval, so only the priority changes.
     * With PRIORITY_NO_POWER, updates come only when other apps request locations.
     */
    public void setLowPower(boolean lowPower) {
        final int priority = lowPower ? LocationRequest.PRIORITY_NO_POWER :
                LocationRequest.PRIORITY_HIGH_ACCURACY;
        requestLocationUpdates(priority);
    }

    private HandlerThread handlerThread = new HandlerThread("Tenderloin location handler thread");

    /**
     * Removal is asynchronous, but the handler thread quits right away. Because the thread is
     * started only in the constructor, create a new instance to sense again after stop.
     */
    public void stop() {
         locationClient.removeLocationUpdates(locationCallback)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Could not stop locations updates: " + e.getMessage());
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "GoogleLocationSensor stopped");
                    }
                });
        handlerThread.quitSafely();
    }
}
