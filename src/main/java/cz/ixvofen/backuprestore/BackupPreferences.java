package cz.ixvofen.backuprestore;

import android.content.Context;
import android.content.SharedPreferences;

import cloud.ArchiveFormat;

/**
 * The backup settings and the daily job's state, in their own preferences file. A job id, action
 * or offset of -1 means BackupRestoreJobService.configure has not run yet.
 */
public class BackupPreferences {
    private static final String FILE = "backup_prefs";
    private static final String KEY_ARCHIVE_FORMAT = "archive_format";
    private static final String KEY_DRIVE_ACCOUNT = "drive_account";
    private static final String KEY_FOLDER = "drive_folder";
    private static final String KEY_JOB_ID = "job_id";
    private static final String KEY_ACTION = "job_action";
    private static final String KEY_DAILY_OFFSET = "daily_offset";
    private static final String KEY_BACKUP_INTERVAL = "backup_interval";
    private static final String KEY_LAST_BACKUP_TIME = "last_backup_time";

    /** The Drive folder of the app's backups. */
    public static final String DEFAULT_FOLDER = "babycaretracker";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static ArchiveFormat getArchiveFormat(Context context) {
        return ArchiveFormat.values()[prefs(context).getInt(KEY_ARCHIVE_FORMAT, ArchiveFormat.INTERNAL.ordinal())];
    }

    /** The Google account of the Drive backups, or "" when none is chosen. */
    public static String getDriveAccount(Context context) {
        return prefs(context).getString(KEY_DRIVE_ACCOUNT, "");
    }

    public static void setDriveAccount(Context context, String account) {
        prefs(context).edit().putString(KEY_DRIVE_ACCOUNT, account).apply();
    }

    public static String getFolder(Context context) {
        return prefs(context).getString(KEY_FOLDER, DEFAULT_FOLDER);
    }

    public static int getJobId(Context context) {
        return prefs(context).getInt(KEY_JOB_ID, -1);
    }

    public static void setJobId(Context context, int jobId) {
        prefs(context).edit().putInt(KEY_JOB_ID, jobId).apply();
    }

    public static int getAction(Context context) {
        return prefs(context).getInt(KEY_ACTION, -1);
    }

    public static void setAction(Context context, int action) {
        prefs(context).edit().putInt(KEY_ACTION, action).apply();
    }

    public static long getDailyOffset(Context context) {
        return prefs(context).getLong(KEY_DAILY_OFFSET, -1L);
    }

    public static void setDailyOffset(Context context, long dailyOffset) {
        prefs(context).edit().putLong(KEY_DAILY_OFFSET, dailyOffset).apply();
    }

    /** Days between automatic backups. */
    public static int getBackupInterval(Context context) {
        return prefs(context).getInt(KEY_BACKUP_INTERVAL, 1);
    }

    /** When the last automatic backup was started (ms), 0 before the first. */
    public static long getLastBackupTime(Context context) {
        return prefs(context).getLong(KEY_LAST_BACKUP_TIME, 0L);
    }

    public static void setLastBackupTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_LAST_BACKUP_TIME, time).apply();
    }
}
