/*
 * Keeps the consent form's inputs, the user's choices and the outcome in one ViewModel, so the
 * activity and both pages share the same state across configuration changes. The caller first
 * fills the app name, the links and which rows are visible. The pages then write the switch
 * values, the links that were opened and how the form ended. Completion and cancellation go out
 * through formState, and navigation requests go through events, each wrapped so that it is handled
 * once. The state-changing methods assign LiveData values, so they belong on the main thread.
 */
package viewmodel

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import dataprivacy.R

/**
 * State of the data-privacy consent form: what the caller asked to show, the user's three choices,
 * how the form ended and which links were opened. The activity and its two pages share it.
 */
class DataPrivacyConsentViewModel : ViewModel() {

    /**
     * Requests for the hosting activity: Navigate carries a navigation destination id and optional
     * arguments, and showPreferences sends one with no arguments.
     */
    sealed class EventToActivity {
        class Navigate(val destinationId: Int, val arguments: Bundle?) : EventToActivity()
    }

    sealed class FragmentEvent {
        object ShowConsentForm : FragmentEvent()
    }

    /** An event reaches one observer call only, so an activity recreated later does not replay it. */
    private class Once<T>(private var content: T?) {
        /**
         * Returns the content on the first call and null after that, so the observers below skip
         * any later delivery. With two observers on one stream, only the first gets the event.
         */
        fun take(): T? = content.also { content = null }
    }

    /**
     * Texts from the caller; each is an empty string until its setter runs.
     */
    private var appName = ""
    private var privacyPolicyLink = ""
    private var licenseAgreementLink = ""
    /**
     * Every optional row starts hidden and the form starts as not cancellable; the caller turns
     * each one on.
     */
    private var crashReportsVisible = false
    private var analyticsVisible = false
    private var personalisedAdsVisible = false
    private var adsEuConsentVisible = false
    private var cancellable = false

    // The switches of the settings page start on; Accept all turns them all on.
    private var analyticsAllowed = true
    private var crashReportsAllowed = true
    private var personalisedAdsAllowed = true

    /**
     * Null until a page records how the form ended.
     */
    private var endUp: String? = null
    /**
     * Each flag turns true when a page reports that its link was opened; nothing in this class
     * clears them.
     */
    private var eulaClicked = false
    private var privacyClicked = false
    private var euConsentClicked = false

    /**
     * Starts at EDITING. It is not wrapped in Once, so an observer attached after the form ends
     * still gets COMPLETED or CANCELLED right away.
     */
    private val formState = MutableLiveData(FormState.EDITING)
    private val events = MutableLiveData<Once<EventToActivity>>()
    private val fragmentEvents = MutableLiveData<Once<FragmentEvent>>()

    fun setAppName(name: String) { appName = name }
    fun getAppName(): String = appName
    fun setPrivacyPolicyLink(link: String) { privacyPolicyLink = link }
    fun getPrivacyPolicyLink(): String = privacyPolicyLink
    fun setLicenseAgreementLink(link: String) { licenseAgreementLink = link }
    fun getLicenseAgreementLink(): String = licenseAgreementLink

    fun setCrashReportsVisible(visible: Boolean) { crashReportsVisible = visible }
    fun isCrashReportsVisible(): Boolean = crashReportsVisible
    fun setAnalyticsVisible(visible: Boolean) { analyticsVisible = visible }
    fun isAnalyticsVisible(): Boolean = analyticsVisible
    fun setPersonalisedAdsVisible(visible: Boolean) { personalisedAdsVisible = visible }
    fun isPersonalisedAdsVisible(): Boolean = personalisedAdsVisible
    fun setAdsEuConsentVisible(visible: Boolean) { adsEuConsentVisible = visible }
    fun isAdsEuConsentVisible(): Boolean = adsEuConsentVisible
    fun setCancellable(value: Boolean) { cancellable = value }
    fun isCancellable(): Boolean = cancellable

    fun setAnalyticsAllowed(allowed: Boolean) { analyticsAllowed = allowed }
    fun isAnalyticsAllowed(): Boolean = analyticsAllowed
    fun setCrashReportsAllowed(allowed: Boolean) { crashReportsAllowed = allowed }
    fun isCrashReportsAllowed(): Boolean = crashReportsAllowed
    fun setPersonalisedAdsAllowed(allowed: Boolean) { personalisedAdsAllowed = allowed }
    fun isPersonalisedAdsAllowed(): Boolean = personalisedAdsAllowed

    fun setEndUp(value: String) { endUp = value }
    fun getEndUp(): String? = endUp
    fun setEulaClicked(clicked: Boolean) { eulaClicked = clicked }
    fun isEulaClicked(): Boolean = eulaClicked
    fun setPrivacyClicked(clicked: Boolean) { privacyClicked = clicked }
    fun isPrivacyClicked(): Boolean = privacyClicked
    fun setEuConsentClicked(clicked: Boolean) { euConsentClicked = clicked }
    fun isEuConsentClicked(): Boolean = euConsentClicked

    /**
     * The switches are turned on before the state changes, because setting the value notifies
     * active observers at once, and an observer acting on COMPLETED reads the choices at that
     * moment.
     */
    fun acceptAll() {
        analyticsAllowed = true
        crashReportsAllowed = true
        personalisedAdsAllowed = true
        formState.value = FormState.COMPLETED
    }

    /**
     * Keeps whatever the settings page's switches hold.
     */
    fun acceptSettings() {
        formState.value = FormState.COMPLETED
    }

    fun showPreferences() {
        events.value = Once(EventToActivity.Navigate(R.id.dataPrivacyConsentPreferencesFragment, null))
    }

    /**
     * Leaves the switch values as they were; only the state shows that the form was abandoned.
     */
    fun cancel() {
        formState.value = FormState.CANCELLED
    }

    fun observeFormState(owner: LifecycleOwner, onChanged: (FormState) -> Unit) {
        formState.observe(owner, Observer { onChanged(it) })
    }

    fun observeEvents(owner: LifecycleOwner, onEvent: (EventToActivity) -> Unit) {
        events.observe(owner, Observer { once -> once.take()?.let(onEvent) })
    }

    fun collectFragmentEvents(owner: LifecycleOwner, onEvent: (FragmentEvent) -> Unit) {
        fragmentEvents.observe(owner, Observer { once -> once.take()?.let(onEvent) })
    }
}
