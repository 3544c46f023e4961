package cz.ixvofen.babyfeed;

import static cz.ixvofen.babyfeed.OldScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndOpensThePublishersApps() {
        // setup() runs the activity through create, start and resume, so its views are filled
        // before they are read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version: 1.0", text(about, R.id.version));
        assertTrue(text(about, R.id.copyright).startsWith("\u00A9 2014-"));

        about.findViewById(R.id.more_apps).performClick();
        // The click's intent is recorded rather than launched, so its action and Uri can be read
        // here.
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://search?q=pub:devstudio.example", link.getDataString());

        // Without a store app the link tells so, and the screen stays.
        shadowOf(about.getApplication()).checkActivities(true);
        // Once checkActivities is on, Robolectric resolves intents against the installed packages;
        // none matches the store link, so the screen's fallback runs.
        about.findViewById(R.id.more_apps).performClick();
        assertEquals(about.getString(R.string.no_app_for_action), ShadowToast.getTextOfLatestToast());
        assertFalse(about.isFinishing());
    }
}
