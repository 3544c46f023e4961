package model;

/** A child's gender; the ordinal is stored in persons.gender. */
public enum Gender {
    BOY,
    GIRL
}
