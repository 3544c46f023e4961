/*
 * Keeps one static switch that every instance shares and setEnabled sets. Each tracking and
 * property method passes a name and a value to log, which writes name=value at debug level only
 * while the switch is on and drops it otherwise.
 */
package cz.ixvofen.babyfeed.utils;

import android.content.Context;
import android.util.Log;

import analytics.ConsentChoice;
import analytics.FunnelEvent;

/**
 * The app's analytics: events, funnel steps and user properties are written to the Android log,
 * and only while analytics is allowed (DisplayUtils.applyAnalytics sets that from the settings).
 */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";
    /**
     * Volatile so that a change made on one thread is seen by log on any other. It is false until
     * setEnabled runs, so nothing is logged before the settings are applied.
     */
    private static volatile boolean enabled = false;

    /**
     * The context is not kept; instances hold no state and all depend on the static switch.
     */
    public AnalyticsTracker(Context context) {
    }

    public static void setEnabled(boolean allowed) {
        enabled = allowed;
    }

    private void log(String name, Object value) {
        // For example, setNightMode(true) while enabled logs night_mode=true; string concatenation
        // turns a null value into "null".
        if (enabled) Log.d(TAG, name + "=" + value);
    }

    // Events

    public void trackEvent(String event) { log("event", event); }

    public void trackMenuClick(String label) { log("menu_click", label); }

    public void logExport(String typeName) { log("export", typeName); }

    /**
     * Steps and consent choices are logged by name(), so a null argument throws a
     * NullPointerException even while logging is off.
     */
    public void trackFunnel(FunnelEvent step) { log("funnel", step.name()); }

    public void logConsentChoice(ConsentChoice choice) { log("consent_choice", choice.name()); }

    // User properties

    public void setLanguage(String language) { log("language", language); }

    public void setNightMode(boolean nightMode) { log("night_mode", nightMode); }

    public void setListLayout(boolean listLayout) { log("list_layout", listLayout); }

    public void setUnits(String units) { log("units", units); }

    public void setTheme(int theme) { log("theme", theme); }

    public void setCompact(boolean compact) { log("compact", compact); }

    public void setEventCount(int count) { log("event_count", count); }

    public void setHasEntries(boolean hasEntries) { log("has_entries", hasEntries); }

    public void setEulaViewed(boolean viewed) { log("eula_viewed", viewed); }

    public void setOnboardingCompleted(boolean completed) { log("onboarding_completed", completed); }

    public void setOnboardingSkipped(boolean skipped) { log("onboarding_skipped", skipped); }

    public void setConsentCompleted(boolean completed) { log("consent_completed", completed); }
}
