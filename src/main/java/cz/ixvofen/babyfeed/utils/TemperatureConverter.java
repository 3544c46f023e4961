package cz.ixvofen.babyfeed.utils;

/** Temperatures between degrees Celsius and Fahrenheit. */
public class TemperatureConverter {

    /** °F to °C. */
    public static double toCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /** °C to °F. */
    public static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }
}
