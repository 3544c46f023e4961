package billing

import android.content.Context

/**
 * Stand-in for Google Play Billing (not served by the registry): no billing service is reached, so
 * nothing is ever bought; the app stays unpaid.
 */
object GooglePlayBilling {

    @JvmStatic
    fun initialize(context: Context) {
        // No billing connection to open behind this stand-in.
    }
}
