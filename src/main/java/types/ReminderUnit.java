package types;

/**
 * The unit of a one-shot reminder's delay (it is due that long after the form is confirmed); the
 * ordinal is stored in reminders.reminder_unit, so new units are only appended.
 */
public enum ReminderUnit {
    MINUTES,
    HOURS,
    DAYS
}
