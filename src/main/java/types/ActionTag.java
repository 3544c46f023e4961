package types;

/** The breast side of a breast feed or a pumping; the ordinal is stored in records.breast. */
public enum ActionTag {
    NONE,
    LEFT,
    RIGHT,
    BOTH
}
