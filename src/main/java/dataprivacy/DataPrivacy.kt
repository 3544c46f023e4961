package dataprivacy

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import viewmodel.DataPrivacyConsentViewModel

/**
 * Entry of the data-privacy consent library. App Startup initializes it (DataPrivacyInitializer); the
 * consent activity and its pages share one view model, kept by the activity.
 */
object DataPrivacy {
    private var appContext: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun obtainViewModel(activity: FragmentActivity): DataPrivacyConsentViewModel {
        checkNotNull(appContext) { "DataPrivacy is not initialized: App Startup runs DataPrivacyInitializer" }
        return ViewModelProvider(activity).get(DataPrivacyConsentViewModel::class.java)
    }

    /** Drops the view model once the activity is gone for good (not when it is only recreated). */
    @JvmStatic
    fun releaseViewModel(activity: FragmentActivity) {
        if (!activity.isChangingConfigurations) {
            activity.viewModelStore.clear()
        }
    }
}
