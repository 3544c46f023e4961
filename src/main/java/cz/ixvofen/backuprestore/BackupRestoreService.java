/*
 * A deprecated started service that reads the backup interval and last backup time from
 * BackupPreferences when it is created, failing if either value is negative. On each start with a
 * non-null intent it runs a backup through the BackupManager singleton. Binding is unsupported.
 * START_STICKY lets the system recreate the service with a null intent, which skips the backup.
 */
package cz.ixvofen.backuprestore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

@Deprecated
public final class BackupRestoreService extends Service {

    private static long lastBackupTime;
    private static int backupInterval = 1;

    private BackupManager backupManager;

    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        backupInterval = BackupPreferences.getBackupInterval(getApplicationContext());
        lastBackupTime = BackupPreferences.getLastBackupTime(getApplicationContext());
        // Negative stored values are treated as never initialised, and creation then fails with an
        // exception.
        if (backupInterval < 0 || lastBackupTime < 0) {
            throw new RuntimeException("initAutoBackupJob has never been called.");
        }

        backupManager = BackupManager.getInstance();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            backupManager.runBackup(getApplicationContext(), false);
        }

        return START_STICKY;
    }
}
