package cz.ixvofen.babyfeed.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import cz.ixvofen.babyfeed.R;
import data.AppDependencies;
import data.BabyFeedDatabase;
import types.ActivityType;

/**
 * What screens apply from the settings before setContentView (theme, language, text size,
 * orientation, window flags, units), the texts they format, and the outside links of the menu.
 */
public class DisplayUtils {
    /** The activity types a person shows by default, in display order (ActivityType ordinals). */
    public static final String DEFAULT_FILTER_TYPES = "1,2,3,4,8,5,9,11,6,10,7";

    private static final String MORE_APPS_URI = "market://search?q=pub:devstudio.example";

    // ------------------------------------------------------------ the shown activity types

    /** Ordinals separated by commas to types; unknown values, NONE and repeats are dropped. */
    public static ArrayList<ActivityType> parseFilterTypes(String types) {
        ArrayList<ActivityType> list = new ArrayList<>();
        if (types == null) return list;
        for (String item : types.split(",")) {
            try {
                int ordinal = Integer.parseInt(item.trim());
                if (ordinal > 0 && ordinal < ActivityType.values().length) {
                    ActivityType t = ActivityType.values()[ordinal];
                    if (!list.contains(t)) list.add(t);
                }
            } catch (NumberFormatException e) {
                // not a type
            }
        }
        return list;
    }

