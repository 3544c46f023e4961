package adconsent

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * Stand-in for the ad-consent service (a consent form SDK that no registry serves): no network and no
 * form. Each request answers through its callback on the main thread, as the service does once its
 * form is done: here at once, with no error.
 */
class ConsentManager {

    /** Asks for the consent information and shows the consent form where one is required. */
    fun gatherConsent(activity: Activity, onConsentGathered: (error: String?) -> Unit = {}) {
        Handler(Looper.getMainLooper()).post { onConsentGathered(null) }
    }

    /** Shows the form where the user changes an earlier ad-consent choice. */
    fun showConsentForm(activity: Activity, onFormDismissed: (error: String?) -> Unit = {}) {
        Handler(Looper.getMainLooper()).post { onFormDismissed(null) }
    }
}
