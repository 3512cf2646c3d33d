package fi.belroza.tenderloin.job;

import android.content.ContentResolver;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.tmd.sdk.core.util.TimeUtils;

import fi.belroza.tenderloin.TenderloinContentProvider;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the rows older than a week: the synced ones, and Google's activities and locations,
 * which are never uploaded.
 */
public class LocalDatabaseCleaningJob extends Job {

    private static final String TAG = LocalDatabaseCleaningJob.class.getSimpleName();

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        // Cutoff seven days before now, as the single string bound to the '?' of every selection
        // below.
        String[] before = {String.valueOf(TimeUtils.now() - TimeUnit.DAYS.toMillis(7))};
        ContentResolver resolver = getContext().getContentResolver();
        // Mode, validation and tracking rows go only once synced, so rows not yet uploaded outlive
        // the week.
        int deleted = resolver.delete(TenderloinContentProvider.getTmdModeUri(getContext()),
                "timestampEnd < ? AND syncedWithCloud = 1", before);
        deleted += resolver.delete(TenderloinContentProvider.getTmdValidationUri(getContext()),
                "timestampEnd < ? AND syncedWithCloud = 1", before);
        // The tracking table keeps its time in timestamp_.
        deleted += resolver.delete(TenderloinContentProvider.getTrackingUri(getContext()),
                "timestamp_ < ? AND syncedWithCloud = 1", before);
        // Google activities and locations go by age alone, synced or not.
        deleted += resolver.delete(TenderloinContentProvider.getGoogleActivityUri(getContext()),
                "timestamp < ?", before);
        deleted += resolver.delete(TenderloinContentProvider.getGoogleLocationUri(getContext()),
                "timestamp < ?", before);
        Log.d(TAG, String.format(Locale.ENGLISH, "%d rows deleted from the local database", deleted));
        return Result.SUCCESS;
    }

    public static int scheduleOneOff() {
        return new JobRequest.Builder("LocalDatabaseCleaningJob_one_time")
                .startNow()
                .build()
                .schedule();
    }

    public static int schedulePeriodic(long intervalMinutes, long flexMillis) {
        // setUpdateCurrent(true) replaces a pending request under the same tag, so repeated calls
        // leave one periodic job.
        return new JobRequest.Builder("LocalDatabaseCleaningJob_periodic")
                .setPeriodic(TimeUnit.MINUTES.toMillis(intervalMinutes), flexMillis)
                .setUpdateCurrent(true)
                .build()
                .schedule();
    }
}
