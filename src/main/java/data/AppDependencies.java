package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.util.Locale;

import cz.ixvofen.babyfeed.R;

/**
 * The app's settings, kept in the default SharedPreferences so that the Settings screen and every
 * other screen read the same values. US units, night mode, language and fullscreen use the keys of
 * the older screens (pref_us_units, pref_nightmode, pref_language, pref_fullscreen).
 */
public class AppDependencies {
    public static final String KEY_US_UNITS = "pref_us_units";
    public static final String KEY_NIGHT_MODE = "pref_nightmode";
    public static final String KEY_LANGUAGE = "pref_language";
    public static final String KEY_FULLSCREEN = "pref_fullscreen";
    public static final String KEY_TEMPERATURE_UNIT = "pref_temperature_unit";
    public static final String KEY_LIST_LAYOUT = "pref_list_layout";
    public static final String KEY_TIMED_BOTTLE = "pref_timed_bottle";
    public static final String KEY_BOTTLE_COUNTERS = "pref_bottle_counters";
    public static final String KEY_24H = "pref_24h";
    public static final String KEY_DATE_FORMAT = "pref_date_format";
    public static final String KEY_DURATION_FORMAT = "pref_duration_format";
    public static final String KEY_COMPACT = "pref_compact";
    public static final String KEY_KEEP_SCREEN_ON = "pref_keep_screen_on";
    public static final String KEY_CRASH_REPORTS = "pref_crash_reports";
    public static final String KEY_ANALYTICS = "pref_analytics";
    public static final String KEY_PERSONALIZED_ADS = "pref_personalized_ads";
    public static final String KEY_SORT_ORDER = "pref_sort_order";
    public static final String KEY_START_SCREEN = "pref_start_screen";
    public static final String KEY_DEFAULT_FEED_TYPE = "pref_default_feed_type";
    public static final String KEY_FONT_SIZE = "pref_font_size";
    public static final String KEY_ORIENTATION = "pref_orientation";

    private final Context context;
    private final SharedPreferences prefs;