    /**
     * The types in the first column of the cursor's first row; the cursor is closed. An empty or
     * missing list gives the default types unless allowEmpty.
     */
    public static ArrayList<ActivityType> parseFilterTypes(Cursor cursor, boolean allowEmpty) {
        String types = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) types = cursor.getString(0);
            cursor.close();
        }
        return parseEvents(types, allowEmpty);
    }

    public static ArrayList<ActivityType> parseEvents(String types, boolean allowEmpty) {
        ArrayList<ActivityType> list = parseFilterTypes(types);
        if (list.isEmpty() && !allowEmpty) return parseFilterTypes(DEFAULT_FILTER_TYPES);
        return list;
    }

    public static String joinFilterTypes(ArrayList<ActivityType> types) {
        StringBuilder sb = new StringBuilder();
        for (ActivityType t : types) {
            if (sb.length() > 0) sb.append(',');
            sb.append(t.ordinal());
        }
        return sb.toString();
    }

    /** An empty list gives the default types unless allowEmpty. */
    public static String formatEvents(ArrayList<ActivityType> types, boolean allowEmpty) {
        if ((types == null || types.isEmpty()) && !allowEmpty) return DEFAULT_FILTER_TYPES;
        return types == null ? "" : joinFilterTypes(types);
    }

    // ------------------------------------------------------------ settings applied to a screen

    public static void applyTheme(AppDependencies settings, Activity activity) {
        activity.setTheme(settings.isNightMode() ? R.style.AppBaseThemeDark : R.style.AppBaseTheme);
        // The themes give the older screens their framework action bar; AppCompat screens show their own toolbar.
        if (activity instanceof AppCompatActivity) activity.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    }

    /** The language chosen in the settings ("" follows the system). */
    public static void applyLocale(AppDependencies settings, Activity activity) {
        Locale locale = settings.getLocale();
        Locale.setDefault(locale);
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** Readies a context (a service's or the application's) for texts: the app's language. */
    public static void prepare(Context context) {
        Locale locale = new AppDependencies(context).getLocale();
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** The text size setting; the default 1.0 leaves the system's size. */
    public static void applyFontScale(AppDependencies settings, Activity activity) {
        float scale = settings.getFontScale();
        if (scale == 1.0f) return;
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.fontScale = scale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static void applyOrientation(AppDependencies settings, Activity activity) {
        String orientation = settings.getOrientation();
        if (orientation.equals("portrait"))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else if (orientation.equals("landscape"))
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /** Fullscreen and keep-screen-on. */
    public static void applyWindowFlags(AppDependencies settings, Activity activity) {
        if (settings.isFullscreen())
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (settings.isKeepScreenOn())
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** Window flags, orientation and text size. */
    public static void setupSettings(AppDependencies settings, Activity activity) {
        applyWindowFlags(settings, activity);
        applyOrientation(settings, activity);
        applyFontScale(settings, activity);
    }

    /** The unit settings, which decide how the database's values are shown. */
    public static void applyUnits(AppDependencies settings, BabyFeedDatabase database) {
        database.applySettings(settings);
    }

    public static void applyAnalytics(AppDependencies settings, Activity activity) {
        AnalyticsTracker.setEnabled(settings.isAnalyticsEnabled());
    }

    public static CharSequence fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    // ------------------------------------------------------------ dialogs and outside links

    public static void showChangelog(Activity activity, AppDependencies settings, String title) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(fromHtml(activity.getString(R.string.chlog_text)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showEula(Activity activity, AppDependencies settings) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.eula_title)
                .setMessage(fromHtml(activity.getString(R.string.eula_text)))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** An e-mail to be written, its subject the app's name. */
    public static Intent getFeedbackIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        return intent;
    }

    public static void openFeedback(Activity activity) {
        start(activity, getFeedbackIntent(activity));
    }

    public static void openRate(Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    public static void openRecommend(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        start(activity, Intent.createChooser(share, activity.getString(R.string.app_name)));
    }

    public static void openMoreApps(Activity activity) {
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(MORE_APPS_URI)));
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_for_action, Toast.LENGTH_LONG).show();
        }
    }

    // ------------------------------------------------------------ texts

    /** "2 h, 5 min", "5 min" or "40 s"; "" for no time. */
    public static String formatSeconds(Context context, long seconds) {
        if (seconds <= 0) return "";
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0)
            return hours + " " + context.getString(R.string.time_unit_hours) + ", "
                    + minutes + " " + context.getString(R.string.time_unit_minutes);
        if (minutes > 0)
            return minutes + " " + context.getString(R.string.time_unit_minutes);
        return seconds + " " + context.getString(R.string.time_unit_seconds);
    }

    /** The clock time, with the date in front when it is not today. */
    public static String formatClockTime(long millis, boolean use24h, String dateFormat) {
        String time = new SimpleDateFormat(use24h ? "HH:mm" : "h:mm a", Locale.getDefault()).format(new Date(millis));
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR))
            return time;
        return formatDatePart(millis, dateFormat) + " " + time;
    }

    /** The date and time by the two patterns; an empty date pattern uses the locale's short date. */
    public static String formatDateTime(long millis, String dateFormat, String timeFormat) {
        return formatDatePart(millis, dateFormat) + " "
                + new SimpleDateFormat(timeFormat, Locale.getDefault()).format(new Date(millis));
    }

    private static String formatDatePart(long millis, String dateFormat) {
        DateFormat f = (dateFormat == null || dateFormat.isEmpty())
                ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                : new SimpleDateFormat(dateFormat, Locale.getDefault());
        return f.format(new Date(millis));
    }

    /** The date in the locale's medium form; "" for no date (0). */
    public static String formatDate(long millis, Locale locale) {
        if (millis <= 0) return "";
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(millis));
    }

    /** "1 y 2 m", "3 m 5 d" or "12 d"; "" with no birth date or one in the future. */
    public static String formatAge(Context context, long birthMillis) {
        long now = System.currentTimeMillis();
        if (birthMillis <= 0 || birthMillis > now) return "";
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthMillis);
        Calendar today = Calendar.getInstance();
        int months = (today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + today.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) months--;
        Calendar monthDay = (Calendar) birth.clone();
        monthDay.add(Calendar.MONTH, months);
        long days = (now - monthDay.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS;
        if (months >= 12) return context.getString(R.string.age_years_months, months / 12, months % 12);
        if (months > 0) return context.getString(R.string.age_months_days, months, days);
        return context.getString(R.string.age_days, days);
    }

    /** How long from earlier to later: "2 days, 3 h", "3 h, 5 min" or "5 min"; "" under a minute. */
    public static String formatRelative(Context context, long later, long earlier) {
        long minutes = (later - earlier) / DateUtils.MINUTE_IN_MILLIS;
        if (minutes < 1) return "";
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0)
            return days + " " + context.getString(R.string.time_unit_days) + ", "
                    + hours % 24 + " " + context.getString(R.string.time_unit_hours);
        if (hours > 0)
            return hours + " " + context.getString(R.string.time_unit_hours) + ", "
                    + minutes % 60 + " " + context.getString(R.string.time_unit_minutes);
        return minutes + " " + context.getString(R.string.time_unit_minutes);
    }
}
