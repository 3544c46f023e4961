package types;

/** What a diaper or potty record held; the ordinal is stored in records.excretion. */
public enum DiaperPottyTag {
    NONE,
    WET,
    POOPED,
    BOTH
}
