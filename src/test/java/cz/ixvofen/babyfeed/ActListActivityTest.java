/*
 * Drives the history screen of the older Actions.db store the way a user would. It adds records
 * through the menu's dialog, switches tabs and the period spinner, edits and deletes rows, and
 * checks each list and the totals bar. Each test starts from the store that emptyStore returns and
 * a freshly built activity. The helpers from OldScreens do the menu, dialog, typing and row work.
 * period and findSpinner reach the title's period filter.
 */
package cz.ixvofen.babyfeed;

import static cz.ixvofen.babyfeed.OldScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import cz.ixvofen.babyfeed.globalenums.ActionType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** History: the older version's list of Actions.db, in tabs by type, with a period filter in the title. */
@RunWith(RobolectricTestRunner.class)
public class ActListActivityTest {
    private ActionDbHelper db;
    private ActListActivity activity;

    @Before
    public void setUp() {
        // The store is emptied before the activity is built, so its first query already sees no
        // rows.
        db = emptyStore();
        activity = Robolectric.buildActivity(ActListActivity.class).setup().get();
    }

    @Test
    public void addEditDeleteThroughTheDialogAndSeeTheTotals() {
        // a breast feed yesterday at 10:30, 20 min, both breasts, with 30 ml added
        menu(activity, R.id.add_breast_feed_act);
        AlertDialog d = feedDialog(activity);
        // Clicking both breast toggles gives a feed on both sides; the breast tab later shows it
        // as "Both breasts - 30 ml".
        d.findViewById(R.id.actionDialogLeftBreast).performClick();
        d.findViewById(R.id.actionDialogRightBreast).performClick();
        type(d, R.id.actionDialogVolumeEdit, "30");
        type(d, R.id.actionDialogDurationEdit, "20");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        d.findViewById(R.id.actionDialogDate).performClick();
        DatePickerDialog dp = (DatePickerDialog) latestDialog();
        dp.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        ok(dp);
        d.findViewById(R.id.actionDialogTime).performClick();
        TimePickerDialog tp = (TimePickerDialog) latestDialog();
        tp.updateTime(10, 30);
        ok(tp);
        // The dialog shows the time in 12-hour form under the default test locale, so 10:30 reads
        // "10:30 AM".
        assertEquals("10:30 AM", text(d, R.id.actionDialogTime));
        ok(d);

        // a bottle now, 120 ml in 10 min
        menu(activity, R.id.add_bottle_feed_act);
        d = feedDialog(activity);
        type(d, R.id.actionDialogVolumeEdit, "120");
        type(d, R.id.actionDialogDurationEdit, "10");
        ok(d);

        ListView list = list(activity);
        // The first tab lists every type, so both records show. The totals bar stays hidden there,
        // since its totals only appear on a single type's tab.
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(shown(activity, R.id.actListTotal));

        // Tab 1 holds breast feeds and tab 2 bottle feeds; the tabs follow the order of the types.
        selectTab(activity, 1);
        list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Both breasts - 30 ml", rowValue(list, 0));
        assertEquals("1", text(activity, R.id.actListTotalCountTxt));
        // The totals bar sums only this tab's rows: one feed of 20 minutes with 30 ml.
        assertEquals("20 min", text(activity, R.id.actListTotalTimeTxt));
        assertEquals("30 ml", text(activity, R.id.actListTotalVolumeTxt));
        assertFalse(shown(activity, R.id.actListTotalWetTxt));

        // period filter: today leaves yesterday's feed out, the last 7 days bring it back
        period(1);
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals("0", text(activity, R.id.actListTotalCountTxt));
        period(2);
        assertEquals(1, list(activity).getAdapter().getCount());

        // edit the bottle: 120 ml becomes 150 ml
        selectTab(activity, 2);
        list = list(activity);
        assertEquals("120 ml", rowValue(list, 0));
        clickRow(list, 0);
        d = feedDialog(activity);
        assertEquals("120", text(d, R.id.actionDialogVolumeEdit));
        type(d, R.id.actionDialogVolumeEdit, "150");
        ok(d);
        list = list(activity);
        assertEquals("150 ml", rowValue(list, 0));
        // After the edit the totals are computed again: the volume follows the new 150 ml, while
        // the time stays at the row's 10 minutes.
        assertEquals("150 ml", text(activity, R.id.actListTotalVolumeTxt));
        assertEquals("10 min", text(activity, R.id.actListTotalTimeTxt));

        // delete it: Cancel keeps it, Delete removes it
        row(list, 0).findViewById(R.id.deleteicon).performClick();
        AlertDialog confirm = latestDialog();
        assertEquals(activity.getString(R.string.dialog_delete_action_msg), text(confirm, android.R.id.message));
        // The negative button of the confirmation only closes it; the row count stays at one.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list(activity).getAdapter().getCount());
        row(list(activity), 0).findViewById(R.id.deleteicon).performClick();
        ok(latestDialog());
        assertEquals(0, list(activity).getAdapter().getCount());
        assertEquals("0", text(activity, R.id.actListTotalCountTxt));
    }

