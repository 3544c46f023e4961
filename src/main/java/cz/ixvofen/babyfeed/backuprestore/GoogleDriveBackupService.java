/*
 * Receives a Drive backup start command while running in the foreground. onCreate shows a
 * notification from NotificationsManager and enters the foreground, onStartCommand reads the
 * command and account extras, and shutDown leaves the foreground and stops the service. Each
 * lifecycle step is logged through DebugLog to both print and record.
 */
package cz.ixvofen.babyfeed.backuprestore;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.ixvofen.babyfeed.utils.NotificationsManager;

import debug.DebugLog;

import backup.BackupErrorReporter;

// Foreground service that handles the Drive backup start command.
public final class GoogleDriveBackupService extends Service
{
    /**
     * Reports through BackupErrorReporter first, while the service is still running, and then
     * stops.
     */
    private void reportErrorAndStop(String error_details)
    {
        BackupErrorReporter.report(this, error_details);
        shutDown();
    }

    private void shutDown()
    {
        // This might get called several times
        DebugLog.print("GoogleDriveBackupService", "stopService", "");
        DebugLog.record(getApplicationContext(), "GoogleDriveBackupService", "stopService", "");
        // Passing true also removes the notification shown in onCreate.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        DebugLog.print("GoogleDriveBackupService", "onCreate", "");
        DebugLog.record(getApplicationContext(), "GoogleDriveBackupService", "onCreate", "");

        // Put us into foreground state and show notification
        Notification note = NotificationsManager.getInstance(this).createForegroundServiceNotification();
        // Runs in onCreate, so it happens once per instance, before the first onStartCommand. The
        // notification id must be non-zero.
        startForeground(18, note);
    }

    @Override
    public void onDestroy()
    {
        DebugLog.print("GoogleDriveBackupService", "onDestroy", "");
        DebugLog.record(getApplicationContext(), "GoogleDriveBackupService", "onDestroy", "");

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        DebugLog.printFor(this, "onStartCommand", "");
        DebugLog.record(getApplicationContext(), "GoogleDriveBackupService", "onStartCommand", "");

        // A null intent carries no command, so the service stops instead of waiting.
        if (intent == null)
        {
            shutDown();

            // Do not restart the service
            return START_NOT_STICKY;
        }

        // A missing extra reads as 0. Only 1 is handled, and any other value leaves the service
        // running in the foreground.
        int start_command = intent.getIntExtra("cz.ixvofen.babyfeed.googledrivebackupservice.start_command", 0);
        if (start_command == 1)
        {
            DebugLog.printFor(this, "onStartCommand", "processing backup command");
            DebugLog.record(getApplicationContext(), "GoogleDriveBackupService", "onStartCommand", "processing backup command");

            String email_account = intent.getStringExtra("cz.ixvofen.babyfeed.googledrivebackupservice.email_account");

            reportErrorAndStop(email_account);
        }

        // Redeliver the intent if the service gets killed
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service only works when started.
        return null;
    }
}
