/*
 * Drives ChildrenActivity with Robolectric the way a user would: the child list, the add and edit
 * form shown as a ChildFormDialog fragment, the delete confirmation, and the path from
 * MainActivity2's menu. setUp resets singletons, grants the notification permission, opens the
 * database and binds MainService before any screen is built. Every click is followed by idling the
 * main looper, so dialogs and list updates exist before they are checked. Rows are read only after
 * the shadow list has built its child views.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.SyncManager;
import data.AppDependencies;
import data.BabyFeedDatabase;
import model.Gender;

/** The children screen as a user works it: the list, the child form, the delete confirmation. */
@RunWith(RobolectricTestRunner.class)
public class ChildrenActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BabyFeedDatabase database;

    @Before
    public void setUp() {
        AppHost.resetSingletons();
        // Lets scheduled reminders be posted, so the delete test can count notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        database = BabyFeedDatabase.getInstance(app);
        AppHost.bindMainService(app);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private ChildrenActivity open() {
        ChildrenActivity activity = Robolectric.buildActivity(ChildrenActivity.class).setup().get();
        idle();
        return activity;
    }

    private static AlertDialog form(ChildrenActivity activity) {
        // Found by tag; null once the form is dismissed, which is how a successful save is
        // detected.
        ChildFormDialog form = (ChildFormDialog) activity.getSupportFragmentManager().findFragmentByTag("ChildFormDialog");
        return form == null ? null : (AlertDialog) form.getDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void save(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ListView list(ChildrenActivity activity) {
        ListView list = activity.findViewById(R.id.childrenListView);
        // Makes the list build its row views, so getChildAt returns real rows.
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addedChildIsListedWithItsAgeAndMeasuresInUsUnits() {
        // Set before the screen opens, so the form reads and the list shows pounds and inches.
        new AppDependencies(app).setImperialWeight(true);
        ChildrenActivity activity = open();

        activity.findViewById(R.id.addButton).performClick();
        idle();
        AlertDialog dialog = form(activity);
        type(dialog, R.id.child_form_name, "Anna");
        Calendar birth = Calendar.getInstance();
        // Fourteen months back gives an age of 1 year 2 months.
        birth.add(Calendar.MONTH, -14);
        dialog.findViewById(R.id.child_form_birthdate).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months and DatePicker months both count from 0, so the value passes unchanged.
        picker.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        dialog.findViewById(R.id.child_form_girl).performClick();
        type(dialog, R.id.child_form_weight, "7.7");
        type(dialog, R.id.child_form_height, "20");
        save(dialog);

        assertNull(form(activity));
        View row = list(activity).getChildAt(0);
        assertEquals("Anna", text(row, R.id.child_item_name_text));
        assertEquals(activity.getString(R.string.age) + ": " + activity.getString(R.string.age_years_months, 1, 2),
                text(row, R.id.child_item_age_text));
        assertEquals("7.7 lb", text(row, R.id.child_item_weight_text));
        assertEquals("20.0 in", text(row, R.id.child_item_height_text));
        // Stored in grams and cm.
        ContentValues child = database.getChildValues(database.getFirstPersonId());
        // 7.7 lb × 453.592 g ≈ 3492.7 g, so the check is 3493 within 1.
        assertEquals(3493, child.getAsDouble("weight"), 1);
        // 20 in × 2.54 = 50.8 cm.
        assertEquals(50.8, child.getAsDouble("height"), 0.01);
        assertEquals(Gender.GIRL.ordinal(), (int) child.getAsInteger("gender"));
    }

    @Test
    public void editedChildShowsItsChange() {
        // Metric units by default: the weight typed later shows as grams, and the untouched height
        // stays 50 cm.
        database.insertChild("Anna", 0, 0, Gender.GIRL, 3500, 50, 1, DisplayUtils.DEFAULT_FILTER_TYPES);
        ChildrenActivity activity = open();

        shadowOf(list(activity)).performItemClick(0);
        idle();
        AlertDialog dialog = form(activity);
        assertEquals("Anna", ((EditText) dialog.findViewById(R.id.child_form_name)).getText().toString());
        type(dialog, R.id.child_form_name, "Annie");
        type(dialog, R.id.child_form_weight, "4200");
        save(dialog);

        View row = list(activity).getChildAt(0);
        assertEquals("Annie", text(row, R.id.child_item_name_text));
        assertEquals("4200 g", text(row, R.id.child_item_weight_text));
        assertEquals("50 cm", text(row, R.id.child_item_height_text));
    }

    @Test
    public void deletedChildIsGoneWithItsNotifications() {
        long id = database.insertChild("Anna", 0, 0, Gender.GIRL, 3500, 50, 1, DisplayUtils.DEFAULT_FILTER_TYPES);
        ReminderScheduler.scheduleChildNotifications(app, id);
        ReminderScheduler.scheduleExpectedNotifications(app, id);
        // Scheduling alone does not post anything; after the refresh exactly one notification is
        // showing.
        SyncManager.getInstance(app).refresh();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        ChildrenActivity activity = open();

        list(activity).getChildAt(0).findViewById(R.id.delete_icon).performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation names the child being deleted.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("Anna"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, list(activity).getCount());
        assertNull(database.getChildValues(id));
        // Deleting clears the child's shown notification along with both kinds of scheduled
        // reminder.
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(ReminderScheduler.hasChildNotifications(app, id));
        assertFalse(ReminderScheduler.hasExpectedNotifications(app, id));
    }

    @Test
    public void deleteBeforeTheServiceIsConnectedKeepsTheChild() {
        long id = database.insertChild("Anna", 0, 0, Gender.GIRL, 3500, 50, 1, DisplayUtils.DEFAULT_FILTER_TYPES);
        // No bind to MainService can succeed, so the screen never gets its service connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MainService.class));
        ChildrenActivity activity = open();

        list(activity).getChildAt(0).findViewById(R.id.delete_icon).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The confirmed delete is dropped: the screen stays open, the row stays and the database
        // still has the child.
        assertFalse(activity.isFinishing());
        assertEquals(1, list(activity).getCount());
        assertNotNull(database.getChildValues(id));
    }

    @Test
    public void formRefusesAChildWithoutAName() {
        ChildrenActivity activity = open();

        activity.findViewById(R.id.addButton).performClick();
        idle();
        AlertDialog dialog = form(activity);
        dialog.findViewById(R.id.child_form_boy).performClick();
        // A gender is chosen but no name is entered; the form stays open, puts an error on the
        // name field and stores nothing.
        save(dialog);

        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.child_form_name_missing),
                ((EditText) dialog.findViewById(R.id.child_form_name)).getError().toString());
        assertEquals(0, database.getPersonCount());
    }

    @Test
    public void theMainScreensChildrenItemOpensThisScreenAndAChildAddedHereIsOfferedByItsPersonPicker() {
        database.insertChild("Anna", 0, 0, Gender.GIRL, 3500, 50, 1, DisplayUtils.DEFAULT_FILTER_TYPES);
        ActivityController<MainActivity2> main = Robolectric.buildActivity(MainActivity2.class).setup();
        idle();
        // The person picker item is hidden while there is only one child.
        assertFalse(shadowOf(main.get()).getOptionsMenu().findItem(R.id.action_select_person).isVisible());
        shadowOf(main.get()).clickMenuItem(R.id.action_children);
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Paused and stopped, as the system does when another activity covers it.
        main.pause().stop();
        ActivityController<ChildrenActivity> children = Robolectric.buildActivity(ChildrenActivity.class, opened).setup();
        idle();

        children.get().findViewById(R.id.addButton).performClick();
        idle();
        AlertDialog dialog = form(children.get());
        type(dialog, R.id.child_form_name, "Ben");
        dialog.findViewById(R.id.child_form_boy).performClick();
        save(dialog);
        // Back: the children screen finishes and the main screen comes to the front again.
        children.get().onBackPressed();
        assertTrue(children.get().isFinishing());
        children.pause();
        // Brought back in the order the system uses when the top activity finishes: the top
        // pauses, the main screen restarts and resumes, then the top is stopped and destroyed.
        main.restart().resume();
        children.stop().destroy();
        idle();

        assertTrue(shadowOf(main.get()).getOptionsMenu().findItem(R.id.action_select_person).isVisible());
        shadowOf(main.get()).clickMenuItem(R.id.action_select_person);
        ListView rows = shadowOf(app).getLatestListPopupWindow().getListView();
        shadowOf(rows).populateItems();
        // The second entry of the picker is the child just added on the children screen.
        assertEquals("Ben", ((TextView) rows.getChildAt(1)).getText().toString());
    }
}