    @Test
    public void aFutureDateIsRefusedWithAWarning() {
        menu(activity, R.id.add_diaper_act);
        AlertDialog d = feedDialog(activity);
        String today = text(d, R.id.actionDialogDate);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        d.findViewById(R.id.actionDialogDate).performClick();
        DatePickerDialog dp = (DatePickerDialog) latestDialog();
        dp.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ok(dp);

        AlertDialog warning = latestDialog();
        assertEquals(activity.getString(R.string.future_time), text(warning, android.R.id.message));
        // The refused date is not kept: the date field still shows the day it had before.
        assertEquals(today, text(d, R.id.actionDialogDate));
    }

    @Test
    public void anUnfinishedEntryCanBeNeitherEditedNorDeleted() {
        // An end time of 0 marks the bottle as still running, so its row reads "in progress".
        db.insert("", ActionType.BOTTLE_FEED, System.currentTimeMillis(), 0, FeedBreast.NONE, 0, 0, DiaperChangeType.NONE);
        selectTab(activity, 2);
        ListView list = list(activity);
        assertEquals(activity.getString(R.string.in_progress), rowValue(list, 0));

        clickRow(list, 0);
        assertEquals(activity.getString(R.string.cannot_edit_unfinished_item), ShadowToast.getTextOfLatestToast());
        row(list, 0).findViewById(R.id.deleteicon).performClick();
        assertEquals(activity.getString(R.string.cannot_delete_unfinished_item), ShadowToast.getTextOfLatestToast());
        // Neither the tap nor the delete icon changed anything: the running row is still listed.
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aBottleInUsUnitsIsEditedOnADeviceWithADecimalComma() {
        // 207 ml, stored metric. Under US units the dialog shows it as "7.000" ounces.
        long id = db.insert("", ActionType.BOTTLE_FEED, System.currentTimeMillis() - 600_000, System.currentTimeMillis(),
                FeedBreast.NONE, 0, 207.0, DiaperChangeType.NONE);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_us_units", true).commit();
        // The activity is built again after the preference is written, so the new one starts with
        // US units on.
        activity = Robolectric.buildActivity(ActListActivity.class).setup().get();
        selectTab(activity, 2);
        clickRow(list(activity), 0);
        AlertDialog d = feedDialog(activity);
        // The German locale writes decimals with a comma, yet the field holds a dot-formatted
        // number.
        assertEquals("7.000", text(d, R.id.actionDialogVolumeEdit));
        ok(d);
        // Confirming without changes reads back 7.0 within 0.001. The dot-formatted text was
        // therefore parsed as seven, not as seven thousand, on a decimal-comma device.
        assertEquals(7.0, db.getActionById(id).getAsDouble(ActionDbHelper.ACTION_VOLUME), 1e-3);
    }

    private void period(int position) {
        Spinner spinner = findSpinner(activity.getWindow().getDecorView());
        spinner.setSelection(position);
        // A Spinner reports its selection through a posted callback, so the main looper is idled
        // before the list is read.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first Spinner under the view, or null if there is none.
     * The period filter is taken to be the first Spinner in the decor view.
     */
    private static Spinner findSpinner(View v) {
        if (v instanceof Spinner) return (Spinner) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner s = findSpinner(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }
}
