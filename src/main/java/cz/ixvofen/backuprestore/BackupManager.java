package cz.ixvofen.backuprestore;

import android.content.Context;

import actions.BackupAction;
import cloud.ArchiveFormat;
import cloud.CloudProvider;
import events.BackupEvent;
import backup.BackupLocation;

/**
 * Starts the automatic backups: a local one, and with includeDrive also one to the chosen Google
 * Drive account. They run where BackupRestoreManager's events are handled (MainServiceStartReceiver).
 */
public class BackupManager {
    private static BackupManager instance;

    public static synchronized BackupManager getInstance() {
        if (instance == null) instance = new BackupManager();
        return instance;
    }

    public void runBackup(Context context, boolean includeDrive) {
        Context app = context.getApplicationContext();
        ArchiveFormat format = BackupPreferences.getArchiveFormat(app);
        BackupRestoreManager.sendEvent(app, new BackupEvent(BackupLocation.LOCAL, BackupAction.AUTO, "", format));
        String account = BackupPreferences.getDriveAccount(app);
        if (includeDrive && !account.isEmpty()) {
            BackupRestoreManager.startBackup(app, CloudProvider.GOOGLE_DRIVE, account, format, BackupPreferences.getFolder(app));
        }
        BackupPreferences.setLastBackupTime(app, System.currentTimeMillis());
    }
}
