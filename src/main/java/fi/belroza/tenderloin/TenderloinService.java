/*
 * Runs as a foreground service that records when location tracking switches on and off and
 * classifies how the device is moving. GNSS or GPS status changes, TrackingEvent posts and
 * location results go through startTracking and stopTracking. Each of those writes a status row to
 * the content provider and refreshes the ongoing notification. A separate motion detector starts a
 * SessionController when the device is highly mobile. Its frames pass through the createPipeline
 * chain to a mode Tracker, recordSegment stores completed segments, and the session holds a
 * partial wake lock until it stops, for example after ten idle minutes.
 */
package fi.belroza.tenderloin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.b.a.a.mode.ModeTracker;
import com.b.a.a.mode.Tracker;
import com.tmd.sdk.core.model.ClassifierModel;
import com.tmd.sdk.core.model.ModelFormatException;
import com.tmd.sdk.core.model.ModelLoader;
import com.app.sensor.core.motion.MotionDetector;
import com.app.sensor.core.motion.MotionListenerAdapter;
import com.app.sensor.core.processing.Averager;
import com.app.sensor.core.processing.FftSmoother;
import com.app.sensor.core.processing.Frame;
import com.app.sensor.core.processing.FrameBuilder;
import com.app.sensor.core.processing.FrameSink;
import com.app.sensor.core.processing.Interpolator;
import com.app.sensor.core.processing.SessionController;
import com.telrerix.processing.core.model.Feature;
import com.telrerix.processing.core.source.SignalListener;
import com.tmd.sdk.core.util.TimeUtils;

