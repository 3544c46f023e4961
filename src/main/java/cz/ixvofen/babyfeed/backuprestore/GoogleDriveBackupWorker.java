package cz.ixvofen.babyfeed.backuprestore;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.tasks.OnFailureListener;

import backup.BackupErrorReporter;
import backup.LocalBackup;
import cz.ixvofen.backuprestore.BackupPreferences;
import debug.DebugLog;
import backup.BackupLocation;
import backup.GoogleDriveManager;

/**
 * The automatic Drive backup as WorkManager work (Android O and later), one at a time: a newer
 * request replaces a waiting one. It backs the database up and uploads the archive into the app
 * folder of the account's Drive, under the sign-in made on the backup screen; when that does not
 * work it reports the backup as not done, with the account as the details.
 */
public class GoogleDriveBackupWorker extends Worker {
    private static final String WORK_NAME = "google_drive_backup";
    private static final String KEY_ACCOUNT = "email_account";

    public GoogleDriveBackupWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void enqueueBackup(Context context, String account, long delayMs) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(GoogleDriveBackupWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putString(KEY_ACCOUNT, account).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String account = getInputData().getString(KEY_ACCOUNT);
        final LocalBackup backup = new LocalBackup(context);
        final GoogleDriveManager drive = new GoogleDriveManager(context, account);
        final boolean[] uploaded = {false};
        if (GoogleSignIn.getLastSignedInAccount(context) != null
                && backup.backup(BackupPreferences.getArchiveFormat(context)) == 0) {
            drive.setStatus(GoogleDriveManager.Status.OK);
            OnFailureListener failed = e -> DebugLog.log(this, "doWork", "Drive backup failed: " + e.getMessage());
            drive.ensureAppFolder(BackupPreferences.getFolder(context),
                    folder -> drive.uploadBackup(backup.getBackupFile(), BackupLocation.GOOGLE_DRIVE, folder,
                            file -> uploaded[0] = true, failed),
                    failed);
        }
        if (uploaded[0]) return Result.success();
        BackupErrorReporter.report(context, account);
        return Result.failure();
    }
}
