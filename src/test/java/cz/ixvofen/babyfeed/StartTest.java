/*
 * Each test starts the app as its host would: `startApp` clears singletons, runs App Startup
 * through InitializationProvider and binds the main service before any screen is built. `start`
 * builds a screen and idles the main looper. `next` checks which screen was started and returns
 * its intent, so screens chain as splash → onboarding → main. `onboarding()` waits out the splash
 * delay and opens the onboarding screen. The tests cover the splash timing, unit defaults per
 * locale, the onboarding-version check, the EULA dialog, ads consent for EEA users and the
 * cross-promotion screen.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.google.ads.consent.ConsentInformation;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.view.ui.StartActivity;
import data.AppDependencies;

/** The start: splash, onboarding, the ads-consent screen, a later start; and the cross-promotion screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences, where the units, temperature unit and start screen chosen at first
     * start are stored.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void startApp() {
        AppHost.resetSingletons();
        // App Startup runs before the service is bound and before any screen, in that order.
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppHost.bindMainService(app);
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private FirstTimeActivity onboarding() {
        StartActivity splash = start(StartActivity.class, null);
        // Two seconds covers the splash delay checked in the first test.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return start(FirstTimeActivity.class, next(splash, FirstTimeActivity.class));
    }

    @Test
    public void firstStartShowsCopyrightThenOnboardingWhoseContinueOpensTheMainScreenWithTheFirstChildPrompt() {
        StartActivity splash = start(StartActivity.class, null);
        String copyright = ((TextView) splash.findViewById(R.id.copyright_text)).getText().toString();
        assertTrue(copyright, copyright.startsWith("© 2014-" + Calendar.getInstance().get(Calendar.YEAR))
                && copyright.endsWith(app.getString(R.string.all_rights_reserved)));
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        // At 1900 ms the splash has not yet handed over.
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Another 100 ms, 2000 in all, is enough for it to start the onboarding screen.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        FirstTimeActivity onboarding = start(FirstTimeActivity.class, next(splash, FirstTimeActivity.class));
        assertTrue(splash.isFinishing());
        View next = onboarding.findViewById(R.id.nextButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        // The default locale here is en-US: US units and Fahrenheit.
        assertTrue(new AppDependencies(app).isImperial());
        assertEquals("F", settings.getString(AppDependencies.KEY_TEMPERATURE_UNIT, null));
        // The start screen is stored as "0" at first start.
        assertEquals("0", settings.getString(AppDependencies.KEY_START_SCREEN, null));

        next.performClick();
        MainActivity2 main = start(MainActivity2.class, next(onboarding, MainActivity2.class));
        assertEquals(View.VISIBLE, main.findViewById(R.id.add_baby_fragment).getVisibility());
        assertTrue(onboarding.isFinishing());
        // After Continue, the onboarding is not due any more.
        assertFalse(ReminderScheduler.shouldShowOnboarding(app));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void firstStartOutsideTheUsStoresMetricUnits() {
        onboarding();
        assertFalse(new AppDependencies(app).isImperial());
        assertEquals("C", settings.getString(AppDependencies.KEY_TEMPERATURE_UNIT, null));
    }

    @Test
    public void secondStartGoesStraightToTheMainScreen() {
        // Storing the current version marks onboarding as done, so the splash goes straight to the
        // main screen.
        ReminderScheduler.setOnboardingVersion(app, ReminderScheduler.ONBOARDING_VERSION);
        StartActivity splash = start(StartActivity.class, null);
        next(splash, MainActivity2.class);
        assertTrue(splash.isFinishing());
        // The onboarding screen's own test reads the same state.
        FirstTimeActivity onboarding = start(FirstTimeActivity.class, null);
        next(onboarding, MainActivity2.class);
        assertTrue(onboarding.isFinishing());
    }

    @Test
    public void anOlderOnboardingVersionShowsOnboardingAgainWithItsContinue() {
        // A stored version of 0 is older than the current one, so onboarding is shown again.
        ReminderScheduler.setOnboardingVersion(app, 0);
        FirstTimeActivity onboarding = onboarding();
        View next = onboarding.findViewById(R.id.nextButton);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        next(onboarding, MainActivity2.class);
        assertFalse(ReminderScheduler.shouldShowOnboarding(app));
    }

    @Test
    public void eulaLinkOpensTheEula() {
        onboarding().findViewById(R.id.eulaAgreement).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.eula_text), dialog.getMessage().toString());
    }

    @Test
    public void inTheEeaContinueAsksForConsentWhoseChoicesAreStoredBeforeTheMainScreen() {
        SharedPreferences consent = app.getSharedPreferences(ConsentInformation.PREFS, Context.MODE_PRIVATE);
        // Marks the user as in the EEA, so Continue starts the consent screen for a result instead
        // of the main screen.
        consent.edit().putBoolean(ConsentInformation.KEY_IN_EEA, true).apply();
        FirstTimeActivity onboarding = onboarding();
        onboarding.findViewById(R.id.nextButton).performClick();
        IntentForResult asked = shadowOf(onboarding).getNextStartedActivityForResult();
        assertEquals(ConsentActivity.class.getName(), asked.intent.getComponent().getClassName());

        ConsentActivity screen = start(ConsentActivity.class, asked.intent);
        // Back does not close the screen; one of the two choices is required.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.nonPersonalizedButton).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("NON_PERSONALIZED", consent.getString(ConsentInformation.KEY_STATUS, null));
        assertFalse(settings.getBoolean(AppDependencies.KEY_PERSONALIZED_ADS, true));
        // Choosing clears the scheduler's consent_required flag.
        assertFalse(app.getSharedPreferences("scheduler", Context.MODE_PRIVATE).getBoolean("consent_required", true));

        // Built again from the same intent to check that the second choice overwrites the first.
        screen = start(ConsentActivity.class, asked.intent);
        screen.findViewById(R.id.personalizedButton).performClick();
        assertEquals("PERSONALIZED", consent.getString(ConsentInformation.KEY_STATUS, null));
        assertTrue(settings.getBoolean(AppDependencies.KEY_PERSONALIZED_ADS, false));

        // Returning the consent screen's result code to onboarding lets it go on to the main
        // screen.
        shadowOf(onboarding).receiveResult(asked.intent, shadowOf(screen).getResultCode(), null);
        next(onboarding, MainActivity2.class);
    }

    @Test
    public void crossPromotionOpensTheStoreLinkAndCloses() {
        AdActivity ad = start(AdActivity.class, null);
        ad.findViewById(R.id.installButton).performClick();
        Intent store = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=cz.ixvofen.xmasbell", store.getDataString());
        ad.findViewById(R.id.closeButton).performClick();
        // Close finishes the screen.
        assertTrue(ad.isFinishing());
    }
}