    public AppDependencies(Context context) {
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    // Units. One setting, US units, covers volume, weight and length; the unit indices are 0
    // (metric) and 1 (US).

    public boolean isImperial() {
        return prefs.getBoolean(KEY_US_UNITS, false);
    }

    public void setImperialVolume(boolean imperial) {
        prefs.edit().putBoolean(KEY_US_UNITS, imperial).apply();
    }

    public void setImperialWeight(boolean imperial) {
        setImperialVolume(imperial);
    }

    public void setImperialLength(boolean imperial) {
        setImperialVolume(imperial);
    }

    public void setVolumeUnit(int unit) {
        setImperialVolume(unit != 0);
    }

    public void setWeightUnit(int unit) {
        setImperialVolume(unit != 0);
    }

    public int getVolumeUnit() {
        return isImperial() ? 1 : 0;
    }

    public int getWeightUnit() {
        return isImperial() ? 1 : 0;
    }

    public int getLengthUnit() {
        return isImperial() ? 1 : 0;
    }

    /** "us" or "metric". */
    public String getUnitSystem() {
        return isImperial() ? "us" : "metric";
    }

    public int getVolumeUnitRes() {
        return isImperial() ? R.string.floz : R.string.ml;
    }

    /** The unit of food amounts. */
    public int getWeightUnitRes() {
        return isImperial() ? R.string.oz : R.string.g;
    }

    /** The unit of a child's weight. */
    public int getWeightUnitResId() {
        return isImperial() ? R.string.lb : R.string.g;
    }

    public int getHeightUnitResId() {
        return isImperial() ? R.string.inch : R.string.cm;
    }

    /** "C" or "F". */
    public void setTemperatureUnit(String unit) {
        prefs.edit().putString(KEY_TEMPERATURE_UNIT, unit).apply();
    }

    public boolean isFahrenheit() {
        return "F".equals(prefs.getString(KEY_TEMPERATURE_UNIT, "C"));
    }

    public int getTemperatureUnitRes() {
        return isFahrenheit() ? R.string.deg_f : R.string.deg_c;
    }

    public int getTemperatureUnitNameRes() {
        return isFahrenheit() ? R.string.fahrenheit : R.string.celsius;
    }

    // Look and screens.

    public boolean isNightMode() {
        return prefs.getBoolean(KEY_NIGHT_MODE, false);
    }

    public void setNightMode(boolean nightMode) {
        prefs.edit().putBoolean(KEY_NIGHT_MODE, nightMode).apply();
    }

    public boolean isListLayout() {
        return prefs.getBoolean(KEY_LIST_LAYOUT, true);
    }

    public boolean isCompact() {
        return prefs.getBoolean(KEY_COMPACT, false);
    }

    /** The sort order of the actions fragment (0 = the person's own order of types). */
    public int getSortOrder() {
        return readInt(KEY_SORT_ORDER, 0);
    }

    public boolean isKeepScreenOn() {
        return prefs.getBoolean(KEY_KEEP_SCREEN_ON, false);
    }

    public boolean isFullscreen() {
        return prefs.getBoolean(KEY_FULLSCREEN, false);
    }

    /** The text size factor, 1.0 by default. */
    public float getFontScale() {
        try {
            return Float.parseFloat(prefs.getString(KEY_FONT_SIZE, "1.0"));
        } catch (NumberFormatException e) {
            return 1.0f;
        }
    }

    /** "" (free), "portrait" or "landscape". */
    public String getOrientation() {
        return prefs.getString(KEY_ORIENTATION, "");
    }

    public void setStartScreen(int screen) {
        prefs.edit().putString(KEY_START_SCREEN, String.valueOf(screen)).apply();
    }

    public void setDefaultFeedType(int type) {
        prefs.edit().putString(KEY_DEFAULT_FEED_TYPE, String.valueOf(type)).apply();
    }

    // Language and formats.

    /** The language code chosen in Settings; "" follows the system. */
    public String getLanguage() {
        return prefs.getString(KEY_LANGUAGE, "");
    }

    public Locale getLocale() {
        String language = getLanguage();
        if (language.isEmpty())
            return Resources.getSystem().getConfiguration().locale;
        return new Locale(language);
    }

    public boolean isUse24h() {
        return prefs.getBoolean(KEY_24H, DateFormat.is24HourFormat(context));
    }

    /** A SimpleDateFormat pattern for dates; "" uses the locale's short date. */
    public String getDateFormat() {
        return prefs.getString(KEY_DATE_FORMAT, "");
    }

    /** A SimpleDateFormat pattern for clock times, from the 24 h setting. */
    public String getTimeFormat() {
        return isUse24h() ? "HH:mm" : "h:mm a";
    }

    /** "h:mm" (hours and minutes) or "min" (whole minutes). */
    public String getDurationFormat() {
        return prefs.getString(KEY_DURATION_FORMAT, "h:mm");
    }

    // Records.

    public boolean isTimedBottle() {
        return prefs.getBoolean(KEY_TIMED_BOTTLE, false);
    }

    public boolean isBottleCounters() {
        return prefs.getBoolean(KEY_BOTTLE_COUNTERS, false);
    }

    // Privacy.

    public boolean isCrashlyticsEnabled() {
        return prefs.getBoolean(KEY_CRASH_REPORTS, false);
    }

    public boolean isAnalyticsEnabled() {
        return prefs.getBoolean(KEY_ANALYTICS, false);
    }

    public void setPersonalizedAds(Context context, Boolean personalized) {
        prefs.edit().putBoolean(KEY_PERSONALIZED_ADS, personalized).apply();
    }

    /** An int setting, which a list preference stores as a String. */
    private int readInt(String key, int def) {
        Object value = prefs.getAll().get(key);
        if (value instanceof Integer) return (Integer) value;
        if (value instanceof String) {
            try {
                return Integer.parseInt((String) value);
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }
}
