/*
 * Switches location sensing between high accuracy and no-power modes based on activity events. It
 * owns one location sensor and one activity sensor and starts both in the constructor. It also
 * registers itself on the default EventBus for ActivityEvent and as the location sensor's
 * consumer. A STILL event while awake starts a still period. Later STILL events or received
 * locations put the controller to sleep once that period exceeds the threshold setting. A
 * non-STILL event ends the period while awake and wakes the controller while asleep. The handlers
 * are synchronized because locations and events arrive on different threads.
 */
package fi.belroza.tenderloin.sensors;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;

import fi.belroza.app.tartu.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MotionSensorController implements GoogleLocationSensor.LocationConsumer {
    private final static String TAG = MotionSensorController.class.getSimpleName();
    /**
     * stillDetected is true while a still period is being timed, and lastStillTimeMillis marks
     * when that period began.
     */
    private boolean stillDetected;
    private boolean awake;
    private long lastStillTimeMillis;

    private GoogleActivitySensor activitySensor;
    private GoogleLocationSensor locationSensor;

    private Context context;

    public interface SensorListener {
        void onSleep();
        void onWake();
    }

    private SensorListener listener;

    public MotionSensorController(Context context) {
        this.context = context;
        lastStillTimeMillis = System.currentTimeMillis();
        stillDetected = false;

        locationSensor = new GoogleLocationSensor(context);
        activitySensor = new GoogleActivitySensor(context);
        locationSensor.setConsumer(this);

        startSensing();
    }

    private void startSensing() {
        EventBus.getDefault().register(this);

        // Setting awake first means activity events are handled by the awake branch from the
        // start.
        awake = true;
        activitySensor.startActivityRecognition();
        locationSensor.start();
        if (listener != null) {
            listener.onWake();
        }
    }

    private int getSleepThresholdSeconds() {
        final SharedPreferences sp = context.getSharedPreferences("tenderloin",
                Context.MODE_PRIVATE);
        // The threshold is in seconds, 40 when unset.
        return sp.getInt(context.getString(R.string.settings_sleep_threshold_key),
                40);
    }

    private void checkSleepTimeout() {
        // Example: a threshold of 40 gives 40000 ms; a period that started at t and is checked at
        // t + 41000 puts the controller to sleep. Clearing stillDetected makes the sleep fire only
        // once per period.
        if (stillDetected && (System.currentTimeMillis() - lastStillTimeMillis >
                (getSleepThresholdSeconds() * 1000L))) {
            stillDetected = false;
            setSleeping(true);
        }
    }

    public void stopSensing() {
        locationSensor.stop();
        activitySensor.stop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public synchronized void onLocationReceived(Location location) {
        // Locations drive the timeout checks between activity events, so sleep can begin even
        // without another STILL event.
        if (stillDetected) {
            checkSleepTimeout();
        }
    }
    public void setListener(SensorListener listener) {
        this.listener = listener;
    }

    public void setLocationCallback(LocationCallback callback) {
        locationSensor.setForwardCallback(callback);
    }

    /**
     * Re-requests location updates with PRIORITY_NO_POWER when sleeping and PRIORITY_HIGH_ACCURACY
     * when waking. It is reached from the synchronized handlers through checkSleepTimeout, and the
     * reentrant lock allows that.
     */
    public synchronized void setSleeping(boolean sleep) {
        locationSensor.setLowPower(sleep);
        awake = !sleep;
        if (listener != null) {
            if (sleep) {
                listener.onSleep();
            } else {
                listener.onWake();
            }
        }
    }

    /**
     * POSTING delivers the event on the posting thread, the intent service's worker.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void onMessageEvent(GoogleActivitySensor.ActivityEvent event) {
        // Being asleep already cleared stillDetected, so waking starts with no still period.
        if (!awake && event.getType() != ActivityType.STILL) {
            setSleeping(false);
            return;
        }

        // STILL events that arrive while asleep change nothing.
        if (awake) {
            if (event.getType() == ActivityType.STILL) {
                if (stillDetected) {
                    checkSleepTimeout();
                } else {
                    stillDetected = true;
                    lastStillTimeMillis = System.currentTimeMillis();
                }
            } else {
                stillDetected = false;
            }
        }
    }

}
