package backup;

import android.content.Context;

import cz.ixvofen.babyfeed.utils.NotificationsManager;

/** Reports a Drive backup that did not run as the backup notification, with the given details. */
public class BackupErrorReporter {
    /** The error code of a Drive backup that did not run. */
    public static final int ERROR_DRIVE_BACKUP = 1;

    public static void report(Context context, String details) {
        NotificationsManager.getInstance(context).showGoogleDriveError(ERROR_DRIVE_BACKUP, details);
    }
}
