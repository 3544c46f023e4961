package backup;

/** The four pages of the backup screen. */
public enum BackupScreen {
    BACKUP_LOCAL,
    RESTORE_LOCAL,
    BACKUP_GOOGLE_DRIVE,
    RESTORE_GOOGLE_DRIVE
}
