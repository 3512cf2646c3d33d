/*
 * Once per process, creates the JobManager, registers the shared job creator and gives it that
 * manager. It then schedules sync jobs with 60 and database cleaning jobs with 24 * 60.
 */
package fi.belroza.tenderloin;

import android.app.Application;

import com.evernote.android.job.JobManager;

import fi.belroza.tenderloin.job.TenderloinJobCreator;

public class TenderloinApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager jobManager = JobManager.create(this);
        jobManager.addJobCreator(TenderloinJobCreator.getInstance());
        TenderloinJobCreator creator = TenderloinJobCreator.getInstance().setJobManager(jobManager);
        creator.scheduleSyncJobs(60, true, true);
        creator.scheduleLocalDatabaseCleaningJobs(24 * 60, true, true);
    }
}
