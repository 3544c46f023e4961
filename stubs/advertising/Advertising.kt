package advertising

import adconsent.ConsentManager
import android.content.Context

/**
 * Stand-in for the app's advertising library (its ads SDK is not served by any registry): no ad is
 * loaded here. It hands out the ad-consent manager, which works before initialize too, because
 * StartActivity takes it while it is being constructed.
 */
object Advertising {
    private val consentManager = ConsentManager()

    @JvmStatic
    fun initialize(context: Context) {
        // No ads SDK to start behind this stand-in.
    }

    @JvmStatic
    fun getConsentManager(): ConsentManager = consentManager
}
