package actions;

/** What a backup event asks for. */
public enum BackupAction {
    ADHOC_BACKUP,
    ADHOC_RESTORE,
    GOOGLE_ACCOUNT_CHANGED,
    AUTO,
    REMINDER_ONLY,
    NO_CONTACTS_PERMISSION
}
