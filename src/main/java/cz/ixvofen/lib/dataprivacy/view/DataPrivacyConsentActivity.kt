/*
 * Hosts the consent flow. It reads the app name, links, which options to show and whether the flow
 * is cancellable from intent extras, then pushes them into a view model obtained from DataPrivacy.
 * The fragments shown in the navigation host share that view model. The activity reacts to two
 * streams from it. A COMPLETED form state packs the user's choices and click flags into a result
 * bundle and finishes with RESULT_OK, and a Navigate event moves the navigation host to a
 * destination. The view model is released in onDestroy.
 */
package cz.ixvofen.lib.dataprivacy.view

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.NavHostFragment
import bindings.ActivityDataPrivacyConsentBinding
import dataprivacy.DataPrivacy
import dataprivacy.R
import viewmodel.DataPrivacyConsentViewModel
import viewmodel.FormState

class DataPrivacyConsentActivity : AppCompatActivity() {

    private lateinit var viewModel: DataPrivacyConsentViewModel
    private lateinit var binding: ActivityDataPrivacyConsentBinding

    /**
     * These defaults stand when the matching extras are missing, so options stay hidden and the
     * flow is not cancellable unless the caller opts in.
     */
    private var appName = ""
    private var privacyPolicyLink = ""
    private var licenseAgreementLink = ""
    private var crashReportsVisible = false
    private var analyticsVisible = false
    private var personalisedAdsVisible = false
    private var adsEuConsentVisible = false
    private var cancellable: Boolean = false

    /**
     * Param* keys are input extras. DataPrivacyConsentParamCancellable is also read from the
     * input. The other DataPrivacyConsentParam* keys name entries in the result bundle, which the
     * result intent carries under DataPrivacyConsentResult.
     */
    companion object {
        const val ParamAppName = "ParamAppName"
        const val ParamOptionCrashReportsVisibility = "ParamOptionCrashReportsVisibility"
        const val ParamAnalyticsVisibility = "ParamAnalyticsVisibility"
        const val ParamPersonalisedAdsVisibility = "ParamPersonalisedAdsVisibility"
        const val ParamAdsEUConsentVisibility = "ParamAdsEUConsentVisibility"
        const val ParamPrivacyPolicyLink = "ParamPrivacyPolicyLink"
        const val ParamLicenseAgreementLink = "ParamLicenseAgreementLink"
        const val DataPrivacyConsentParamAnalytics = "DataPrivacyConsentParamAnalytics"
        const val DataPrivacyConsentParamCrashReports = "DataPrivacyConsentParamCrashReports"
        const val DataPrivacyConsentParamPersonalisedAds = "DataPrivacyConsentParamPersonalisedAds"
        const val DataPrivacyConsentParamClickEula = "DataPrivacyConsentParamClickEula"
        const val DataPrivacyConsentParamClickPrivacy = "DataPrivacyConsentParamClickPrivacy"
        const val DataPrivacyConsentParamClickEUConsent = "DataPrivacyConsentParamClickEUConsent"
        const val DataPrivacyConsentParamEndUp = "DataPrivacyConsentParamEndUp"
        const val DataPrivacyConsentParamCancellable = "DataPrivacyConsentParamCancellable"
        const val DataPrivacyConsentResult = "DataPrivacyConsentResult"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is obtained before the observers are registered and is given back in
        // onDestroy.
        viewModel = DataPrivacy.obtainViewModel(this@DataPrivacyConsentActivity)

        binding = DataBindingUtil.setContentView<ActivityDataPrivacyConsentBinding>(
            this,
            R.layout.activity_data_privacy_consent
        )
        // Form state ends the screen and events drive navigation, with this activity passed as
        // owner for both.
        viewModel.observeFormState(this, ::onFormStateChanged)
        viewModel.observeEvents(this, ::onEventReceived)
        // Strings overwrite their defaults only when present, and booleans fall back to false.
        intent?.let {
            it.getStringExtra(ParamAppName)?.let { appName = it }
            it.getStringExtra(ParamPrivacyPolicyLink)?.let { privacyPolicyLink = it }
            it.getStringExtra(ParamLicenseAgreementLink)?.let { licenseAgreementLink = it }
            crashReportsVisible = it.getBooleanExtra(ParamOptionCrashReportsVisibility, false)
            analyticsVisible = it.getBooleanExtra(ParamAnalyticsVisibility, false)
            personalisedAdsVisible = it.getBooleanExtra(ParamPersonalisedAdsVisibility, false)
            adsEuConsentVisible = it.getBooleanExtra(ParamAdsEUConsentVisibility, false)
            cancellable = it.getBooleanExtra(DataPrivacyConsentParamCancellable, false)
        }
        // Every value is pushed, defaults included, so the view model reflects only this launch's
        // configuration.
        viewModel.setAppName(appName)
        viewModel.setPrivacyPolicyLink(privacyPolicyLink)
        viewModel.setLicenseAgreementLink(licenseAgreementLink)
        viewModel.setCrashReportsVisible(crashReportsVisible)
        viewModel.setAnalyticsVisible(analyticsVisible)
        viewModel.setPersonalisedAdsVisible(personalisedAdsVisible)
        viewModel.setAdsEuConsentVisible(adsEuConsentVisible)
        viewModel.setCancellable(cancellable)
    }

    override fun onDestroy() {
        super.onDestroy()
        DataPrivacy.releaseViewModel(this@DataPrivacyConsentActivity)
    }

    /**
     * Reads the view model's current choices, end-up type and click flags at completion time. If
     * the activity finishes without this call, the caller gets the platform default
     * RESULT_CANCELED and no data.
     */
    private fun putConsentResult() {
        val bundle = Bundle()
        bundle.putBoolean(DataPrivacyConsentParamAnalytics, viewModel.isAnalyticsAllowed())
        bundle.putBoolean(DataPrivacyConsentParamCrashReports, viewModel.isCrashReportsAllowed())
        bundle.putBoolean(DataPrivacyConsentParamPersonalisedAds, viewModel.isPersonalisedAdsAllowed())
        bundle.putString(DataPrivacyConsentParamEndUp, viewModel.getEndUp())
        bundle.putBoolean(DataPrivacyConsentParamClickEula, viewModel.isEulaClicked())
        bundle.putBoolean(DataPrivacyConsentParamClickPrivacy, viewModel.isPrivacyClicked())
        bundle.putBoolean(DataPrivacyConsentParamClickEUConsent, viewModel.isEuConsentClicked())
        val returnIntent = Intent()
        returnIntent.putExtra(DataPrivacyConsentResult, bundle)
        setResult(RESULT_OK, returnIntent)
    }

    private fun onFormStateChanged(state: FormState) {
        // Other states are ignored here.
        if (state == FormState.COMPLETED) {
            putConsentResult()
            finish()
        }
    }

    private fun onEventReceived(event: DataPrivacyConsentViewModel.EventToActivity) {
        when (event) {
            is DataPrivacyConsentViewModel.EventToActivity.Navigate -> {
                navigateTo(event.destinationId, event.arguments)
            }
            else -> {}
        }
    }

    private fun navigateTo(destinationId: Int, bundle: Bundle?) {
        // The cast throws unless the layout holds a NavHostFragment with this id.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        navHostFragment.navController.navigate(destinationId, bundle)
    }
}
