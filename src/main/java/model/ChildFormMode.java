package model;

/** How the child form was opened, which decides how its save is handled. */
public enum ChildFormMode {
    DCFT_FIRST_TIME_RUN,
    DCFT_ADD,
    DCFT_EDIT
}
