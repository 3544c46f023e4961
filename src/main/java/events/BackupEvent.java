package events;

import java.io.Serializable;

import actions.BackupAction;
import cloud.ArchiveFormat;
import backup.BackupLocation;

/**
 * A backup or restore request, sent from the backup screen's parts and the backup jobs; it travels
 * as a Serializable extra. The value is the Google account name where one applies.
 */
public class BackupEvent implements Serializable {
    private final BackupLocation location;
    private final BackupAction action;
    private final String value;
    private final ArchiveFormat format;

    public BackupEvent(BackupLocation location, BackupAction action, String value, ArchiveFormat format) {
        this.location = location;
        this.action = action;
        this.value = value;
        this.format = format;
    }

    public BackupLocation getLocation() { return location; }

    public BackupAction getAction() { return action; }

    public String getValue() { return value; }

    public ArchiveFormat getFormat() { return format; }
}
