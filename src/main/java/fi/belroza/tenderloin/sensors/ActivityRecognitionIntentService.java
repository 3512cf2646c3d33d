/*
 * Receives activity recognition results delivered by intent, ranks the probable activities by
 * confidence, drops ON_FOOT, and stores up to three of the rest with the result time as one row
 * through the content provider. The top-ranked activity is also posted on the default EventBus as
 * an ActivityEvent, which MotionSensorController uses to decide on sleeping and waking.
 * IntentService calls onHandleIntent on a worker thread, one intent at a time, and intents without
 * a result are ignored.
 */
package fi.belroza.tenderloin.sensors;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import fi.belroza.tenderloin.TenderloinContentProvider;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * This service handles intents coming from Google's activity recognition, extracts first
 * three most likely activities from the result, and saves them to the database through the
 * {@link TenderloinContentProvider}.
 * <p>
 * Service is started via the pending intent registered with the activity recognition client.
 *
 * @see GoogleActivitySensor
 */
public class ActivityRecognitionIntentService extends IntentService {
    private static final String TAG = ActivityRecognitionIntentService.class.getSimpleName();

    public ActivityRecognitionIntentService() {
        // The class name becomes the name of the worker thread.
        super(ActivityRecognitionIntentService.class.getSimpleName());
    }

    private void saveActivities(ActivityRecognitionResult result) {
        // The list returned by the result is sorted and pruned in place.
        List<DetectedActivity> detectedActivities = result.getProbableActivities();
        long timestamp = result.getTime();

        // Sort probable activities by confidence
        Collections.sort(detectedActivities, new Comparator<DetectedActivity>() {
            @Override
            public int compare(DetectedActivity firstItem, DetectedActivity secondItem) {
                // Second before first gives descending order: confidences 20, 70, 10 become 70,
                // 20, 10.
                return Integer.compare(secondItem.getConfidence(), firstItem.getConfidence());
            }
        });

        // Exclude "on foot" activity
        Iterator<DetectedActivity> activityIterator = detectedActivities.iterator();
        // Removal goes through the iterator so the list can shrink during the loop. This runs
        // after sorting, so the next activities move up: ON_FOOT 60, WALKING 55, STILL 10 leaves
        // WALKING first.
        while (activityIterator.hasNext()) {
            DetectedActivity activity = activityIterator.next();
            if (activity.getType() == DetectedActivity.ON_FOOT) {
                activityIterator.remove();
            }
        }

        // Create new content values for only three most likely activities and their confidence.
        ContentValues cv = new ContentValues();
        cv.put("timestamp", timestamp);

        // With fewer than three activities the later columns are left out. With none left, the row
        // holds only the timestamp and no event is posted.
        for (int i = 0; i < Math.min(3, detectedActivities.size()); i++) {
            final DetectedActivity activity = detectedActivities.get(i);
            final ActivityType activityType = ActivityType.fromGoogleType(activity.getType());

            if (i == 0) {
                cv.put("firstActivityType", activityType.name());
                cv.put("firstActivityConfidence", activity.getConfidence());
                // Only the top activity is posted, and before the insert; a POSTING-mode
                // subscriber runs on this worker thread before the loop continues.
                EventBus.getDefault().post(new GoogleActivitySensor.ActivityEvent(timestamp, activityType, activity.getConfidence()));

            } else if (i == 1) {
                cv.put("secondActivityType", activityType.name());
                cv.put("secondActivityConfidence", activity.getConfidence());
            } else {
                cv.put("thirdActivityType", activityType.name());
                cv.put("thirdActivityConfidence", activity.getConfidence());
            }
        }

        Uri newUri = getContentResolver().insert(TenderloinContentProvider.getGoogleActivityUri(this), cv);
        // A null URI means the insert failed; this is only logged.
        if (newUri != null) {
            long id = ContentUris.parseId(newUri);
            Log.d(TAG, String.format(Locale.ENGLISH, "Google activity %d added to the database", id));
        } else {
            Log.e(TAG, "Google activity not added to the database");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            saveActivities(result);
        }
    }
}
