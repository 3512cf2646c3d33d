package fi.belroza.tenderloin.sensors;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import fi.belroza.app.tartu.R;

/**
 * This sensor is responsible for interaction with Google's activity recognition, its task
 * is to instantiate a {@link PendingIntent} and register it for activity updates. Google will then
 * call the provided intent at fixed (sort of) intervals so that the data is received by
 * the {@link ActivityRecognitionIntentService}. That service then additionally processes the data
 * and stores it in the local database.
 * <p>
 * The detection interval is read from the application settings.
 * <p>
 * An event is sent via event bus after the detected activity is determined from data provided to the
 * intent service.
 *
 * @see ActivityRecognitionIntentService
 */
public class GoogleActivitySensor implements ResultCallback<Status> {

    private static final String TAG = GoogleActivitySensor.class.getSimpleName();

    final private Context context;
    final private ActivityRecognitionClient activityClient;
    final private PendingIntent pendingIntent;

    /**
     * Simple wrapper class for an activity event, as detected by Google's activity
     * recognition. POJO used to keep objects for event bus.
     */
    public static class ActivityEvent {
        private final long timestamp;
        private final ActivityType type;
        private final int confidence;

        public ActivityEvent(long timestamp, ActivityType type, int confidence) {
            this.timestamp = timestamp;
            this.type = type;
            this.confidence = confidence;
        }

        public ActivityType getType() {
            return type;
        }
    }

    /**
     * Initializes the GoogleActivitySensor instance with the application context and creates the
     * pending intent.
     *
     * @param context application context
     */
    GoogleActivitySensor(final Context context) {
        this.context = context;
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT. The same PendingIntent object is kept so that
        // removeActivityUpdates targets exactly the registration made by startActivityRecognition.
        pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        activityClient = ActivityRecognition.getClient(context);
    }

    /**
     * Gets the activity detection interval stored in the application settings.
     *
     * @return preference interval for activity detection
     */
    private int getActivityInterval() {
        // The interval preference is in seconds, with a default of 10. startActivityRecognition
        // converts it to milliseconds.
        SharedPreferences sp = context.getSharedPreferences("tenderloin",
                Context.MODE_PRIVATE);
        return sp.getInt(context.getString(R.string.settings_google_activity_interval_key),
                10);
    }

    /**
     * Stops the activity detection registered for the pending intent.
     */
    private void stopActivityRecognition() {
        // Only logs the outcome. A failure to remove updates is not retried or reported to
        // callers.
        activityClient.removeActivityUpdates(pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Activity recognition successfully stopped");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Could not stop activity recognition: " + e.getMessage());
                    }
                });
    }

    /**
     * Registers the pending intent for updates. Results arrive at
     * ActivityRecognitionIntentService, not in this class, and success or failure is only logged.
     */
    void startActivityRecognition() {
        final int interval = getActivityInterval();
        // The 1000L keeps the product in long arithmetic, so large settings cannot overflow int.
        // The default of 10 becomes 10000 ms.
        activityClient.requestActivityUpdates(interval * 1000L, pendingIntent)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "Activity recognition successfully started with DEFAULT_INTERVAL "
                                + interval);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e(TAG, "Could not start activity recognition: " + e.getMessage());
                    }
                });
    }

    @Override
    public void onResult(Status status) {
        if (!status.isSuccess()) {
            Log.e(TAG, "Error adding or removing activity detection: " + status.getStatusMessage());
        }
    }

    /**
     * Logs "stopped" as soon as removal is requested, before the asynchronous removal completes.
     */
    public void stop() {
        stopActivityRecognition();
        Log.d(TAG, "GoogleActivitySensor stopped");
    }
}
