/*
 * Main consent screen. Accept all records its end-up type and accepts everything, and Settings
 * asks the shared view model to show the preferences. The policy and license links set their click
 * flags before opening in an external viewer. Back cancels the flow only when the view model says
 * it is cancellable, and otherwise does nothing.
 */
package cz.ixvofen.lib.dataprivacy.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import base.BaseConsentFragment
import bindings.FragmentDataPrivacyConsentMainBinding
import dataprivacy.R
import viewmodel.EndUpType

class DataPrivacyConsentMainFragment : BaseConsentFragment(),
    View.OnClickListener {

    private val dataBinding get() =
        getViewDataBinding() as FragmentDataPrivacyConsentMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBackPressHandled(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return dataBinding.root
    }

    override fun onClick(v: View?) {
        val id = v?.id
        when (id) {
            // The end-up type is set before acceptAll, so it is already recorded if accepting
            // completes the form.
            R.id.button_accept_all -> {
                getConsentViewModel().setEndUp(EndUpType.EndUpWithAcceptAll.value)
                getConsentViewModel().acceptAll()
            }
            R.id.button_settings -> {
                getConsentViewModel().showPreferences()
            }
            R.id.text_privacy_policy -> {
                // The flag is set before launch, so it is kept even if the viewer does not open.
                getConsentViewModel().setPrivacyClicked(true)
                val privacyPolicyIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getConsentViewModel().getPrivacyPolicyLink()))
                v!!.context.startActivity(privacyPolicyIntent)
            }
            R.id.text_license_agreement -> {
                getConsentViewModel().setEulaClicked(true)
                val licenseAgreementIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getConsentViewModel().getLicenseAgreementLink()))
                v!!.context.startActivity(licenseAgreementIntent)
            }
            else -> {}
        }
    }

    override fun onStart() {
        super.onStart()
        // Bound on every start, which attaches the view model and this fragment as the click
        // listener for the layout's views.
        dataBinding.setViewModel(getConsentViewModel())
        dataBinding.setClickListener(this)
    }

    override fun getLayoutId(): Int = R.layout.fragment_data_privacy_consent_main

    override fun onBackPressed() {
        // If the flow is not cancellable, Back is swallowed and the screen stays.
        if (getConsentViewModel().isCancellable()) {
            getConsentViewModel().cancel()
        }
    }
}
