package cz.ixvofen.babyfeed.utils;

/** Metric to US conversions for display; the ounce ones are USUnits'. */
public class MeasureConverter {
    private static final double G_PER_LB = 453.59237;
    private static final double CM_PER_INCH = 2.54;

    /** kg to lb. */
    public static double convertKilograms(double kg) {
        return toPounds(kg * 1000);
    }

    /** g to lb. */
    public static double toPounds(double g) {
        return g / G_PER_LB;
    }

    /** cm to inches. */
    public static double toInches(double cm) {
        return cm / CM_PER_INCH;
    }
}
