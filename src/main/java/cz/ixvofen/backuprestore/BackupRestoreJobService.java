/*
 * Runs a backup about once a day through JobScheduler, at a fixed offset after local midnight.
 * configure stores the job id, action and offset in static fields and in BackupPreferences, then
 * schedules the first job. Each periodic run schedules the next one from its own recorded target
 * time before starting the backup. onCreate reloads the statics from preferences and throws if any
 * stored value is negative. A job whose extras carry JOB_ACTION 2 instead starts a Google Drive
 * backup through BackupRestoreManager and schedules nothing.
 */
package cz.ixvofen.backuprestore;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.text.format.DateUtils;

import cloud.ArchiveFormat;
import cloud.CloudProvider;
import debug.DebugLog;

import java.util.Calendar;
import java.util.TimeZone;

public class BackupRestoreJobService extends JobService {

    /**
     * Shared by the static scheduling code and the service instance; filled by configure or
     * onCreate.
     */
    private static int jobId;
    private static int action;
    /**
     * Milliseconds after local midnight at which the daily job should run.
     */
    private static long dailyOffset;
    private BackupManager backupManager;

    protected static JobScheduler getJobScheduler(Context context) {
        return context.getSystemService(JobScheduler.class);
    }

    /**
     * A lastRunningTime of 0 tells scheduleNextJob to compute the first run from today's midnight.
     */
    public static void configure(Context context, int jobId, long dailyOffset, int action) {
        BackupRestoreJobService.jobId = jobId;
        BackupRestoreJobService.action = action;
        BackupRestoreJobService.dailyOffset = dailyOffset;

        BackupPreferences.setJobId(context, jobId);
        BackupPreferences.setAction(context, action);
        BackupPreferences.setDailyOffset(context, dailyOffset);

        scheduleNextJob(context, 0);
    }

    /**
     * Computes the target time and gives the job a window from ten minutes before it to four hours
     * after it.
     */
    private static void scheduleNextJob(Context context, long lastRunningTime) {
        DebugLog.log("BackupRestoreJobService", "scheduleJob", "");

        ComponentName serviceName = new ComponentName(context, BackupRestoreJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
        // A persisted job is kept across device reboots.
        builder.setPersisted(true);
        builder.setRequiresCharging(false);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        long currentTimeMillis = System.currentTimeMillis();

        // next execution date
        Calendar todayCal = Calendar.getInstance(TimeZone.getDefault());
        todayCal.setTimeInMillis(currentTimeMillis);
        // remove time
        todayCal.set(Calendar.HOUR_OF_DAY, 0);
        todayCal.set(Calendar.MINUTE, 0);
        todayCal.set(Calendar.SECOND, 0);
        todayCal.set(Calendar.MILLISECOND, 0);
        long nextExecDate = 0;
        if (lastRunningTime == 0) {
            // first job scheduling
            nextExecDate = todayCal.getTimeInMillis() + dailyOffset;
            // If today's slot has passed, tomorrow's is used: an offset of 3 h at 10:00 gives
            // 03:00 the next day. A fixed DAY_IN_MILLIS day moves the wall-clock time across DST
            // changes.
            if (nextExecDate < currentTimeMillis) {
                // one day later
                nextExecDate = todayCal.getTimeInMillis() + dailyOffset + DateUtils.DAY_IN_MILLIS;
            } // else we can run the job today
        } else {
            // we should have next datetime from the last execution, one day later, moved on by
            // whole days past now so that a late run doesn't start catch-up runs back to back
            nextExecDate = lastRunningTime + DateUtils.DAY_IN_MILLIS;
            while (nextExecDate < currentTimeMillis) nextExecDate += DateUtils.DAY_IN_MILLIS;
        }

        // For example, a target 5 h away gives a minimum latency of 4 h 50 min and a deadline of 9
        // h.
        long minimumExecutionTimeOffset = nextExecDate - currentTimeMillis;
        // four hours
        builder.setOverrideDeadline(minimumExecutionTimeOffset + 14400000L);
        // ten minutes, but no less than now (JobInfo refuses a negative latency)
        builder.setMinimumLatency(Math.max(0L, minimumExecutionTimeOffset - 600000L));

        PersistableBundle bundle = new PersistableBundle();
        // Marks a periodic job; onStartJob treats any value other than 2 as periodic.
        bundle.putInt("JOB_ACTION", 1);
        // Stores the target time itself, which the next run passes back as lastRunningTime, so the
        // schedule stays anchored to the target and not to the actual run time.
        bundle.putLong("SCHEDULED_TIME", currentTimeMillis + minimumExecutionTimeOffset);
        builder.setExtras(bundle);

        // Scheduling with an id already in use replaces the pending job with that id.
        getJobScheduler(context).schedule(builder.build());
    }

    @Override
    public void onCreate() {
        jobId = BackupPreferences.getJobId(getApplicationContext());
        action = BackupPreferences.getAction(getApplicationContext());
        dailyOffset = BackupPreferences.getDailyOffset(getApplicationContext());

        if ((BackupRestoreJobService.jobId < 0) || (BackupRestoreJobService.dailyOffset < 0) || (BackupRestoreJobService.action < 0)) {
            throw new RuntimeException("initAutoBackupJob has never been called.");
        }

        backupManager = BackupManager.getInstance();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        DebugLog.log(this, "onStartJob", "");
        if (jobParameters == null) {
            return false;
        }
        if (jobParameters.getExtras().getInt("JOB_ACTION") != 2) {
            DebugLog.log(this, "onStartJob", "action periodic check " + jobParameters.getExtras().getInt("JOB_ACTION"));
            // schedule next execution
            scheduleNextJob(getApplicationContext(), jobParameters.getExtras().getLong("SCHEDULED_TIME"));
            // run backup
            backupManager.runBackup(getApplicationContext(), true);
        } else {
            DebugLog.log(this, "onStartJob", "deferred");
            BackupRestoreManager.startBackup(getApplicationContext(), CloudProvider.GOOGLE_DRIVE, BackupPreferences.getDriveAccount(getApplicationContext()), ArchiveFormat.UNDEFINED, BackupPreferences.getFolder(getApplicationContext()));
        }
        // Returning false tells JobScheduler that no work is still running for this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks JobScheduler not to reschedule a stopped job.
        return false;
    }

    @Override
    public void onDestroy() {
    }
}
