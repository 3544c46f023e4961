package cz.ixvofen.babyfeed.view.ui

import adconsent.ConsentManager
import advertising.Advertising
import analytics.FunnelEvent
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import binding.ActivityStartBinding
import cz.ixvofen.babyfeed.FirstTimeActivity
import cz.ixvofen.babyfeed.MainActivity2
import cz.ixvofen.babyfeed.MainServiceStartReceiver
import cz.ixvofen.babyfeed.R
import cz.ixvofen.babyfeed.utils.AnalyticsTracker
import cz.ixvofen.babyfeed.utils.ReminderScheduler
import data.AppDependencies
import helpers.NightModeChecker
import java.util.Calendar
import java.util.Locale

class StartActivity : AppCompatActivity() {

    /**
     * Inflated only on the onboarding path, so showCopyright must never run on the other path,
     * where reading it would throw.
     */
    private lateinit var binding: ActivityStartBinding
    private lateinit var preferences: AppDependencies
    private lateinit var analytics: AnalyticsTracker
    private val consentManager: ConsentManager = Advertising.getConsentManager()
    // Holds the delayed route to onboarding, dropped when the screen is destroyed before it runs.
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        consentManager.gatherConsent(this@StartActivity)

        // Cutout modes exist only from API 28; short edges lets the layout extend into a notch on
        // the short sides of the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val params = window.attributes
            params.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        analytics = AnalyticsTracker(this@StartActivity)
        preferences = AppDependencies(this@StartActivity)

        // Everything in this block runs only on the onboarding path, and scheduleStartRoute makes
        // the same check again to choose the route.
        if (ReminderScheduler.shouldShowOnboarding(this@StartActivity)) {
            analytics.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_APPENTRY)
            analytics.setOnboardingCompleted(false)
            analytics.setOnboardingSkipped(false)
            binding = ActivityStartBinding.inflate(layoutInflater)

            setContentView(binding.root)

            // Fullscreen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                with(window) {
                    insetsController?.hide(WindowInsets.Type.statusBars())
                }
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                @Suppress("DEPRECATION")
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
            }

            showCopyright()
            // Defaults are Celsius with volume and weight unit 0, and the US check below may
            // override them.
            preferences.setTemperatureUnit("C")
            preferences.setVolumeUnit(0)
            preferences.setWeightUnit(0)
            // Matches the default locale's country code "US", whatever its display language. In
            // that case imperial units and Fahrenheit replace the defaults.
            if (Locale.getDefault().country.compareTo("US") == 0) {
                preferences.setImperialVolume(true)
                preferences.setImperialWeight(true)
                preferences.setImperialLength(true)
                preferences.setTemperatureUnit("F")
            }
            if (NightModeChecker.isNightMode(this@StartActivity)) preferences.setNightMode(true)

            ReminderScheduler.setFirstUseCheckTime(this, System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS) // Remind in 7 days
            MainServiceStartReceiver.scheduleMainService(this@StartActivity)
        }

        scheduleStartRoute()
    }

    /**
     * The 2000 ms delay keeps the start layout on screen before onboarding, while the main screen
     * opens with no delay.
     */
    private fun scheduleStartRoute() {
        if (ReminderScheduler.shouldShowOnboarding(this@StartActivity)) {
            handler.postDelayed({ openOnboarding(this@StartActivity) }, 2000)
        } else {
            openMainScreen()
        }
    }

    override fun onDestroy() {
        // A null token removes every pending runnable and message on this handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun openMainScreen() {
        val mainScreenIntent = Intent(this@StartActivity, MainActivity2::class.java)
        startActivity(mainScreenIntent)
        // Finishing removes the start screen, so Back from the main screen does not return here.
        finish()
    }

    private fun openOnboarding(activity: Activity) {
        val intent = Intent(this@StartActivity, FirstTimeActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        // Must follow startActivity to take effect, and it gives this transition a fade in and
        // fade out.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    /**
     * With a current year N above 2014 the text starts "© 2014-N", and otherwise it starts "©
     * 2014"; the site name, a newline and the localized rights text follow.
     */
    private fun showCopyright() {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        val currentYear = calendar.get(Calendar.YEAR)
        val sb: StringBuilder = if (currentYear > 2014) {
            StringBuilder("© 2014-").append(currentYear)
        } else {
            StringBuilder("© 2014")
        }
        sb.append("  sample-studio.example\n").append(getString(R.string.all_rights_reserved))
        binding.copyrightText.setText(sb.toString())
    }
}
