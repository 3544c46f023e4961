package cloud;

/** A cloud service that backups go to; its name is that of the matching backup.BackupLocation. */
public enum CloudProvider {
    GOOGLE_DRIVE
}
