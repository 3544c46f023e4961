package backup;

/** Where a backup goes to or comes from. */
public enum BackupLocation {
    LOCAL,
    GOOGLE_DRIVE
}
