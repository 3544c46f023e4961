/*
 * Jetpack App Startup initializer that sets up the advertising module with the context, depending
 * on no other initializer.
 */
package cz.ixvofen.lib.advertising

import advertising.Advertising
import android.content.Context
import androidx.startup.Initializer

class AdvertisingInitializer : Initializer<Unit> {

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    override fun create(context: Context) {
        Advertising.initialize(context)
    }
}
