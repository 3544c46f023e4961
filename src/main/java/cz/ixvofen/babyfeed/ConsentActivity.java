/*
 * A full-screen ad-consent screen that is opened for a result with request code 10. Each of its
 * three option handlers finishes it, while the back key only shows a snackbar asking for a choice.
 * The two ad options show the progress overlay, log the choice to analytics, clear the
 * consent-required flag in ReminderScheduler, store the personalised-ads setting in
 * AppDependencies and set the matching status on the consent SDK's ConsentInformation. The ad-free
 * option finishes without writing anything.
 */
package cz.ixvofen.babyfeed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import analytics.ConsentChoice;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.material.snackbar.Snackbar;

import cz.ixvofen.babyfeed.utils.AnalyticsTracker;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.DisplayUtils;

import data.AppDependencies;

public class ConsentActivity extends AppCompatActivity {

    private AppDependencies settings;
    private FrameLayout progressBar;
    private TextView consentTextView;
    private AnalyticsTracker analytics;

    /**
     * Request code 10 is the value FirstTimeActivity.onActivityResult matches to continue to the
     * main screen. The default transition is suppressed by the flag and replaced with a fade.
     */
    public static void launch(Activity androidActivity) {
        Intent intent = new Intent(androidActivity, ConsentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        androidActivity.startActivityForResult(intent, 10);
        androidActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Finishes without logging a choice or clearing the consent-required flag, unlike the two ad
     * options.
     */
    public void onAdFreeOption(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        View rootView = findViewById(R.id.content);
        Snackbar.make(rootView, getString(R.string.select_consent_option), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.activity_consent);

        if (settings == null) {
            settings = new AppDependencies(this);
        }

        // The overlay is made visible by both ad option handlers while the choice is being stored.
        progressBar = (FrameLayout) findViewById(R.id.progressBar);
        consentTextView = (TextView) findViewById(R.id.consentText);
        // The consent string holds HTML markup, so it is converted through fromHtml rather than
        // set as plain text.
        consentTextView.setText(DisplayUtils.fromHtml(getString(R.string.consentText)));
        analytics = new AnalyticsTracker(this);
    }

    /**
     * Writes the choice to AnalyticsTracker, ReminderScheduler, AppDependencies and ConsentInformation, then
     * finishes. All four must stay in step with onPersonalizedAdsOption.
     */
    public void onNonPersonalizedAdsOption(View view) {
        progressBar.setVisibility(View.VISIBLE);
        analytics.logConsentChoice(ConsentChoice.NONPERSONALISED);
        ReminderScheduler.setConsentRequired(this, Boolean.FALSE);
        settings.setPersonalizedAds(this, Boolean.FALSE);
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        finish();
    }

    /**
     * Performs the same four writes as onNonPersonalizedAdsOption, with TRUE and PERSONALIZED in
     * place of FALSE and NON_PERSONALIZED.
     */
    public void onPersonalizedAdsOption(View view) {
        progressBar.setVisibility(View.VISIBLE);
        analytics.logConsentChoice(ConsentChoice.PERSONALISED);
        ReminderScheduler.setConsentRequired(this, Boolean.FALSE);
        settings.setPersonalizedAds(this, Boolean.TRUE);
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
        finish();
    }

}
