package helpers;

import java.util.Locale;

/** Values compared by the main screen's check of the manifest. */
public class VersionChecks {

    /** Trimmed, upper case, without the separators (':', '-', spaces) a fingerprint is written with. */
    public static String normalize(String value) {
        return value.trim().toUpperCase(Locale.ROOT).replaceAll("[:\\-\\s]", "");
    }
}
