/*
 * Consent settings screen. Each click maps to a Boolean that says whether the ad consent form
 * should open. Only the EU consent text or button yield true, after recording their click flag.
 * Accept all and accept settings record different end-up types, and back goes through the
 * activity's back handling. While the view exists, the fragment also collects the view model's
 * fragment events and opens the same consent form on ShowConsentForm.
 */
package cz.ixvofen.lib.dataprivacy.view

import adconsent.ConsentManager
import advertising.Advertising
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseConsentFragment
import bindings.FragmentDataPrivacyConsentPreferencesBinding
import dataprivacy.R
import viewmodel.DataPrivacyConsentViewModel
import viewmodel.EndUpType

class DataPrivacyConsentPreferencesFragment: BaseConsentFragment(), View.OnClickListener {

    private val consentManager: ConsentManager = Advertising.getConsentManager()

    private val dataBinding get() =
        getViewDataBinding() as FragmentDataPrivacyConsentPreferencesBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return dataBinding.root
    }

    override fun onClick(v: View?) {
        val id = v?.id
        // True only for the EU consent ids; every other branch yields false.
        var consentInitiated = when (id) {
            R.id.button_accept_all -> {
                getConsentViewModel().setEndUp(EndUpType.EndUpWithAcceptAllOnSettingsScreen.value)
                getConsentViewModel().acceptAll()
                false
            }
            R.id.button_accept_settings -> {
                getConsentViewModel().setEndUp(EndUpType.EndUpWithAcceptSettings.value)
                getConsentViewModel().acceptSettings()
                false
            }
            R.id.button_back -> {
                // Goes through the activity's back dispatch, so the same back handling applies as
                // for the system Back key.
                requireActivity().onBackPressed()
                false
            }
            R.id.text_privacy_policy -> {
                getConsentViewModel().setPrivacyClicked(true)
                val privacyPolicyIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getConsentViewModel().getPrivacyPolicyLink()))
                v!!.context.startActivity(privacyPolicyIntent)
                false
            }
            R.id.text_eu_consent,
            R.id.button_eu_consent -> {
                getConsentViewModel().setEuConsentClicked(true)
                true
            }
            else -> false
        }
        // The cast needs the fragment to be attached, because a detached fragment has no activity.
        if (consentInitiated) consentManager.showConsentForm(activity as Activity)
    }

    override fun onStart() {
        super.onStart()
        dataBinding.setViewModel(getConsentViewModel())
        dataBinding.setClickListener(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Events are collected with the view lifecycle owner rather than the fragment itself.
        getConsentViewModel().collectFragmentEvents(viewLifecycleOwner) { event ->
            when (event) {
                is DataPrivacyConsentViewModel.FragmentEvent.ShowConsentForm -> {
                    consentManager.showConsentForm(activity as Activity)
                }
                else -> {}
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_data_privacy_consent_preferences
}
