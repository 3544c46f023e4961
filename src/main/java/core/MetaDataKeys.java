package core;

/**
 * The manifest meta-data that MainActivity2's check of the build reads (checkMetaDataAndRestart).
 * A genuine build's value is not part of these sources, so no value given under the key matches:
 * any value there counts as a changed build. Without a value under the key the check does nothing.
 */
public class MetaDataKeys {
    private static final String META_KEY = "cz.ixvofen.babyfeed.BUILD_FINGERPRINT";

    public static String getMetaKey() {
        return META_KEY;
    }

    /** The normalized value of a genuine build; none is known here. */
    public static String getExpectedValue() {
        return null;
    }
}
