/*
 * Settings rows are clicked as a user would click them, and the older screens are then built with
 * helpers from OldScreens to check that they apply the stored preferences. Changing a preference
 * finishes SettingsActivity with RESULT_OK and "refresh_needed", and starts a new
 * SettingsActivity. `choose` builds that next activity from the started intent, so each later step
 * acts on the restarted screen.
 */
package cz.ixvofen.babyfeed;

import static cz.ixvofen.babyfeed.OldScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import cz.ixvofen.babyfeed.globalenums.ActionType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;

/** Settings: a changed preference is stored, the screen restarts, and the older screens apply it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void usUnitsAndNightModeAreAppliedByTheScreens() {
        ActionDbHelper db = emptyStore();
        db.insert("", ActionType.BOTTLE_FEED, System.currentTimeMillis() - 600_000, System.currentTimeMillis(),
                FeedBreast.NONE, 0, 207.0, DiaperChangeType.NONE);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Switching to US units also stores "7" as the default volume.
        tick(settings, "pref_us_units");
        ShadowActivity shadow = shadowOf(settings);
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("refresh_needed", shadow.getResultIntent().getStringExtra("result"));
        // The screen restarts itself rather than returning to a caller.
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_default_volume", null));

        // A new instance is needed because the previous one is already finishing.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tick(settings, "pref_nightmode");

        ActListActivity history = Robolectric.buildActivity(ActListActivity.class).setup().get();
        selectTab(history, 2);
        ListView list = list(history);
        // The stored 207.0 is shown as 7.0 fl oz in the row and in the total once US units are on.
        assertEquals("7.0 fl oz", rowValue(list, 0));
        assertEquals("7.0 fl oz", text(history, R.id.actListTotalVolumeTxt));
        int rowColor = ((ColorDrawable) row(list, 0).getBackground()).getColor();
        // With night mode on, each row's background uses the dark list color.
        assertEquals(history.getColor(R.color.list_item_bg_dark), rowColor);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's last-activity value uses the same unit formatting.
        assertEquals("7.0 fl oz", text(main, R.id.lastactval));
    }

    @Test
    public void czechThenTheSystemLanguageAgainBringsTheSystemLocaleBack() {
        // Captured before any change, so the return to the system language can be compared against
        // it.
        Locale system = Resources.getSystem().getConfiguration().getLocales().get(0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Entry 1 switches the app to Czech.
        settings = choose(settings, "pref_language", 1);
        assertEquals("cs", settings.getResources().getConfiguration().locale.getLanguage());

        // Entry 0 restores the captured locale, both as the JVM default and in the activity's
        // resources.
        settings = choose(settings, "pref_language", 0);
        assertEquals(system, Locale.getDefault());
        assertEquals(system, settings.getResources().getConfiguration().locale);
    }

    /** Picks the list preference's entry; the screen restarts, and the new one is returned. */
    private static SettingsActivity choose(SettingsActivity settings, String key, int entry) {
        // Clicking a list preference opens its choice dialog, the newest dialog picked next.
        tick(settings, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, entry, entry);
        ShadowLooper.idleMainLooper();
        // The restarted screen is built from the intent the old one started, as the system would
        // do.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** Clicks the preference's row in the settings list, as a user does. */
    private static void tick(SettingsActivity settings, String key) {
        // Idles first so the preference list's adapter is filled before it is searched.
        ShadowLooper.idleMainLooper();
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A real row view is passed so the click is handled as a tap on that row.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only when no row has the key, so a renamed preference fails here.
        throw new AssertionError("no preference " + key);
    }
}
