/*
 * Maps job tags to job instances for the Evernote android-job library, and schedules or cancels
 * the data sync and local database cleaning jobs through one shared instance. A JobManager must be
 * supplied with setJobManager before scheduling; without one, the schedule methods and sync
 * cancellation log an error and return. create recognises only the one-off and periodic tags of
 * DataSyncJob and LocalDatabaseCleaningJob. Scheduling optionally cancels earlier jobs first,
 * queues a one-off run when requirePower is true, then a periodic run whose flex window depends on
 * the interval.
 */
package fi.belroza.tenderloin.job;

import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;

import java.util.concurrent.TimeUnit;

public class TenderloinJobCreator implements JobCreator {

    private static final String TAG = TenderloinJobCreator.class.getSimpleName();
    private static TenderloinJobCreator instance;

    private JobManager jobManager;

    /**
     * Tags cancelled along with the DataSyncJob tags when earlier sync jobs are cancelled; create
     * returns null for every one of them.
     */
    private static final String[] syncJobTags = {
            "TmdValidationsSync_one_time", "TmdValidationsSync_periodic",
            "TrackingStatusesSync_one_time", "TrackingStatusesSync_periodic",
            "TmdModesSync_one_time", "TmdModesSync_periodic",
            "GoogleActivitiesSync_one_time", "GoogleActivitiesSync_periodic",
            "GoogleLocationsSync_one_time", "GoogleLocationsSync_periodic"
    };

    /**
     * Private so that instances come only from getInstance.
     */
    private TenderloinJobCreator() { }

    /**
     * Creates the shared instance on the first call; later calls return the same object, which
     * keeps the job manager set on it.
     */
    public static TenderloinJobCreator getInstance() {
        if (instance == null) {
            instance = new TenderloinJobCreator();
        }
        return instance;
    }

    @Override
    public Job create(String tag) {
        // Each job's periodic and one-off tags build the same job class; null for an unknown tag
        // tells the library this creator does not handle it.
        switch (tag) {
            case "DataSyncJob_periodic":
            case "DataSyncJob_one_time":
                return new DataSyncJob();
            case "LocalDatabaseCleaningJob_one_time":
            case "LocalDatabaseCleaningJob_periodic":
                return new LocalDatabaseCleaningJob();
            default:
                return null;
        }
    }

    /**
     * Returns this so the setup can be chained, e.g.
     * getInstance().setJobManager(manager).scheduleSyncJobs(...).
     */
    public TenderloinJobCreator setJobManager(JobManager jobManager) {
        this.jobManager = jobManager;
        return this;
    }

    private void cancelSyncJobs() {
        if (jobManager == null) {
            Log.e(TAG, "Cannot perform cancel operation without a job manager");
            return;
        }
        for (String tag : syncJobTags) {
            jobManager.cancelAllForTag(tag);
        }
        // The DataSyncJob tags are not in syncJobTags, so they are cancelled separately here.
        jobManager.cancelAllForTag("DataSyncJob_one_time");
        jobManager.cancelAllForTag("DataSyncJob_periodic");
    }

    public void scheduleSyncJobs(final long sync_interval, boolean cancelPereviousJob, boolean
            requirePower) {

        if (jobManager == null) {
            Log.e(TAG, "Cannot perform init operation without a job manager");
            return;
        }

        // Cancelling runs before anything is queued, so the new jobs are not themselves cancelled.
        if (cancelPereviousJob) {
            cancelSyncJobs();
        }
        Log.d(TAG, "Sync interval " + sync_interval);
        // The threshold is compared against the raw interval: 60 or more gives a 15-minute flex
        // (900000 ms), while e.g. 30 gives 5 minutes (300000 ms).
        long jobFlexMillis = TimeUnit.MINUTES.toMillis(sync_interval >= 60 ? 15 : 5);

        if (requirePower) {
            DataSyncJob.scheduleOneOff();
        }
        DataSyncJob.schedulePeriodic(sync_interval, jobFlexMillis);

    }

    /**
     * Expects jobManager to be set already; cancels both the one-off and the periodic cleaning
     * tags.
     */
    public void cancelLocalDatabaseCleaningJobs(){
        jobManager.cancelAllForTag("LocalDatabaseCleaningJob_one_time");
        jobManager.cancelAllForTag("LocalDatabaseCleaningJob_periodic");
    }

    public void scheduleLocalDatabaseCleaningJobs(long clean_interval, boolean cancelPereviousJob,
                                                  boolean requirePower){
        if (jobManager == null) {
            Log.e(TAG, "Cannot perform init operation without a job manager");
            return;
        }

        if (cancelPereviousJob) {
            cancelLocalDatabaseCleaningJobs();
        }
        Log.d(TAG, "Sync interval " + clean_interval);
        // Same flex rule as for sync: 120 gives 900000 ms, 10 gives 300000 ms.
        long jobFlexMillis = TimeUnit.MINUTES.toMillis(clean_interval >= 60 ? 15 : 5);

        if (requirePower) {
            LocalDatabaseCleaningJob.scheduleOneOff();
        }
        LocalDatabaseCleaningJob.schedulePeriodic(clean_interval, jobFlexMillis);
    }
}
