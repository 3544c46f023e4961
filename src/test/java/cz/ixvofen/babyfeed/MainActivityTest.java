/*
 * A Robolectric test drives the older main activity through the OldScreens helpers. It starts and
 * stops a breast feed weighed before and after, logs a pooped diaper, then follows the last-action
 * view into the history screen to read its totals. The store is emptied first, so the totals count
 * only this test's records.
 */
package cz.ixvofen.babyfeed;

import static cz.ixvofen.babyfeed.OldScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The older main screen, started by intent: a weighed breast feed, a diaper change, and the totals in its history. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void feedAndDiaperChangeShowInTheLastActionAndTheTotals() {
        emptyStore();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no records, the last-action field shows the list-of-events text.
        assertEquals(main.getString(R.string.list_of_events), text(main, R.id.lastactval));

        // start: weighed before feeding
        main.findViewById(R.id.menuBtnBreast).performClick();
        AlertDialog d = feedDialog(main);
        assertEquals(main.getString(R.string.first_breast_feeding), text(d, R.id.actionDialogLastBreast));
        // 3500 g is the weight before feeding.
        type(d, R.id.actionDialogWeightEdit, "3500");
        ok(d);
        assertEquals(main.getString(R.string.breast_feeding_started), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.in_progress), text(main, R.id.lastactval));
        // While a feed is in progress the diaper button is disabled, and only the breast button
        // stays active.
        assertFalse(main.findViewById(R.id.menuBtnDiapers).isEnabled());
        assertTrue(main.findViewById(R.id.menuBtnBreast).isEnabled());

        // stop: weighed after feeding, left breast ticked too
        main.findViewById(R.id.menuBtnBreast).performClick();
        d = feedDialog(main);
        d.findViewById(R.id.actionDialogLeftBreast).performClick();
        type(d, R.id.actionDialogWeightEdit, "3560");
        ok(d);
        // The weights differ by 3560 − 3500 = 60, which is shown as 60 ml drunk.
        assertEquals("Both breasts - 3500 g  +  60 ml", text(main, R.id.lastactval));
        // Stopping the feed enables the diaper button again.
        assertTrue(main.findViewById(R.id.menuBtnDiapers).isEnabled());

        main.findViewById(R.id.menuBtnDiapers).performClick();
        d = feedDialog(main);
        d.findViewById(R.id.actionDialogDiaperPooped).performClick();
        ok(d);
        assertEquals(main.getString(R.string.diaper_pooped), text(main, R.id.lastactval));

        // Tapping the last action starts the history, whose intent is then launched as its own
        // activity.
        main.findViewById(R.id.lastaction).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActListActivity history = Robolectric.buildActivity(ActListActivity.class, next).setup().get();
        // Tab 1 holds the feed totals (one feed, 60 ml), and tab 4 holds the wet and pooped
        // counts.
        selectTab(history, 1);
        assertEquals("1", text(history, R.id.actListTotalCountTxt));
        assertEquals("60 ml", text(history, R.id.actListTotalVolumeTxt));
        selectTab(history, 4);
        assertEquals("0", text(history, R.id.actListTotalWetTxt));
        assertEquals("1", text(history, R.id.actListTotalPoopedTxt));
    }
}
