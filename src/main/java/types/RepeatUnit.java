package types;

/**
 * The unit of a repeating reminder's interval; the ordinal is stored in reminders.repeats, so new
 * units are only appended.
 */
public enum RepeatUnit {
    HOURS,
    MINUTES,
    DAYS
}
