/*
 * Runs the sync steps for modes, tracking statuses and validations in that order, and reschedules
 * the job if any of them fails. Only full success posts a sticky UploadEvent with the current
 * time, which a subscriber that registers later still receives. The static helpers schedule the
 * job once right away, or periodically, replacing the current periodic request.
 */
package fi.belroza.tenderloin.job;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.tmd.sdk.core.util.TimeUtils;

import fi.belroza.tenderloin.events.UploadEvent;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Uploads the modes, tracking statuses and validations to the cloud.
 */
public class DataSyncJob extends Job {

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        boolean synced = true;
        for (SyncJob job : new SyncJob[]{new TmdSyncJob(), new TrackingSyncJob(), new ValidationSyncJob()}) {
            // The non-short-circuit &= still runs every later sync after a failure, and one
            // failure is enough to reschedule.
            synced &= job.sync(getContext());
        }
        if (!synced) {
            return Result.RESCHEDULE;
        }
        EventBus.getDefault().postSticky(new UploadEvent(TimeUtils.now()));
        return Result.SUCCESS;
    }

    public static int scheduleOneOff() {
        return new JobRequest.Builder("DataSyncJob_one_time")
                .startNow()
                .build()
                .schedule();
    }

    public static int schedulePeriodic(long intervalMinutes, long flexMillis) {
        return new JobRequest.Builder("DataSyncJob_periodic")
                .setPeriodic(TimeUnit.MINUTES.toMillis(intervalMinutes), flexMillis)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
