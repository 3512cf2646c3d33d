package fi.belroza.tenderloin.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.TenderloinContentProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * JUnit makes a new instance for each test, so events and controller start empty every time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
    private final List<Object> events = new ArrayList<>();
    private MotionSensorController controller;

    /**
     * EventBus.getDefault() is shared across tests, so a registration left behind would keep
     * receiving the next test's events. stopSensing ends this controller's sensing before the next
     * test builds its own.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.stopSensing();
        }
        // Only the activity test registers this instance.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Keeps just the activity type, which is what the activity test compares.
     */
    @Subscribe
    public void onActivity(GoogleActivitySensor.ActivityEvent event) {
        events.add(event.getType());
    }

    /**
     * Any name other than "location" queries the activity table.
     */
    private Cursor query(String table) {
        return app.getContentResolver().query(table.equals("location")
                ? TenderloinContentProvider.getGoogleLocationUri(app)
                : TenderloinContentProvider.getGoogleActivityUri(app), null, null, null, null);
    }

    /**
     * Builds a GPS fix at a fixed spot. Time is in milliseconds and is also used as elapsed
     * realtime, e.g. 1060000 ms gives 1060000000000 ns. Bearing stays unset, so it is stored as
     * null.
     */
    private static Location fix(long time, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000L);
        location.setLatitude(58.38);
        location.setLongitude(26.72);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Polls up to 300 times with 10 ms sleeps, about 3 s, running posted main-looper work each
     * round. It returns quietly on timeout, leaving the caller's size check to report the failure.
     */
    private static void awaitForwarded(List<Location> forwarded, int count) throws InterruptedException {
        for (int i = 0; i < 300 && forwarded.size() < count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void locationFixesAreRecordedAndForwarded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Synchronized since awaitForwarded reads it while the callback adds to it.
        final List<Location> forwarded = Collections.synchronizedList(new ArrayList<Location>());
        controller = new MotionSensorController(app);
        controller.setLocationCallback(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                forwarded.addAll(result.getLocations());
            }
        });

        // The 80 m fix is not stored. Both it and the 12 m fix taken 60 s later must still reach
        // the callback.
        Location bad = fix(1000000L, 80);
        shadowOf(locationManager).simulateLocation(bad);
        Location good = fix(1060000L, 12);
        good.setAltitude(40);
        good.setSpeed(1.5f);
        shadowOf(locationManager).simulateLocation(good);
        awaitForwarded(forwarded, 2);

        Cursor cursor = query("location");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1060000L, cursor.getLong(cursor.getColumnIndex("timestamp")));
        assertEquals(58.38, cursor.getDouble(cursor.getColumnIndex("latitude")), 1e-9);
        assertEquals(26.72, cursor.getDouble(cursor.getColumnIndex("longitude")), 1e-9);
        assertEquals(12, cursor.getInt(cursor.getColumnIndex("accuracy")));
        assertEquals(40, cursor.getDouble(cursor.getColumnIndex("altitude")), 1e-9);
        assertEquals(1.5, cursor.getDouble(cursor.getColumnIndex("speed")), 1e-9);
        assertTrue(cursor.isNull(cursor.getColumnIndex("bearing")));
        assertEquals("gps", cursor.getString(cursor.getColumnIndex("provider")));
        cursor.close();
        assertEquals(2, forwarded.size());
    }

    @Test
    public void withoutPermissionNoLocationIsRequested() {
        // No permission is granted here, so merely constructing the controller must request
        // neither GPS nor passive updates.
        controller = new MotionSensorController(app);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty());
    }

    @Test
    public void activityResultIsStoredWithoutOnFoot() {
        EventBus.getDefault().register(this);
        Intent intent = new Intent(app, ActivityRecognitionIntentService.class);
        // ON_FOOT has the highest confidence yet is dropped. The rest are stored by falling
        // confidence (WALKING 65, IN_VEHICLE 20, STILL 10), and only WALKING is posted as the
        // event. 1234 is the result's time and becomes the row timestamp.
        intent.putExtra(ActivityRecognitionResult.EXTRA_RESULT, new ActivityRecognitionResult(Arrays.asList(
                new DetectedActivity(DetectedActivity.STILL, 10),
                new DetectedActivity(DetectedActivity.ON_FOOT, 70),
                new DetectedActivity(DetectedActivity.WALKING, 65),
                new DetectedActivity(DetectedActivity.IN_VEHICLE, 20)), 1234L));
        Robolectric.buildIntentService(ActivityRecognitionIntentService.class, intent).handleIntent();

        Cursor cursor = query("activity");
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(1234L, cursor.getLong(cursor.getColumnIndex("timestamp")));
        assertEquals("WALKING", cursor.getString(cursor.getColumnIndex("firstActivityType")));
        assertEquals(65, cursor.getInt(cursor.getColumnIndex("firstActivityConfidence")));
        assertEquals("IN_VEHICLE", cursor.getString(cursor.getColumnIndex("secondActivityType")));
        assertEquals("STILL", cursor.getString(cursor.getColumnIndex("thirdActivityType")));
        assertEquals(10, cursor.getInt(cursor.getColumnIndex("thirdActivityConfidence")));
        cursor.close();
        assertEquals(Arrays.<Object>asList(ActivityType.WALKING), events);
    }

    /**
     * Asleep means passive updates only: a passive request is present and no GPS request.
     */
    private boolean sleeping() {
        return !shadowOf(locationManager).getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty()
                && shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty();
    }

    /**
     * Posts a STILL reading, then moves the Robolectric clock forward so the next reading comes
     * that many seconds later.
     */
    private void still(long seconds) throws InterruptedException {
        EventBus.getDefault().post(new GoogleActivitySensor.ActivityEvent(0, ActivityType.STILL, 90));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        Thread.sleep(5);
    }

    @Test
    public void stillnessLongerThanTheThresholdPutsLocationToSleep() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A threshold of 0 makes any stillness that has lasted at all enough to sleep. The first
        // STILL only starts the count, so sleep comes with the second.
        app.getSharedPreferences("tenderloin", 0).edit()
                .putInt(app.getString(R.string.settings_sleep_threshold_key), 0).commit();
        controller = new MotionSensorController(app);
        controller.setListener(new MotionSensorController.SensorListener() {
            @Override
            public void onSleep() {
                events.add("sleep");
            }

            @Override
            public void onWake() {
                events.add("wake");
            }
        });
        still(1);
        assertFalse(sleeping());
        still(1);
        assertTrue(sleeping());

        // A vehicle reading wakes location at once, without a clock advance.
        EventBus.getDefault().post(new GoogleActivitySensor.ActivityEvent(0, ActivityType.IN_VEHICLE, 90));
        assertFalse(sleeping());

        // a location after the threshold puts it to sleep too
        still(1);
        controller.onLocationReceived(fix(0, 5));
        assertTrue(sleeping());
        // Only the listener fills events here, since this test never registers on EventBus.
        assertEquals(Arrays.<Object>asList("sleep", "wake", "sleep"), events);
    }
}
