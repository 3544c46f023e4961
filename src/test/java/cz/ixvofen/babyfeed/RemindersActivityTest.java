/*
 * Robolectric tests drive the reminders screen, with children Anna and Ben seeded and Anna stored
 * as the selected person. The helpers open the activity from an intent, read list rows as the
 * adapter binds them, and fetch and confirm the "ReminderFormDialog" form. Shadows of AlarmManager
 * and NotificationManager expose what was scheduled and posted. Expected times are built from
 * ShadowSystem.currentTimeMillis, which changes only when the looper is idled for a duration, so
 * the minutes-until-due figures are exact.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.concurrent.TimeUnit;

import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import data.AppDependencies;
import data.BabyFeedDatabase;
import model.Gender;
import types.ActivityType;

/**
 * The reminders screen as a user drives it: the form adds, edits and deletes a child's reminder,
 * the person picker switches the list, and a due reminder's alarm posts its notification while the
 * launcher notification leads back to the child's reminders. The app's classes read Robolectric's
 * clock, which stands still unless a test moves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"cz.ixvofen.babyfeed"})
public class RemindersActivityTest {
    // One minute in milliseconds, the unit the expected reminder times are built from.
    private static final long MINUTE = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private BabyFeedDatabase database;
    private ShadowAlarmManager alarms;
    private long anna;
    private long ben;

    @Before
    public void setUp() {
        // Fixes the clock at real now; since it then stands still, a due time such as fed + 180
        // minutes is a known distance from now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppHost.resetSingletons();
        // Granted so that posting the reminder notification is not blocked where the permission is
        // required.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The shadow lets the tests read the trigger time of each scheduled alarm.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        database = BabyFeedDatabase.getInstance(app);
        anna = database.insertChild("Anna", 0, 0, Gender.GIRL, 0, 0, 1, "");
        ben = database.insertChild("Ben", 0, 0, Gender.BOY, 0, 0, 2, "");
        AppHost.bindMainService(app);
        // The main screen has Anna selected.
        ReminderScheduler.setSelectedPersonId(app, anna);
    }

    private RemindersActivity open(Intent intent) {
        RemindersActivity activity = Robolectric.buildActivity(RemindersActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static ListView list(RemindersActivity activity) {
        return activity.findViewById(R.id.remindersListView);
    }

    /** Row i of the list as the adapter draws it. */
    private static View row(RemindersActivity activity, int i) {
        return list(activity).getAdapter().getView(i, null, list(activity));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String nextTime(long millis) {
        AppDependencies settings = new AppDependencies(app);
        // Uses the app's own date and time formats, so the expected string matches what the row
        // shows.
        return DisplayUtils.formatDateTime(millis, settings.getDateFormat(), settings.getTimeFormat());
    }

    private static AlertDialog form(RemindersActivity activity) {
        ShadowLooper.idleMainLooper();
        // Idling first lets the form fragment be added, so it can be found under
        // "ReminderFormDialog" in the support FragmentManager.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ReminderFormDialog");
        return (AlertDialog) fragment.getDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    // Inserts a reminder directly, bypassing the form, as repeating with interval 2 and the given
    // due time; reminder columns are "act_type" and "datetime", not the record's "type" and
    // "start".
    private long addReminder(long person, ActivityType type, long datetime, String note) {
        ContentValues v = new ContentValues();
        v.put("person_id", person);
        v.put("act_type", type.ordinal());
        v.put("repeat", 1);
        v.put("repeat_interval", 2);
        v.put("datetime", datetime);
        v.put("note", note);
        return database.insertReminder(v);
    }

    @Test
    public void repeatingReminderIsAddedEditedAndDeletedWithItsAlarm() {
        // The last feed started 150 minutes ago and lasted 10 minutes.
        long fed = ShadowSystem.currentTimeMillis() - 150 * MINUTE;
        ContentValues feed = new ContentValues();
        feed.put("person_id", anna);
        feed.put("type", ActivityType.BOTTLE_FEED.ordinal());
        feed.put("start", fed);
        feed.put("end", fed + 10 * MINUTE);
        database.insertRecord(feed);
        RemindersActivity activity = open(new Intent(app, RemindersActivity.class));
        assertEquals("Anna", activity.getSupportActionBar().getSubtitle());

        // A formula bottle every 3 hours since the last feed's start: due in 30 minutes.
        activity.findViewById(R.id.addButton).performClick();
        AlertDialog dialog = form(activity);
        ((Spinner) dialog.findViewById(R.id.reminder_activity_type)).setSelection(ActivityType.BOTTLE_FEED.ordinal() - 1);
        ((Spinner) dialog.findViewById(R.id.reminder_activity_tag)).setSelection(1);
        // A new form starts with repeat checked.
        assertTrue(((CheckBox) dialog.findViewById(R.id.reminder_repeat)).isChecked());
        ((EditText) dialog.findViewById(R.id.reminder_repeat_interval)).setText("3");
        ((EditText) dialog.findViewById(R.id.reminder_note)).setText("Formula 120 ml");
        confirm(dialog);

        assertEquals(1, list(activity).getCount());
        long id = list(activity).getAdapter().getItemId(0);
        View shown = row(activity, 0);
        // A 3-hour repeat counts from the last feed's start: −150 + 180 puts the reminder due 30
        // minutes from now.
        assertEquals(fed + 180 * MINUTE, (long) database.getReminder(id).getAsLong("datetime"));
        // The upper text is the time_in string, then (due − now) / MINUTE = 30 and " min", then
        // the formatted due time in parentheses.
        assertEquals(app.getString(R.string.time_in) + " " + (fed + 180 * MINUTE - ShadowSystem.currentTimeMillis()) / MINUTE + " min ("
                + nextTime(fed + 180 * MINUTE) + ")", text(shown, R.id.reminder_upper_text));
        assertEquals("Formula 120 ml", text(shown, R.id.reminder_lower_text));
        // Position 1 of the tag spinner is stored as act_tag 1.
        assertEquals(1, (int) database.getReminder(id).getAsInteger("act_tag"));
        // The alarm is set for the reminder's due time.
        assertEquals(fed + 180 * MINUTE, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Edit: every 5 hours, due 2.5 hours from now; the same reminder, its alarm moved.
        list(activity).performItemClick(shown, 0, id);
        dialog = form(activity);
        EditText interval = dialog.findViewById(R.id.reminder_repeat_interval);
        assertEquals("3", interval.getText().toString());
        interval.setText("5");
        confirm(dialog);
        // The count is still one, so the reminder was updated in place; it is now due at fed + 300
        // minutes, 150 minutes from now.
        assertEquals(1, list(activity).getCount());
        assertTrue(text(row(activity, 0), R.id.reminder_upper_text).endsWith("(" + nextTime(fed + 300 * MINUTE) + ")"));
        assertEquals(fed + 300 * MINUTE, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Delete from the row's icon, confirmed: gone, and so is its alarm.
        row(activity, 0).findViewById(R.id.delete_icon).performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the confirmation the delete icon opened, and its positive button
        // performs the delete.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(0, list(activity).getCount());
        assertNull(database.getReminder(id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void personPickerSwitchesTheList() {
        long now = ShadowSystem.currentTimeMillis();
        // Anna's reminder is due in an hour and Ben's in 90 minutes; the notes tell the rows
        // apart.
        addReminder(anna, ActivityType.BREAST_FEED, now + 60 * MINUTE, "Anna's feed");
        addReminder(ben, ActivityType.SLEEPING, now + 90 * MINUTE, "Ben's nap");
        RemindersActivity activity = open(new Intent(app, RemindersActivity.class));
        // Anna is selected in setUp, so the first row shown is hers.
        assertEquals("Anna's feed", text(row(activity, 0), R.id.reminder_lower_text));

        shadowOf(activity).clickMenuItem(R.id.action_select_person);
        // The person picker is a PopupWindow whose content is a ListView, and position 1 there is
        // Ben.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView persons = (ListView) popup.getContentView();
        persons.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals(1, list(activity).getCount());
        assertEquals("Ben's nap", text(row(activity, 0), R.id.reminder_lower_text));
        assertEquals("Ben", activity.getSupportActionBar().getSubtitle());
        // The switch is also stored as the selected person.
        assertEquals(ben, ReminderScheduler.getSelectedPersonId(app));
    }

    @Test
    public void dueReminderIsNotifiedAndTheLauncherNotificationOpensThePersonsReminders() {
        // Scheduled for Anna up front; the notification read later under her id with id 17 is this
        // launcher notification.
        ReminderScheduler.scheduleChildNotifications(app, anna);
        // With auto-scheduling, alarms fire as the looper clock passes their trigger times, so
        // idling 11 minutes delivers the 10-minute alarm.
        ShadowAlarmManager.setAutoSchedule(true);
        RemindersActivity activity = open(new Intent(app, RemindersActivity.class));

        // A one-shot reminder in 10 minutes.
        activity.findViewById(R.id.addButton).performClick();
        AlertDialog dialog = form(activity);
        ((CheckBox) dialog.findViewById(R.id.reminder_repeat)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.reminder_interval)).setText("10");
        ((EditText) dialog.findViewById(R.id.reminder_note)).setText("Vitamin D");
        confirm(dialog);
        // The reminder's row id also serves as its notification tag.
        long id = list(activity).getAdapter().getItemId(0);
        // Finishing the screen first shows that the alarm fires without the activity being open.
        activity.finish();

        ShadowLooper.idleMainLooper(11, TimeUnit.MINUTES);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Reminder notifications are tagged with the reminder's id and use id 16; the launcher
        // notification uses the child's id and 17.
        Notification reminder = shadowOf(notifications).getNotification(Long.toString(id), 16);
        assertNotNull(reminder);
        // contentView is a RemoteViews, and applying it inflates real views whose text can be
        // read.
        View view = reminder.contentView.apply(app, new FrameLayout(app));
        // The type spinner was left at its default here, and the title pairs the child's name with
        // breast feed.
        assertEquals("Anna - " + app.getString(R.string.breast_feed), text(view, R.id.notification_reminder_title));
        assertEquals("Vitamin D", text(view, R.id.notification_reminder_text));

        // Ben is chosen on the main screen meanwhile; Anna's launcher notification opens her reminders.
        ReminderScheduler.setSelectedPersonId(app, ben);
        View launcher = shadowOf(notifications).getNotification(Long.toString(anna), 17).contentView.apply(app, new FrameLayout(app));
        // The click fires the view's pending intent, and the shadow captures the activity it
        // starts.
        launcher.findViewById(R.id.reminder_info).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        RemindersActivity reminders = open(tap);
        // The subtitle names Anna from the notification's intent, even though Ben is stored as
        // selected.
        assertEquals("Anna", reminders.getSupportActionBar().getSubtitle());
        assertEquals(1, list(reminders).getCount());
        // The one-shot reminder has fired, so it now shows as inactive.
        assertEquals(app.getString(R.string.inactive), text(row(reminders, 0), R.id.reminder_upper_text));
    }
}
