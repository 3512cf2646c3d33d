package fi.belroza.tenderloin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import cloud.CloudServer;
import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.sensors.ActivityRecognitionIntentService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: runs the app under Robolectric as Android would, replays the inputs given as
 * -Daccel=, -Dfixes= and -Dactivities= files, with -Dsync=true uploads to the cloud stand-in,
 * and prints what a person would see and what was stored.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Appends one array per data line: [0] is the property name, [1] the time in ms, then that
     * line's values. If the property is unset or empty, nothing is added. It returns the same list
     * so the calls can be chained.
     */
    private static List<String[]> read(String property, List<String[]> events) throws IOException {
        String path = System.getProperty(property);
        if (path != null && !path.isEmpty()) {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Only lines starting with a digit count, so a header row and blank lines are
                // skipped, and so is a line starting with a minus sign.
                if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
                    // e.g. "1200,0.1,0.2,9.8" in the accel file becomes {"accel", "1200", "0.1",
                    // "0.2", "9.8"}.
                    events.add((property + "," + line).split(","));
                }
            }
            reader.close();
        }
        return events;
    }

    /**
     * Only loopers whose thread is still alive are idled.
     */
    private static void idleAllLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensorManager = (SensorManager) app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildService(TenderloinService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service registers its accelerometer listener on another thread, so this waits up to
        // 500 × 10 ms = 5 s. If nothing registers, get(0) below fails.
        for (int i = 0; i < 500 && shadowOf(sensorManager).getListeners().isEmpty(); i++) {
            Thread.sleep(10);
        }
        SensorEventListener listener = shadowOf(sensorManager).getListeners().get(0);

        // The three files are merged and sorted by time so their events interleave as they would
        // on a device. List.sort is stable, so events at equal times keep the order accel, fixes,
        // activities.
        List<String[]> events = read("activities", read("fixes", read("accel", new ArrayList<String[]>())));
        events.sort((a, b) -> Long.compare(Long.parseLong(a[1]), Long.parseLong(b[1])));
        LocationManager locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        // File times are offsets in ms from this wall-clock base; e.g. 1500 in a file means base +
        // 1.5 s.
        long base = System.currentTimeMillis();
        for (String[] event : events) {
            long ms = Long.parseLong(event[1]);
            if (event[0].equals("accel")) {
                // Sensor timestamps are in ns: 1500 ms becomes 1,500,000,000.
                listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setTimestamp(ms * 1000000L)
                        .setValues(new float[]{Float.parseFloat(event[2]), Float.parseFloat(event[3]), Float.parseFloat(event[4])})
                        .build());
            } else if (event[0].equals("fixes")) {
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setTime(base + ms);
                // The elapsed time uses the file offset alone, while the fix time adds the
                // wall-clock base.
                fix.setElapsedRealtimeNanos(ms * 1000000L);
                fix.setLatitude(Double.parseDouble(event[2]));
                fix.setLongitude(Double.parseDouble(event[3]));
                fix.setAccuracy(Float.parseFloat(event[4]));
                shadowOf(locationManager).simulateLocation(fix);
                // Location callbacks arrive through handlers, so the loopers are run before the
                // next event.
                idleAllLoopers();
            } else {
                // Play services sends its result to the PendingIntent that the app registered
                List<DetectedActivity> activities = new ArrayList<>();
                // From index 2 each field is "TYPE:confidence", e.g. "STILL:90". The type name is
                // looked up as a public static field of DetectedActivity, so an unknown name
                // throws NoSuchFieldException.
                for (int i = 2; i < event.length; i++) {
                    String[] typeAndConfidence = event[i].split(":");
                    activities.add(new DetectedActivity(DetectedActivity.class.getField(typeAndConfidence[0]).getInt(null),
                            Integer.parseInt(typeAndConfidence[1])));
                }
                // With FLAG_NO_CREATE this finds only a PendingIntent the app has already
                // registered, so the app must have asked for activity updates first.
                PendingIntent registered = PendingIntent.getService(app, 0,
                        new Intent(app, ActivityRecognitionIntentService.class), PendingIntent.FLAG_NO_CREATE);
                registered.send(app, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT,
                        new ActivityRecognitionResult(activities, base + ms)));
                // Sending only records the start, so the intent service is built from that start
                // and handled here.
                Robolectric.buildIntentService(ActivityRecognitionIntentService.class, shadowOf(app).getNextStartedService())
                        .handleIntent();
            }
        }

        CloudServer cloud = null;
        if (Boolean.getBoolean("sync")) {
            cloud = new CloudServer(0).start();
            // The URL is stored before the job runs so the upload goes to the local server on its
            // actual port.
            app.getSharedPreferences("tenderloin", 0).edit()
                    .putString(app.getString(R.string.settings_cloud_url_key), "http://localhost:" + cloud.getPort()).commit();
            // Expects the one-time sync job that the app scheduled at start; next() throws if
            // there is none.
            int id = JobManager.instance().getAllJobRequestsForTag("DataSyncJob_one_time").iterator().next().getJobId();
            JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("launcher"), id);
            // Runs the job synchronously on the platform job path and prints its result.
            System.out.println("sync job: " + common.executeJobRequest(common.getPendingRequest(true, true), null));
        }

        // Cycles the activity so its resume code runs again after the replay; then posted UI work
        // is run.
        activity.pause().resume();
        ShadowLooper.idleMainLooper();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        System.out.println("notification: " + shadowOf(notifications).getNotification(1024).extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("tracking switch: " + (((Switch) activity.get().findViewById(R.id.tracking_switch)).isChecked() ? "on" : "off"));
        RecyclerView legs = activity.get().findViewById(R.id.leg_list);
        // RecyclerView creates no rows until it is measured and laid out. At 1080 × 1920 px only
        // the rows that fit are printed.
        legs.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        legs.layout(0, 0, 1080, 1920);
        for (int i = 0; i < legs.getChildCount(); i++) {
            View row = legs.getChildAt(i);
            System.out.println(String.format("leg: %s | %s | %s | %s | %s | %s", icon(row, R.id.activity_icon),
                    text(row, R.id.date_text_view), text(row, R.id.distance_text_view), text(row, R.id.duration_text_view),
                    text(row, R.id.co2_text_view), icon(row, R.id.validation_icon)));
        }
        printTable("TmdMode", TenderloinContentProvider.getTmdModeUri(app));
        printTable("TrackingStatus", TenderloinContentProvider.getTrackingUri(app));
        printTable("TmdValidation", TenderloinContentProvider.getTmdValidationUri(app));
        printTable("GoogleLocation", TenderloinContentProvider.getGoogleLocationUri(app));
        printTable("GoogleActivity", TenderloinContentProvider.getGoogleActivityUri(app));
        if (cloud != null) {
            for (String type : new String[]{"tmd", "tracking", "validation"}) {
                System.out.println("cloud " + type + ": " + cloud.getRecords(type));
            }
            cloud.stop();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource name of the shown drawable, or "-" when the view is hidden or empty.
     */
    private String icon(View row, int id) {
        ImageView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE && view.getDrawable() != null
                ? app.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()) : "-";
    }

    private void printTable(String name, android.net.Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        System.out.println(name + ": " + cursor.getCount() + " rows");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder("  ");
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Every column is read with getString, whatever its type.
                row.append(cursor.getColumnName(i)).append('=').append(cursor.getString(i)).append(' ');
            }
            System.out.println(row.toString().trim());
        }
        cursor.close();
    }
}