import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.events.TrackingEvent;
import fi.belroza.tenderloin.events.UploadEvent;
import fi.belroza.tenderloin.sensors.MotionSensorController;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TenderloinService extends Service {
    private static final String TAG = TenderloinService.class.getSimpleName();
    /**
     * Used only by recordSegment, for the start time in the log line.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    private PowerManager.WakeLock wakeLock;
    private SessionController detector;
    private MotionDetector detection;
    private GnssStatus.Callback gnssStatusCallback;
    private GpsStatus.Listener gpsStatusListener;
    /**
     * Seconds at which the running session became immobile; a negative value means idle time is
     * not being counted.
     */
    private double idleSince;
    /**
     * True while location tracking is on; startTracking and stopTracking act only when this flag
     * changes.
     */
    private boolean tracking;
    private MotionSensorController locationTracker;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Latest UploadEvent; its time is shown in the notification while tracking is on.
     */
    private UploadEvent lastUpload;

    /**
     * Runs on every frame. TimeUtils.now() is divided by 1000 and compared directly with
     * idleSince, so both are in seconds. The idle time is converted back to milliseconds for the
     * check. Example: idleSince 1000.0 and now 1600.0 give 600000 ms, which reaches the ten-minute
     * limit and stops the session. A negative idleSince counts as zero idle time.
     */
    private void checkIdleTimeout() {
        if (detector.isRunning()) {
            double nowSeconds = TimeUtils.now() / Math.pow(10, 3);
            double idleTime = idleSince >= 0 ? nowSeconds - idleSince : 0;
            double minutesInMillis = 10.0 * 60.0 * 1000.0; // 10 minutes in millis
            if (Math.round(idleTime * Math.pow(10, 3)) >= minutesInMillis) {
                detector.stop();
            }
        }
    }

    /**
     * Loads seven classifier models from raw resources into a ModeTracker. A model that fails to
     * load comes back from loadClassifier as null and is passed to the builder as is.
     */
    private Tracker buildClassifier() {
        return ModeTracker.Builder.getInstance()
                .setTopFeature(loadClassifier(R.raw.root_window_32_classifier), 8, 0.75)
                .setMidFeature(loadClassifier(R.raw.non_motorized_window_32_classifier), 8, 0.7)
                .setLowFeature(loadClassifier(R.raw.pedestrian_window_32_classifier), 8, 0.6)
                .setStationaryFeature(
                        loadClassifier(R.raw.motorized_or_stationary_32_32_pca_slice_classifier), 3,
                        0.75)
                .setCombinedFeature(loadClassifier(R.raw.motorized_32_32_pca_slice_classifier), 0.65, 0.5)
                .setSecondFeature(
                        loadClassifier(R.raw.motorized_rail_32_32_pca_slice_classifier), 0.5, 0.0)
                .setFirstFeature(
                        loadClassifier(R.raw.motorized_road_32_32_pca_slice_classifier), 0.65, 0.0)
                .build();
    }

    /**
     * Samples pass through the Averager, then the Interpolator, the FrameBuilder and the
     * FftSmoother before reaching the sink. Because 1.2 is a double, 32 / 1.2 evaluates to about
     * 26.67 rather than using integer division.
     */
    private Averager createPipeline(FrameSink sink) {
        return new Averager(26.0,
                new Interpolator(32 / 1.2, new FrameBuilder(32, 16, new FftSmoother(0.9, sink))));
    }

    /**
     * Prints the stack trace and returns null when the resource can't be read or parsed.
     */
    private ClassifierModel loadClassifier(int res) {
        try {
            return ModelLoader.load(getResources().openRawResource(res));
        } catch (ModelFormatException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void recordSegment(double timestamp, Feature classified, List<Object> features) {
        // Start and end are in seconds, since they are scaled by 1000 to milliseconds below.
        // Segments shorter than 1 second, or with a null or empty label, are dropped.
        if (classified.getEnd() - classified.getStart() >= 1 && classified.getLabel() != null &&
                classified.getLabel().length() > 0) {
            // Only the last '/'-separated part goes into the log line, so "a/b" logs "b"; the
            // database row keeps the full label, and start and end are stored in milliseconds.
            String[] labels = classified.getLabel().split("/");
            // Last mode segment (start time, duration, last label part)
            String formatted = String.format(Locale.ENGLISH, "Last (%s, %s, %s)",
                    timeFormat.format(new Date(Math.round(classified.getStart() * 1000))),
                    TimeUtils.formatDuration(classified.getEnd() - classified.getStart()),
                    labels[labels.length - 1]);
            Log.d(TAG, "TMD mode " + formatted + " completed at " + timestamp);
            ContentValues values = new ContentValues();
            values.put("timestampStart", Math.round(classified.getStart() * 1000));
            values.put("timestampEnd", Math.round(classified.getEnd() * 1000));
            values.put("label", classified.getLabel());
            Uri insertedmodeUri =
                    getContentResolver().insert(TenderloinContentProvider.getTmdModeUri(this), values);
            // A null Uri from insert means the provider added no row.
            if (insertedmodeUri != null) {
                long id = ContentUris.parseId(insertedmodeUri);
                Log.d(TAG, String.format(Locale.ENGLISH, "Tmd mode %d added to the database", id));
            } else {
                Log.e(TAG, "Tmd mode not added to the database");
            }

        }
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("fi.belroza.tenderloin.channel", name, importance);
            channel.setSound(null, null);
            channel.setVibrationPattern(null);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // The channel is deleted and then created again, so this configuration replaces
                // any channel already registered under the same id. The id must match the one
                // given to the builder in startForegroundTracking.
                notificationManager.deleteNotificationChannel("fi.belroza.tenderloin.channel");
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * On API 26 and later, a service started with startForegroundService must call startForeground
     * promptly; onStartCommand does this through startForegroundTracking.
     */
    public static void start(Context context) {
        Log.d(TAG, "called static start");
        Intent intent = new Intent(context, TenderloinService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Writes a status 0 tracking row before stopping the service, because onDestroy writes none.
     */
    public static void stop(Context context) {
        Log.d(TAG, "called static stop");
        ContentValues values = new ContentValues();
        values.put("timestamp_", TimeUtils.now());
        values.put("status", 0);
        Uri insertedmodeUri =
                context.getContentResolver().insert(TenderloinContentProvider.getTrackingUri(context), values);
        if (insertedmodeUri != null) {
            long id = ContentUris.parseId(insertedmodeUri);
            Log.d(TAG, String.format(Locale.ENGLISH, "Tracking status %d added to the database", id));
        } else {
            Log.e(TAG, "Tracking status not added to the database!");
        }
        Intent intent = new Intent(context, TenderloinService.class);
        context.stopService(intent);
    }

    private void startForegroundTracking() {
        Log.d(TAG, "Start foreground service");
        // Runs on every onStartCommand, so each start rebuilds the notification and replaces the
        // location callback.
        notificationBuilder = new NotificationCompat.Builder(this, "fi.belroza.tenderloin.channel");
        notificationBuilder.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.notification_content_title))
                .setContentText(getString(R.string.tmd_is_idle))
                .setPriority(NotificationCompat.PRIORITY_MAX);
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // The builder must exist before registering, because EventBus delivers the sticky
        // UploadEvent during register and that handler writes into notificationBuilder. The
        // isRegistered check prevents a second registration on repeated starts, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // On API 26 and later the channel has to exist before startForeground posts a notification
        // to it.
        createNotificationChannel();
        // Every later notify call reuses id 1024, so they all update this one notification.
        this.startForeground(1024, notification);
        updateNotification();
        // Any location result counts as tracking being on.
        locationTracker.setLocationCallback(new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                startTracking();
            }
        });
        locationTracker.setSleeping(false);
    }

    private void updateNotification() {
        // Does nothing until startForegroundTracking has built the notification, which is why
        // startTracking and stopTracking can already run from onCreate. When tracking is on, the
        // text shows the last upload time if one is known and otherwise the tracking-on text; when
        // tracking is off, it shows the tracking-off text.
        if (notificationBuilder != null) {
            if (tracking) {
                if (lastUpload != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    notificationBuilder.setContentText(String.format(Locale.ENGLISH, "Last upload on %s",
                            dateFormat.format(new Date(lastUpload.getTimestamp()))));
                } else {
                    notificationBuilder.setContentText(getString(R.string.tmd_tracking_on));
                }
            } else {
                notificationBuilder.setContentText(getString(R.string.tmd_tracking_off));
                notificationManager.notify(1024, notificationBuilder.build());
            }
            notificationManager.notify(1024, notificationBuilder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Status callbacks are registered only when fine location is granted; without it, tracking
        // is recorded as off.
        if (ActivityCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                locationManager != null) {
            // The registered callback or listener is kept in its field so onDestroy can unregister
            // it; the other field stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locationManager.registerGnssStatusCallback(gnssStatusCallback = new GnssStatus.Callback() {
                    @Override
                    public void onStarted() {
                        super.onStarted();
                        startTracking();
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                        stopTracking();
                    }
                });
            } else {
                // for the older platforms, fall back to the GPS status method
                locationManager.addGpsStatusListener(gpsStatusListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        switch (event) {
                            case GpsStatus.GPS_EVENT_STARTED:
                                startTracking();
                                break;
                            case GpsStatus.GPS_EVENT_STOPPED:
                                stopTracking();
                                break;
                        }
                    }
                });
            }
            // The flag is set to the opposite state first so the guard in startTracking lets the
            // call through, which forces an initial status 1 row.
            tracking = false;
            startTracking();
        } else {
            // Same pattern as above, which forces an initial status 0 row through stopTracking.
            tracking = true;
            stopTracking();
        }
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        locationTracker = new MotionSensorController(this);
        detection =
                MobilityDetectorBuilder.create()
                        .setContext(this)
                        .setLowThreshold(0.2)
                        .setMobileFraction(2.0)
                        .setHighThreshold(0.7)
                        .setHighFraction(4.0)
                        .build();
        // The same tracker classifies frames in the sink and is given to the SessionController.
        final Tracker tracker = buildClassifier();
        FrameSink trackerSink =
                new FrameSink() {
                    @Override
                    public void process(Frame frame) {
                        // The idle check runs per frame, so a session can time out only while
                        // frames are still arriving.
                        checkIdleTimeout();
                        tracker.process(frame);
                    }
                };
        // The 26.0 here is the same value passed to the Averager in createPipeline.
        detector = new SessionController(detection.getScheduler(), createPipeline(trackerSink), 26.0, tracker);
        // Any mobility report resets idleSince to -1, and only the first immobile report of a
        // stretch sets it. The ten-minute timeout therefore measures continuous immobility.
        detection.addListener(new MotionListenerAdapter() {
            @Override
            public void onHighMobile(double timestamp, double threshold, double fraction) {
                // Start the acquisition and live inference
                if (detector.isStopped()) {
                    detector.start();
                }
                idleSince = -1.0;
            }

            @Override
            public void onMobile(double timestamp, double threshold, double fraction) {
                // Just cease to count idle time
                if (detector.isRunning()) {
                    idleSince = -1.0;
                }
            }

            @Override
            public void onImmobile(double timestamp, double threshold, double fraction) {
                // Start counting the idle time
                if (detector.isRunning()) {
                    if (idleSince < 0) {
                        idleSince = timestamp;
                    }
                }
            }
        });
        detector.setListener(
                new SignalListener() {
                    @Override
                    public void onSample(double timestamp) {
                        Log.d(TAG, "TMD session started at " + timestamp);
                        // acquire the wake lock for the CPU
                        if (wakeLock != null) {
                            wakeLock.release();
                        }
                        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                        if (powerManager != null) {
                            // Acquired without a timeout, so it stays held until onWindowEnd, or
                            // the next session start, releases it.
                            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                            wakeLock.acquire();
                            Log.d(TAG, "Wake lock acquired");
                        }
                    }

                    @Override
                    public void onSampleWithFeature(double timestamp, Feature classified, List<Object> features) {
                        // store the completed segment in the database
                        recordSegment(timestamp, classified, features);
                    }

                    @Override
                    public void onWindowEnd(double timestamp) {
                        Log.d(TAG, "TMD session stopped at " + timestamp);
                        // release the wake lock for the CPU
                        if (wakeLock != null) {
                            wakeLock.release();
                            Log.d(TAG, "Wake lock released");
                            // Cleared so that the next session start or session end does not
                            // release the same lock again.
                            wakeLock = null;
                        }
                    }
                });
        detection.start();
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the ongoing notification.
        this.stopForeground(true);
        // stop the motion detection, then end the session, which releases its wake lock
        detection.getScheduler().accept(detection);
        detector.stop();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the object that onCreate registered is non-null here.
        if (gnssStatusCallback != null) {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback);
        }
        if (gpsStatusListener != null) {
            locationManager.removeGpsStatusListener(gpsStatusListener);
        }
        locationTracker.stopSensing();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * POSTING mode runs this on the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onEvent(TrackingEvent event) {
        Log.d(TAG, "Receive a tracking event");
        if (event.isTracking()) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    /**
     * Because the subscription is sticky, the latest UploadEvent arrives as soon as
     * startForegroundTracking registers. Its text is shown whether or not tracking is on, until
     * updateNotification rewrites it.
     */
    @Subscribe(threadMode = ThreadMode.POSTING, sticky = true)
    public void onEvent(UploadEvent uploadEvent) {
        this.lastUpload = uploadEvent;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        notificationBuilder.setContentText(String.format(Locale.ENGLISH, "%s %s", getString(R.string.last_upload_on),
                dateFormat.format(new Date(uploadEvent.getTimestamp()))));
        notificationManager.notify(1024, notificationBuilder.build());
    }

    /**
     * Writes a status 1 row with the current time and refreshes the notification; calls made while
     * tracking is already on do nothing.
     */
    private void startTracking() {
        if (tracking) {
            return;
        }
        Log.d(TAG, "onTrackingStarted");
        tracking = true;
        updateNotification();
        ContentValues values = new ContentValues();
        values.put("timestamp_", TimeUtils.now());
        values.put("status", 1);
        Uri insertedmodeUri =
                getContentResolver().insert(TenderloinContentProvider.getTrackingUri(this), values);
        if (insertedmodeUri != null) {
            long id = ContentUris.parseId(insertedmodeUri);
            Log.d(TAG, String.format(Locale.ENGLISH, "Tracking status %d added to the database", id));
        } else {
            Log.e(TAG, "Tracking status not added to the database");
        }
    }

    /**
     * Writes a status 0 row with the current time and refreshes the notification; calls made while
     * tracking is already off do nothing.
     */
    private void stopTracking() {
        if (!tracking) {
            return;
        }
        Log.d(TAG, "onTrackingStopped");
        tracking = false;
        updateNotification();
        ContentValues values = new ContentValues();
        values.put("timestamp_", TimeUtils.now());
        values.put("status", 0);
        Uri insertedmodeUri =
                getContentResolver().insert(TenderloinContentProvider.getTrackingUri(this), values);
        if (insertedmodeUri != null) {
            long id = ContentUris.parseId(insertedmodeUri);
            Log.d(TAG, String.format(Locale.ENGLISH, "Tracking status %d added to the database", id));
        } else {
            Log.e(TAG, "Tracking status not added to the database");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundTracking();
        // START_STICKY has the system recreate the service after it is killed; onStartCommand then
        // runs again and restores the foreground notification.
        return START_STICKY;
    }
}
