package types;

/** Whether the reminder form adds a reminder or edits one. */
public enum ReminderAction {
    RCFT_ADD,
    RCFT_EDIT
}
