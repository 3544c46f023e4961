/*
 * App Startup initializer for the data privacy module; listing AdvertisingInitializer as a
 * dependency makes advertising initialize before DataPrivacy.initialize runs.
 */
package cz.ixvofen.lib.dataprivacy

import android.content.Context
import androidx.startup.Initializer
import cz.ixvofen.lib.advertising.AdvertisingInitializer
import dataprivacy.DataPrivacy

class DataPrivacyInitializer : Initializer<Unit> {
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(AdvertisingInitializer::class.java)
    }

    override fun create(context: Context) {
        DataPrivacy.initialize(context)
    }
}
