package fi.belroza.tenderloin.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import cloud.CloudServer;
import fi.belroza.app.tartu.R;
import fi.belroza.tenderloin.TenderloinContentProvider;
import fi.belroza.tenderloin.events.UploadEvent;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private CloudServer cloud;

    @Before
    public void startTheApp() throws Exception {
        // JobManager is a singleton: drop the one of an earlier test's app, and start this app anew
        Method destroy = JobManager.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(JobManager.instance());
        // The app is started only after the reset, so its start-up jobs are scheduled on a fresh
        // manager and each tag appears once.
        JobConfig.reset();
        JobConfig.setCloseDatabase(true);
        app.onCreate();
        // Clears a sticky UploadEvent left by an earlier test, which would break the assertNull
        // checks.
        EventBus.getDefault().removeAllStickyEvents();
        cloud = new CloudServer(0).start();
        setCloudUrl("http://localhost:" + cloud.getPort());
    }

    @After
    public void stopTheCloud() {
        cloud.stop();
    }

    private void setCloudUrl(String url) {
        app.getSharedPreferences("tenderloin", 0).edit().putString(app.getString(R.string.settings_cloud_url_key), url).commit();
    }

    private void insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Every value is stored as its string form, e.g. 1000 → "1000".
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        resolver.insert(uri, values);
    }

    private void insertRows() {
        // One unsynced row for each of the three uploaded types.
        insert(TenderloinContentProvider.getTmdModeUri(app), "timestampStart", 1000, "timestampEnd", 61000, "label", "motorized/road/bus");
        insert(TenderloinContentProvider.getTrackingUri(app), "timestamp_", 500, "status", 1);
        insert(TenderloinContentProvider.getTmdValidationUri(app), "timestampStart", 1000, "timestampEnd", 61000,
                "discoveredLabel", "motorized/road/bus", "correctedLabel", "motorized/rail/tram");
    }

    private Job.Result run(int jobId) {
        JobProxy.Common common = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("test"), jobId);
        // Runs the job synchronously through the platform job service and returns its result.
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    private int unsynced(Uri uri) {
        return count(uri, "syncedWithCloud = 0");
    }

    @Test
    public void dataSyncUploadsEachTypeAndMarksItSynced() {
        insertRows();
        assertEquals(Job.Result.SUCCESS, run(DataSyncJob.scheduleOneOff()));
        // In the uploaded JSON the label's slashes are escaped as "\/" and probabilities is an
        // empty object.
        assertEquals(Arrays.asList("{\"start\":1000,\"stop\":61000,\"mode\":\"motorized\\/road\\/bus\",\"probabilities\":{}}"),
                cloud.getRecords("tmd"));
        assertEquals(Arrays.asList("{\"timestamp\":500,\"isOn\":true}"), cloud.getRecords("tracking"));
        assertEquals(Arrays.asList("{\"from\":1000,\"to\":61000,\"discovered\":\"motorized\\/road\\/bus\",\"correction\":\"motorized\\/rail\\/tram\"}"),
                cloud.getRecords("validation"));
        assertEquals(0, unsynced(TenderloinContentProvider.getTmdModeUri(app)));
        assertEquals(0, unsynced(TenderloinContentProvider.getTrackingUri(app)));
        assertEquals(0, unsynced(TenderloinContentProvider.getTmdValidationUri(app)));
        UploadEvent upload = EventBus.getDefault().getStickyEvent(UploadEvent.class);
        // The sticky upload event must have been posted within the last minute.
        assertTrue(System.currentTimeMillis() - upload.getTimestamp() < 60000);

        // synced rows are not sent again
        assertEquals(Job.Result.SUCCESS, run(DataSyncJob.scheduleOneOff()));
        assertEquals(1, cloud.getRecords("tmd").size());
    }

    @Test
    public void failedUploadLeavesEveryRowUnsynced() {
        insertRows();
        // Both URLs must fail: the job asks for a reschedule, every row stays unsynced and no
        // upload event is posted.
        for (String url : new String[]{"http://localhost:" + cloud.getPort() + "/refused", "http://localhost:" + cloud.getPort()}) {
            cloud.stop(); // the second time: nothing listens
            setCloudUrl(url);
            assertEquals(Job.Result.RESCHEDULE, run(DataSyncJob.scheduleOneOff()));
            assertEquals(1, unsynced(TenderloinContentProvider.getTmdModeUri(app)));
            assertEquals(1, unsynced(TenderloinContentProvider.getTrackingUri(app)));
            assertEquals(1, unsynced(TenderloinContentProvider.getTmdValidationUri(app)));
            assertNull(EventBus.getDefault().getStickyEvent(UploadEvent.class));
        }
    }

    @Test
    public void cleaningDeletesOnlyOldSyncedRows() {
        // Rows 8 days old must be removed and rows 1 day old kept.
        long old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8);
        long recent = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
        Uri[] synced = {TenderloinContentProvider.getTmdModeUri(app), TenderloinContentProvider.getTmdValidationUri(app),
                TenderloinContentProvider.getTrackingUri(app)};
        // Each time gets an unsynced and a synced row per table, 4 rows each. Only the old synced
        // row is deleted, which leaves 3 rows, 2 of them unsynced.
        for (long time : new long[]{old, recent}) {
            for (int flag = 0; flag < 2; flag++) {
                insert(synced[0], "timestampStart", time, "timestampEnd", time, "label", "stationary", "syncedWithCloud", flag);
                insert(synced[1], "timestampStart", time, "timestampEnd", time, "discoveredLabel", "stationary", "syncedWithCloud", flag);
                insert(synced[2], "timestamp_", time, "status", 1, "syncedWithCloud", flag);
            }
            // The Google tables have no sync flag, so their old rows are deleted regardless.
            insert(TenderloinContentProvider.getGoogleActivityUri(app), "timestamp", time, "firstActivityType", "STILL",
                    "firstActivityConfidence", 90);
            insert(TenderloinContentProvider.getGoogleLocationUri(app), "timestamp", time, "latitude", 58, "longitude", 26, "accuracy", 5);
        }
        assertEquals(Job.Result.SUCCESS, run(LocalDatabaseCleaningJob.scheduleOneOff()));
        for (Uri uri : synced) {
            assertEquals(3, count(uri, null));
            assertEquals(2, unsynced(uri));
        }
        assertEquals(1, count(TenderloinContentProvider.getGoogleActivityUri(app), "timestamp = " + recent));
        assertEquals(1, count(TenderloinContentProvider.getGoogleLocationUri(app), "timestamp = " + recent));
    }

    private int count(Uri uri, String selection) {
        Cursor cursor = resolver.query(uri, null, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static int scheduled(String tag) {
        return JobManager.instance().getAllJobRequestsForTag(tag).size();
    }

    @Test
    public void creatorSchedulesAndCancelsUnderItsTags() {
        TenderloinJobCreator creator = TenderloinJobCreator.getInstance();
        assertTrue(creator.create("DataSyncJob_one_time") instanceof DataSyncJob);
        assertTrue(creator.create("DataSyncJob_periodic") instanceof DataSyncJob);
        assertTrue(creator.create("LocalDatabaseCleaningJob_one_time") instanceof LocalDatabaseCleaningJob);
        assertTrue(creator.create("LocalDatabaseCleaningJob_periodic") instanceof LocalDatabaseCleaningJob);
        // An unknown tag gives null, not a job.
        assertNull(creator.create("TmdModesSync_periodic"));

        // as the app starts: each job once, periodic and now
        for (String tag : new String[]{"DataSyncJob_one_time", "DataSyncJob_periodic",
                "LocalDatabaseCleaningJob_one_time", "LocalDatabaseCleaningJob_periodic"}) {
            assertEquals(tag, 1, scheduled(tag));
        }
        JobRequest periodic = JobManager.instance().getAllJobRequestsForTag("DataSyncJob_periodic").iterator().next();
        // Start-up schedules the periodic sync hourly with a 15-minute flex.
        assertEquals(TimeUnit.MINUTES.toMillis(60), periodic.getIntervalMs());
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.getFlexMs());

        new JobRequest.Builder("TmdModesSync_periodic").setPeriodic(TimeUnit.MINUTES.toMillis(30)).build().schedule();
        // With these arguments the old TmdModesSync request and the one-off sync are cancelled,
        // and the periodic sync gets a 5-minute flex.
        creator.scheduleSyncJobs(30, true, false);
        assertEquals(0, scheduled("TmdModesSync_periodic"));
        assertEquals(0, scheduled("DataSyncJob_one_time"));
        assertEquals(TimeUnit.MINUTES.toMillis(5),
                JobManager.instance().getAllJobRequestsForTag("DataSyncJob_periodic").iterator().next().getFlexMs());
        creator.cancelLocalDatabaseCleaningJobs();
        assertEquals(0, scheduled("LocalDatabaseCleaningJob_one_time") + scheduled("LocalDatabaseCleaningJob_periodic"));

        // without a job manager nothing is scheduled
        creator.setJobManager(null);
        creator.scheduleSyncJobs(60, true, true);
        creator.scheduleLocalDatabaseCleaningJobs(60, true, true);
        creator.setJobManager(JobManager.instance());
        // Both counts were 0 before the null manager, so any job would show up here.
        assertEquals(0, scheduled("DataSyncJob_one_time") + scheduled("LocalDatabaseCleaningJob_periodic"));
    }
}
