/*
 * Fills the consent form's main page from the shared view model and routes its clicks. Each setter
 * stores its value and requests a rebind, and executeBindings then writes the texts and listeners
 * in one pass. The views are found once, by the binding_N tags that the layout carries.
 */
package bindings;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import dataprivacy.R;
import viewmodel.DataPrivacyConsentViewModel;

/**
 * Binding of layout/fragment_data_privacy_consent_main: the message names the app, the two links show
 * their addresses, and every clickable view goes to the click listener.
 */
public class FragmentDataPrivacyConsentMainBinding extends ViewDataBinding {
    private final TextView message;
    private final TextView textPrivacyPolicy;
    private final TextView textLicenseAgreement;
    private final View buttonSettings;
    private final View buttonAcceptAll;

    @Nullable
    private DataPrivacyConsentViewModel viewModel;
    @Nullable
    private View.OnClickListener clickListener;

    public FragmentDataPrivacyConsentMainBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        // findViewWithTag returns the first view with that tag in the root or its children, so
        // each tag names exactly one view here.
        message = root.findViewWithTag("binding_1");
        textPrivacyPolicy = root.findViewWithTag("binding_2");
        textLicenseAgreement = root.findViewWithTag("binding_3");
        buttonSettings = root.findViewWithTag("binding_4");
        buttonAcceptAll = root.findViewWithTag("binding_5");
    }

    public void setViewModel(@Nullable DataPrivacyConsentViewModel viewModel) {
        this.viewModel = viewModel;
        requestRebind();
    }

    public void setClickListener(@Nullable View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // With no view model the texts keep what they last showed, but the listeners below are
        // still set, so a null clickListener clears them.
        if (viewModel != null) {
            Resources res = getRoot().getResources();
            // Each of these string resources takes one format argument: the app name, or the link
            // to show.
            message.setText(res.getString(R.string.dataprivacy_main_message, viewModel.getAppName()));
            textPrivacyPolicy.setText(res.getString(R.string.dataprivacy_privacy_policy, viewModel.getPrivacyPolicyLink()));
            textLicenseAgreement.setText(res.getString(R.string.dataprivacy_license_agreement,
                    viewModel.getLicenseAgreementLink()));
        }
        textPrivacyPolicy.setOnClickListener(clickListener);
        textLicenseAgreement.setOnClickListener(clickListener);
        buttonSettings.setOnClickListener(clickListener);
        buttonAcceptAll.setOnClickListener(clickListener);
    }
}
