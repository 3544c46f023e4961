/*
 * Jetpack App Startup initializer that initializes the Google Play billing module with the context
 * and declares no dependencies.
 */
package cz.ixvofen.lib.billing

import android.content.Context
import androidx.startup.Initializer
import billing.GooglePlayBilling

class GooglePlayBillingInitializer : Initializer<Unit> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    override fun create(context: Context) {
        GooglePlayBilling.initialize(context)
    }
}
