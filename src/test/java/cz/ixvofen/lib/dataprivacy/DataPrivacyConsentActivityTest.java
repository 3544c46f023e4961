/*
 * Robolectric tests for the data-privacy consent screen and the App Startup initializers that the
 * manifest registers. Before each test, the InitializationProvider is created as it would be at
 * app start. start launches the activity with the app name, both links, every visibility flag and
 * the cancellable flag. Tests then click views by id, idling the looper after each click, and read
 * the result code and the Bundle stored under DataPrivacyConsentResult. screenText flattens the
 * text of the whole view tree so one string can be searched for the name and links.
 */
package cz.ixvofen.lib.dataprivacy;

import static cz.ixvofen.lib.dataprivacy.view.DataPrivacyConsentActivity.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import cz.ixvofen.lib.advertising.AdvertisingInitializer;
import cz.ixvofen.lib.billing.GooglePlayBillingInitializer;
import cz.ixvofen.lib.dataprivacy.view.DataPrivacyConsentActivity;
import dataprivacy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The data-privacy consent screen, started with its extras, and the App Startup initializers behind it. */
@RunWith(RobolectricTestRunner.class)
public class DataPrivacyConsentActivityTest {
    /**
     * Used both as the launch extra and as the URL expected in the link's VIEW intent.
     */
    private static final String PRIVACY = "https://example.org/privacy";

    @Before
    public void startApp() {
        // What the system does at application start: create the manifest's App Startup provider.
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    @Test
    public void startupInitializersRunFromTheManifest() {
        AppInitializer startup = AppInitializer.getInstance(RuntimeEnvironment.getApplication());
        // All three being eagerly initialized shows that creating the provider alone ran them.
        assertTrue(startup.isEagerlyInitialized(AdvertisingInitializer.class));
        assertTrue(startup.isEagerlyInitialized(DataPrivacyInitializer.class));
        assertTrue(startup.isEagerlyInitialized(GooglePlayBillingInitializer.class));
    }

    @Test
    public void mainPageShowsAppAndLinksAndAcceptAllReturnsEverySwitchOn() {
        Activity activity = start(false);
        String screen = screenText(activity.getWindow().getDecorView());
        assertTrue(screen, screen.contains("Baby Feed") && screen.contains(PRIVACY)
                && screen.contains("https://example.org/eula"));

        // Only the privacy link is clicked, so the result later reports ClickPrivacy true and
        // ClickEula false.
        click(activity, R.id.text_privacy_policy);
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(PRIVACY, link.getDataString());

        click(activity, R.id.button_accept_all);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getBundleExtra(DataPrivacyConsentResult);
        assertTrue(result.getBoolean(DataPrivacyConsentParamAnalytics));
        assertTrue(result.getBoolean(DataPrivacyConsentParamCrashReports));
        assertTrue(result.getBoolean(DataPrivacyConsentParamPersonalisedAds));
        // EndUp names the button that closed the screen: accept_all here, accept_settings in the
        // settings test.
        assertEquals("accept_all", result.getString(DataPrivacyConsentParamEndUp));
        assertTrue(result.getBoolean(DataPrivacyConsentParamClickPrivacy));
        assertFalse(result.getBoolean(DataPrivacyConsentParamClickEula));
    }

    @Test
    public void settingsChoiceSurvivesBackAndAcceptSettingsReturnsIt() {
        Activity activity = start(false);
        click(activity, R.id.button_settings);
        // On opening the settings page, the analytics switch is visible and on; the click below
        // turns it off.
        CompoundButton analytics = activity.findViewById(R.id.switch_analytics);
        assertTrue(analytics.isShown() && analytics.isChecked());
        click(activity, R.id.switch_analytics);

        click(activity, R.id.button_back);
        assertTrue(activity.findViewById(R.id.button_settings).isShown());
        // A null from findViewById shows that the settings views are removed on going back, not
        // merely hidden.
        assertEquals(null, activity.findViewById(R.id.switch_analytics));
        // Not cancellable: Back on the main page does nothing.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());

        click(activity, R.id.button_settings);
        // The switch comes back unchecked, so the choice is kept while the views are rebuilt.
        assertFalse(((CompoundButton) activity.findViewById(R.id.switch_analytics)).isChecked());
        click(activity, R.id.button_accept_settings);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle result = shadowOf(activity).getResultIntent().getBundleExtra(DataPrivacyConsentResult);
        assertFalse(result.getBoolean(DataPrivacyConsentParamAnalytics));
        // Switches the user did not touch keep their on state in the accept_settings result.
        assertTrue(result.getBoolean(DataPrivacyConsentParamCrashReports));
        assertTrue(result.getBoolean(DataPrivacyConsentParamPersonalisedAds));
        assertEquals("accept_settings", result.getString(DataPrivacyConsentParamEndUp));
    }

    @Test
    public void backOnTheMainPageCancelsWhenCancellable() {
        // Cancellable, so Back on the main page ends the screen with RESULT_CANCELED instead of
        // being ignored.
        Activity activity = start(true);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Every visibility flag is true, so every switch the tests look up exists.
     */
    private static Activity start(boolean cancellable) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DataPrivacyConsentActivity.class)
                .putExtra(ParamAppName, "Baby Feed")
                .putExtra(ParamPrivacyPolicyLink, PRIVACY)
                .putExtra(ParamLicenseAgreementLink, "https://example.org/eula")
                .putExtra(ParamAnalyticsVisibility, true)
                .putExtra(ParamOptionCrashReportsVisibility, true)
                .putExtra(ParamPersonalisedAdsVisibility, true)
                .putExtra(ParamAdsEUConsentVisibility, true)
                .putExtra(DataPrivacyConsentParamCancellable, cancellable);
        Activity activity = Robolectric.buildActivity(DataPrivacyConsentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Idling after the click lets posted work, such as page changes or finish, happen before the
     * caller asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first walk. A TextView (buttons included) contributes its text and a newline; a
     * ViewGroup contributes its children's text in order; any other view adds nothing.
     */
    private static String screenText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
