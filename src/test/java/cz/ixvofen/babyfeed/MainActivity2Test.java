/*
 * Robolectric tests drive the newer main screen as a user would: tapping action rows, filling and
 * confirming the action dialog, and using the person picker and the menu. They then read back row
 * labels, the toolbar title and database rows. Each test begins by calling
 * AppHost.resetSingletons, fetching the database and binding a MainService. The helpers launch the
 * activity, find a row by its ActivityType tag, fetch the "FeedActionDialog" dialog and click.
 * They idle the main looper after each step so posted UI work has run before the assertions. Timed
 * checks move the looper clock on by whole minutes.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import core.ActionsGridFragment;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import data.AppDependencies;
import data.BabyFeedDatabase;
import model.Gender;
import types.ActivityType;

/**
 * The main screen as a user works it. Its service binding is answered with a real MainService, as
 * the system would; the app's classes read Robolectric's clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"cz.ixvofen.babyfeed", "core"})
public class MainActivity2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    // Fetched in each setUp after the singleton reset, then used to seed children and records and
    // to check what the screen saved.
    private BabyFeedDatabase database;

    @Before
    public void setUp() {
        // Sets Robolectric's wall clock to the real present, so "Today" totals fall on the current
        // day and the timer's minutes count from now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppHost.resetSingletons();
        database = BabyFeedDatabase.getInstance(app);
        AppHost.bindMainService(app);
    }

    @After
    public void tearDown() {
        // AppCompatDelegate's default night mode is static, process-wide state; the night-mode
        // test switches it, so it is put back for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private MainActivity2 launch() {
        // Same launch-then-idle pattern as the other test classes, so rows are bound before being
        // read.
        MainActivity2 main = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private long child(String name) {
        // Every child gets the same placeholder fields and the first Gender constant; only the
        // name and the returned row id matter here.
        return database.insertChild(name, 0, 0, Gender.values()[0], 0, 0, 1, "");
    }

    private static View row(MainActivity2 main, ActivityType type) {
        // Rows are found by a tag holding their ActivityType, which works for both the list and
        // the grid layout.
        return main.findViewById(R.id.actions_menu_main).findViewWithTag(type);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog(MainActivity2 main) {
        ShadowLooper.idleMainLooper();
        // Idling first lets the fragment transaction commit, so the dialog fragment can be found
        // by its tag.
        ActionDialogFragment f = (ActionDialogFragment) main.getSupportFragmentManager().findFragmentByTag("FeedActionDialog");
        return (AlertDialog) f.getDialog();
    }

    private static void confirm(AlertDialog d) {
        // Pressing the positive button saves or starts the action, and idling lets the rows rebind
        // to the new record.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutAChildTheFirstChildPromptShowsInsteadOfTheActions() {
        MainActivity2 main = launch();
        // With no child in the database, the actions menu is hidden and the add-baby prompt takes
        // its place.
        assertEquals(View.GONE, main.findViewById(R.id.actions_menu_main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_baby_fragment).getVisibility());
        View prompt = main.findViewById(R.id.add_baby_fragment);
        assertEquals(main.getString(R.string.add_baby_prompt), text(prompt, R.id.add_baby_text));
        click(prompt.findViewById(R.id.add_baby_button));
        // The prompt's button starts the children screen.
        assertEquals(ChildrenActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void breastFeedRunsIsPausedResumedAndStoppedThenADiaperAndANoteAreAdded() {
        child("Anna");
        MainActivity2 main = launch();
        // The title is the child's name followed by a single space.
        assertEquals("Anna ", main.getSupportActionBar().getTitle().toString());
        View breast = row(main, ActivityType.BREAST_FEED);

        // Tapping the breast-feed row opens the dialog, and confirming it starts a timed record.
        click(breast);
        confirm(dialog(main));
        // The timer ticks each second while the record runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        // Either 4:59 or 5:00 may show, depending on where the one-second tick falls against the
        // five minutes idled.
        assertTrue(text(breast, R.id.action_label).matches("Running 0:0(4:59|5:00)"));
        assertEquals(main.getString(R.string.pause), text(breast, R.id.action_button));

        // While the record runs, the row's button pauses it; the label then freezes at the five
        // minutes elapsed.
        click(breast.findViewById(R.id.action_button));
        assertEquals(main.getString(R.string.resume), text(breast, R.id.action_button));
        assertEquals("Paused 0:05:00", text(breast, R.id.action_label));
        // Two paused minutes, then three running ones: the running time becomes 5 + 3 = 8 minutes,
        // and the pause is not counted.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        click(breast.findViewById(R.id.action_button));
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        assertTrue(text(breast, R.id.action_label).matches("Running 0:0(7:59|8:00)"));

        // Tapping the row while it runs opens the stop dialog; picking the left side and
        // confirming ends the record.
        click(breast);
        AlertDialog stop = dialog(main);
        stop.findViewById(R.id.action_dialog_side_left).performClick();
        confirm(stop);
        // The finished record reports its 8 feeding minutes and its 2 paused minutes separately.
        assertEquals("Left breast - 8 min  (Pause 2 min)", text(breast, R.id.action_label));
        // The assertion message is the actual text, shown if the prefix does not match.
        assertTrue(text(breast, R.id.action_today), text(breast, R.id.action_today).startsWith("Today: 1 · 8 min"));

        View diaper = row(main, ActivityType.DIAPER_CHANGE);
        click(diaper);
        AlertDialog d = dialog(main);
        // Marking pooped makes the day's tally 1 change, with 0 wet and 1 pooped.
        d.findViewById(R.id.action_dialog_excretion_pooped).performClick();
        confirm(d);
        assertEquals(main.getString(R.string.diaper_pooped), text(diaper, R.id.action_label));
        assertEquals("Today: 1 (wet 0, pooped 1)", text(diaper, R.id.action_today));

        View note = row(main, ActivityType.NOTE);
        // The note dialog is opened from the row's button here, not from the row itself.
        click(note.findViewById(R.id.action_button));
        d = dialog(main);
        ((TextView) d.findViewById(R.id.action_dialog_note)).setText("Slept well");
        confirm(d);
        assertEquals(main.getString(R.string.note), text(note, R.id.action_label));
        assertEquals("Slept well", text(note, R.id.action_note));
    }

    @Test
    public void anUntimedBottleStartIsSavedAtOnceWithItsVolume() {
        child("Anna");
        MainActivity2 main = launch();
        View bottle = row(main, ActivityType.BOTTLE_FEED);
        // With no timer, confirming with a volume saves the record at once, so the button still
        // reads "add" and today counts 120 ml.
        click(bottle);
        AlertDialog d = dialog(main);
        ((TextView) d.findViewById(R.id.action_dialog_volume)).setText("120");
        confirm(d);
        assertEquals("Bottle feed - 120 ml", text(bottle, R.id.action_label));
        assertEquals(main.getString(R.string.add), text(bottle, R.id.action_button));
        assertEquals("Today: 1 · 120 ml", text(bottle, R.id.action_today));
    }

    @Test
    public void measuresAndAFoodWithItsKcalAreEnteredInTheUnitsOfTheSettings() {
        long anna = child("Anna");
        MainActivity2 main = launch();
        View measures = row(main, ActivityType.MEASURES);
        click(measures);
        AlertDialog d = dialog(main);
        ((TextView) d.findViewById(R.id.action_dialog_value)).setText("5.2");
        ((TextView) d.findViewById(R.id.action_dialog_height)).setText("58.5");
        ((TextView) d.findViewById(R.id.action_dialog_head)).setText("39.0");
        confirm(d);
        // Weight shows with two decimals and lengths with one, all metric by default.
        assertEquals("5.20 kg - 58.5 cm - 39.0 cm", text(measures, R.id.action_label));

        View food = row(main, ActivityType.FOOD);
        click(food);
        d = dialog(main);
        ((TextView) d.findViewById(R.id.action_dialog_value)).setText("120");
        ((TextView) d.findViewById(R.id.action_dialog_kcal)).setText("85");
        confirm(d);
        // Food shows its grams together with the kcal entered.
        assertEquals("Food - 120 g / 85 kcal", text(food, R.id.action_label));
        assertEquals("Today: 1 · 120 g / 85 kcal", text(food, R.id.action_today));

        // With US units the lengths are entered and shown in inches and kept in cm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppDependencies.KEY_US_UNITS, true).commit();
        // A fresh launch picks up the changed preference; the earlier instance is left as it was.
        main = launch();
        measures = row(main, ActivityType.MEASURES);
        click(measures);
        d = dialog(main);
        // The height field's unit label switches to inches.
        assertEquals(main.getString(R.string.inch), text(d.findViewById(R.id.action_dialog_height_group), R.id.action_dialog_height_unit));
        ((TextView) d.findViewById(R.id.action_dialog_height)).setText("22.5");
        confirm(d);
        Cursor c = database.getRecordCursorByType(anna, ActivityType.MEASURES);
        c.moveToFirst();
        // 22.5 in × 2.54 = 57.15 cm is what the database keeps.
        assertEquals(57.15, c.getDouble(c.getColumnIndexOrThrow("height")), 1e-9);
        c.close();
        // The stored height is shown back in inches with two decimals.
        assertTrue(text(measures, R.id.action_label), text(measures, R.id.action_label).contains(" - 22.50 in - "));
    }

    @Test
    public void thePersonPickerSwitchesTheChildAndTheRowsFollow() {
        // Anna is inserted first and Ben second; the picker's position 1 is Ben.
        long anna = child("Anna");
        long ben = child("Ben");
        // opened for Anna, as her notification opens it
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class,
                new Intent(app, MainActivity2.class).putExtra("PERSON_ID", anna)).setup();
        MainActivity2 main = controller.get();
        ShadowLooper.idleMainLooper();
        View diaper = row(main, ActivityType.DIAPER_CHANGE);
        click(diaper);
        confirm(dialog(main));
        assertEquals(main.getString(R.string.diaper_change), text(diaper, R.id.action_label));
        // Pumping is no child's: it runs under person 100 and shows for every child.
        View pumping = row(main, ActivityType.PUMPING);
        click(pumping);
        confirm(dialog(main));
        // The pumping record is stored under person id 100, not under Anna.
        assertTrue(database.hasActiveRecord(100, ActivityType.PUMPING));

        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_select_person).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_select_person);
        ListPopupWindow picker = shadowOf(app).getLatestListPopupWindow();
        // Clicks the picker item at position 1, with a null view.
        picker.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("Ben ", main.getSupportActionBar().getTitle().toString());
        // Ben's diaper row keeps its label but shows no time, since he has no diaper record.
        assertEquals(main.getString(R.string.diaper_change), text(diaper, R.id.action_label));
        assertEquals(View.GONE, diaper.findViewById(R.id.action_time).getVisibility());
        // The choice is also stored as the selected person.
        assertEquals(ben, ReminderScheduler.getSelectedPersonId(main));
        // Pumping still shows as running after the switch, because it belongs to no child.
        assertTrue(text(pumping, R.id.action_label).startsWith("Running"));

        // Back from another screen, Ben stays chosen.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        // Resuming must not fall back to the intent's PERSON_ID, which still names Anna.
        assertEquals("Ben ", main.getSupportActionBar().getTitle().toString());
        assertEquals(ben, ReminderScheduler.getSelectedPersonId(main));
    }

    @Test
    public void theGridShowsTheRowsAndNightModeRestartsTheScreenDark() {
        child("Anna");
        // false picks the grid layout rather than the list.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppDependencies.KEY_LIST_LAYOUT, false).apply();
        MainActivity2 main = launch();
        // The actions fragment sits under the tag "actionsMenuTag", and here it is the grid one.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("actionsMenuTag") instanceof ActionsGridFragment);
        View note = row(main, ActivityType.NOTE);
        click(note);
        ((TextView) dialog(main).findViewById(R.id.action_dialog_note)).setText("Grid");
        // dialog(main) is fetched a second time; with nothing committed in between, it returns the
        // same dialog.
        confirm(dialog(main));
        assertEquals("Grid", text(note, R.id.action_note));

        // Toggling night mode finishes this screen and starts a new MainActivity2, rather than
        // recreating it in place.
        shadowOf(main).clickMenuItem(R.id.action_toggle_nightmode);
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        // The started intent is launched to obtain the dark screen.
        MainActivity2 dark = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // A fresh AppDependencies reads the stored setting, showing that the toggle was persisted.
        assertTrue(new AppDependencies(app).isNightMode());
        Toolbar toolbar = dark.findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.getChildAt(0);
        assertEquals("Anna ", title.getText().toString());
        // In dark mode, the title's text colour is the half-transparent white colour resource.
        assertEquals(ContextCompat.getColor(dark, R.color.color_transparent_white_50), title.getCurrentTextColor());
        // The note saved before the restart is shown again from the database.
        assertEquals("Grid", text(row(dark, ActivityType.NOTE), R.id.action_note));
    }

    @Test
    public void eachMenuItemOpensItsScreenAndSettingsCanAskForARestart() {
        MainActivity2 main = launch();
        // The two arrays are parallel: item i must open screen i, and both history items open
        // ActListActivity.
        int[] items = {R.id.action_history, R.id.action_display_history, R.id.action_settings, R.id.action_about,
                R.id.action_backup_restore, R.id.action_children, R.id.action_reminders};
        Class<?>[] screens = {ActListActivity.class, ActListActivity.class, SettingsActivity.class, AboutActivity.class,
                BackupRestoreActivity.class, ChildrenActivity.class, RemindersActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            // getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
            // only the one its click started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // Settings asks for a restart after a change that the screen must be rebuilt for.
        shadowOf(main).receiveResult(new Intent(main, SettingsActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("result", "refresh_needed"));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity2.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRestoreResultSelectsTheFirstChildAndShowsTheRestoredRecords() {
        long anna = child("Anna");
        // Ben is stored as selected before launch, to show that the restore result overrides the
        // stored choice.
        ReminderScheduler.setSelectedPersonId(app, child("Ben"));
        MainActivity2 main = launch();
        // Opening backup and restore leaves a pending request, which receiveResult below answers.
        shadowOf(main).clickMenuItem(R.id.action_backup_restore);
        // The restored database holds a note of Anna's.
        ContentValues note = new ContentValues();
        note.put("person_id", anna);
        note.put("type", ActivityType.NOTE.ordinal());
        note.put("start", System.currentTimeMillis());
        note.put("note", "Restored");
        // Written straight into the database, so the rows have a record to show once they refresh.
        database.insertRecord(note);

        shadowOf(main).receiveResult(new Intent(main, BackupRestoreActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("database_extraction_result", 0));
        ShadowLooper.idleMainLooper();
        // Anna, inserted first, becomes selected even though Ben was stored.
        assertEquals(anna, ReminderScheduler.getSelectedPersonId(main));
        assertEquals("Anna ", main.getSupportActionBar().getTitle().toString());
        assertEquals("Restored", text(row(main, ActivityType.NOTE), R.id.action_note));
    }
}
