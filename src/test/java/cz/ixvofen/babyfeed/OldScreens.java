/*
 * Static helpers let the tests of the older framework screens act as a user: resetting the
 * Actions.db store, fetching a dialog, typing, pressing dialog buttons, reading text, reading list
 * rows and switching action-bar tabs. The helpers that start or await UI work idle the main looper
 * before or after it. As a result, posted fragment transactions and clicks have run before the
 * caller reads any view.
 */
package cz.ixvofen.babyfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the tests of the older screens do as a user: open the feed dialog, type, press buttons, read rows. */
final class OldScreens {
    /**
     * Private, so the class is used only through its static methods.
     */
    private OldScreens() {}

    /** An empty Actions.db in metric units. */
    static ActionDbHelper emptyStore() {
        // The helper is a shared singleton, so it is wiped and set to metric to give each test the
        // same empty starting point.
        ActionDbHelper db = ActionDbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearDB();
        db.setUsUnit(false);
        return db;
    }

    static AlertDialog feedDialog(Activity a) {
        ShadowLooper.idleMainLooper();
        // These screens use the framework FragmentManager and android.app.DialogFragment, not the
        // support library.
        DialogFragment f = (DialogFragment) a.getFragmentManager().findFragmentByTag("FeedActionDialog");
        return (AlertDialog) f.getDialog();
    }

    static AlertDialog latestDialog() {
        ShadowLooper.idleMainLooper();
        // The cast assumes the latest dialog is a framework AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void type(AlertDialog d, int editId, String text) {
        ((TextView) d.findViewById(editId)).setText(text);
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void ok(AlertDialog d) {
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Accepts any framework Dialog, including the AlertDialog that feedDialog returns.
     */
    static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Idles first so the list's adapter has been filled.
     */
    static ListView list(Activity a) {
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.actListView);
    }

    /** The row at position i as the list's adapter binds it. */
    static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate and bind a new row, as it would on screen.
        return list.getAdapter().getView(i, null, list);
    }

    static String rowValue(ListView list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.actval)).getText().toString();
    }

    static void clickRow(ListView list, int i) {
        // Passes the adapter's item id, so listeners that use it receive the record's id.
        list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
        ShadowLooper.idleMainLooper();
    }

    static void selectTab(Activity a, int i) {
        // The tabs are framework action-bar tabs, picked by index.
        a.getActionBar().selectTab(a.getActionBar().getTabAt(i));
        ShadowLooper.idleMainLooper();
    }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }
}
