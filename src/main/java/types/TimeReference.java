package types;

/**
 * What a repeating reminder's interval counts from: the start or the end of the person's latest
 * record of the reminded activity type. The ordinal is stored in reminders.timeref, so new values
 * are only appended.
 */
public enum TimeReference {
    SINCE_LAST_START,
    SINCE_LAST_END
}
