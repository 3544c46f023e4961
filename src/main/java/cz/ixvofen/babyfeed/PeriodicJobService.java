/*
 * Keeps sync running on SDK 26+ by chaining one-shot JobScheduler jobs: each run enables sync and
 * schedules the next run about 55 to 65 seconds later.
 */
package cz.ixvofen.babyfeed;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.text.format.DateUtils;

import androidx.work.Configuration;

import cz.ixvofen.babyfeed.utils.SyncManager;

public class PeriodicJobService extends JobService {

	private SyncManager syncManager;

	public PeriodicJobService() {
        // WorkManager configuration with a JobScheduler job id range of 0..1000
        Configuration.Builder configBuilder = new Configuration.Builder();
        configBuilder.setJobSchedulerJobIdRange(0, 1000);
        Configuration configuration = configBuilder.build();
	}

    public static void schedulePeriodicJob(Context context) {
        ComponentName jobService = new ComponentName(context, PeriodicJobService.class);
		// The fixed id 0 means a new schedule replaces any pending one, so the chain keeps a
		// single job.
		JobInfo.Builder jobBuilder = new JobInfo.Builder(/*id*/0, jobService);
		jobBuilder.setMinimumLatency(50 * DateUtils.SECOND_IN_MILLIS + 5 * DateUtils.SECOND_IN_MILLIS); // 55 secs
		jobBuilder.setOverrideDeadline(65 * DateUtils.SECOND_IN_MILLIS); // 65 secs
		JobScheduler schedulerService = context.getSystemService(JobScheduler.class);
        schedulerService.schedule(jobBuilder.build());
    }

    @Override
    public void onCreate() {
        syncManager = SyncManager.getInstance(this);
    }

	@Override
	public boolean onStartJob(JobParameters jobParams) {
        syncManager.setEnabled(true);

        // the job is one-shot, so schedule the next run
        schedulePeriodicJob(this.getApplicationContext());

		// Returning false reports the work as finished, so the job is not held open.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParams) {
		// Returning false asks for no retry when the system stops the job early.
		return false;
	}
}
