package cloud;

/** A cloud service that backups go to; its name is that of the matching za.BackupLocation. */
public enum CloudProvider {
    GOOGLE_DRIVE
}
