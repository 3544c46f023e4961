/*
 * Decides at creation whether to onboard. On first run, or when the stored onboarding version
 * differs from ONBOARDING_VERSION, it shows the EULA screen; otherwise it opens MainActivity2 and
 * finishes. The Continue button stays hidden until the consent info request answers, whether it
 * succeeds or fails. Continue stores the onboarding version and schedules the main service. In the
 * EEA or an unknown location it then opens ConsentActivity, whose result with code 10 leads to the
 * main screen; elsewhere it logs the default consent choice and opens the main screen directly.
 * First run also stores unit defaults and a first-use check time.
 */
package cz.ixvofen.babyfeed;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import analytics.ConsentChoice;
import analytics.FunnelEvent;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import cz.ixvofen.babyfeed.utils.AnalyticsTracker;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.MyUtils;

import data.AppDependencies;

import java.util.Calendar;
import java.util.Locale;

public class FirstTimeActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before requestConsentInfo runs, because both consent callbacks call
     * show on it.
     */
    FloatingActionButton nextButton;

    /**
     * Created only on the onboarding path of onCreate; every method that reads it runs after that
     * path.
     */
    private AppDependencies settings;
    private AnalyticsTracker analytics;


    /**
     * Request consent information from Google
     */
    private void requestConsentInfo() {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        // Both callbacks only reveal the button, so Continue becomes available whatever the
        // outcome of the update.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                nextButton.show();
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                nextButton.show();
            }
        });
    }

    /**
     * Switch to MainActivity
     */
    private void openMainActivity() {
        Intent mainActivityIntent = new Intent(this, cz.ixvofen.babyfeed.MainActivity2.class);
        // Finishing here removes this activity from the back stack, so pressing back in the main
        // screen does not return to onboarding.
        FirstTimeActivity.this.startActivity(mainActivityIntent);
        FirstTimeActivity.this.finish();
    }

    /**
     * Version check for update changes.
     */
    private boolean isNewVersion() {
        // Any stored value other than the current constant, lower or higher, counts as a new
        // version.
        if (ReminderScheduler.ONBOARDING_VERSION == ReminderScheduler.getOnboardingVersion(this)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Open consent screen
     */
    private void openConsentScreen() {
        ConsentActivity.launch(this);
    }

    private void applyActionBarTheme() {
        DisplayUtils.applyTheme(settings, this);
        // This is the framework ActionBar, which can be null under an AppCompat theme, hence the
        // null check.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
            if (settings.isNightMode()) {
                // The resolved attribute's data field is used directly as the ARGB colour for the
                // drawable.
                TypedValue background = MyUtils.resolveAttribute(this, R.attr.action_bar_background);
                actionBar.setBackgroundDrawable(new ColorDrawable(background.data));

                TypedValue stackedBackground = MyUtils.resolveAttribute(this, R.attr.action_bar_stacked_background);
                actionBar.setStackedBackgroundDrawable(new ColorDrawable(stackedBackground.data));
            }
        }
    }

    private void showCopyright() {
        TextView textView = (TextView) findViewById(R.id.copyright);
        String copyright = "\u00A9 2014";
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        final int year = calendar.get(Calendar.YEAR);
        // While the current year equals the start year, only the single year is shown; any later
        // year appends a hyphen and the current year.
        if (year > 2014) {
            copyright += "-" + year;
        }
        copyright += "  acme-apps.example\n" + getString(R.string.all_rights_reserved);

        textView.setText(copyright);
    }

    private void applyStatusBarTheme() {
        // Called before applyActionBarTheme and setContentView, because a theme set after the
        // views are inflated would not apply to them.
        setTheme(R.style.AppBaseThemeDark);
        Window window = getWindow();
        // setStatusBarColor only takes effect when the window draws system bar backgrounds and the
        // status bar is not translucent, so both flags are set first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.color_status_bar_grey_dark));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only ConsentActivity's request code 10 is handled, and the result code is ignored, so
        // every option that finishes that screen leads on to the main screen.
        switch (requestCode) {
            case 10:
                openMainActivity();
                break;
        }
    }

    public void onClickContinue(View view) {
        analytics.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_CONTINUE);
        // Storing the current version makes isNewVersion return false on later launches, so
        // onboarding is skipped from then on.
        ReminderScheduler.setOnboardingVersion(this, ReminderScheduler.ONBOARDING_VERSION);
        MainServiceStartReceiver.scheduleMainService(this);

        // Check for GDPR compliance
        if (ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            // Open consent screen
            openConsentScreen();
        } else {
            // Set choice to default
            analytics.logConsentChoice(ConsentChoice.DEFAULT);
            // Open Main Activity
            openMainActivity();
        }
    }

    public void onClickEULA(View view) {
        // The EULA-viewed flag is recorded before the EULA is shown.
        analytics.setEulaViewed(true);
        analytics.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_EULA);
        DisplayUtils.showEula(this, settings);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(this);

        // Onboarding shows on the very first run and whenever the stored onboarding version
        // differs from ONBOARDING_VERSION. Otherwise the user goes straight to the main screen.
        if (ReminderScheduler.isFirstRun(this) || isNewVersion()) {
            analytics.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_APPENTRY);
            // Both completion flags are reset each time onboarding is shown, including after a
            // version change.
            analytics.setOnboardingCompleted(false);
            analytics.setConsentCompleted(false);
            if (settings == null) {
                settings = new AppDependencies(this);
            }
            // The order matters: the status bar theme, then the action bar theme, then the window
            // flags, and setContentView last.
            applyStatusBarTheme();
            applyActionBarTheme();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            setContentView(R.layout.activity_first_time);

            TextView textView = (TextView) findViewById(R.id.eulaAgreement);
            textView.setText(DisplayUtils.fromHtml(getString(R.string.eula_agreement)));

            nextButton = (FloatingActionButton) findViewById(R.id.nextButton);
            if (nextButton != null) {
                nextButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.green_button_color)));
                // Hidden until one of the consent callbacks in requestConsentInfo shows it.
                nextButton.hide();
            }

            showCopyright();

            // set actionBar
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // request consent info; its answer shows the Continue button
            requestConsentInfo();
            // Checked again so that unit defaults are written only on the very first run and not
            // on a version change, which keeps the user's chosen settings.
            if (ReminderScheduler.isFirstRun(this)) {
                settings.setTemperatureUnit("C");
                settings.setStartScreen(0);
                settings.setDefaultFeedType(0);

                // The country code, so the match holds whatever the display language.
                if (Locale.getDefault().getCountry().compareTo("US") == 0) {
                    settings.setImperialVolume(true);
                    settings.setImperialWeight(true);
                    settings.setImperialLength(true);
                    // For US locales Celsius is replaced by Fahrenheit, and all three measurement
                    // kinds switch to imperial.
                    settings.setTemperatureUnit("F");
                }

                long firstUseCheckTime = System.currentTimeMillis();
                // Adding DateUtils.WEEK_IN_MILLIS (604,800,000 ms) puts the check time seven days
                // after this first launch.
                firstUseCheckTime += DateUtils.WEEK_IN_MILLIS;
                ReminderScheduler.setFirstUseCheckTime(this, firstUseCheckTime);
            }
        } else {
            openMainActivity();
        }
    }

}
