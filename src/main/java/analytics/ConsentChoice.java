package analytics;

/** The ads consent the user chose on the consent screen, or the default where none is asked. */
public enum ConsentChoice {
    DEFAULT,
    NONPERSONALISED,
    PERSONALISED
}
