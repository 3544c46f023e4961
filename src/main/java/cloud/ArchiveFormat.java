package cloud;

/** The kind of backup archive: INTERNAL archives are kept in the app's backup folder. */
public enum ArchiveFormat {
    UNDEFINED,
    INTERNAL
}
