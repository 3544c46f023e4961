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

import backup.BackupErrorReporter;

/**
 * The automatic Drive backup as WorkManager work (Android O and later), one at a time: a newer
 * request replaces a waiting one. Like GoogleDriveBackupService's start command, the work reports
 * the backup as not done, with the account as the details.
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
        BackupErrorReporter.report(getApplicationContext(), getInputData().getString(KEY_ACCOUNT));
        return Result.failure();
    }
}
