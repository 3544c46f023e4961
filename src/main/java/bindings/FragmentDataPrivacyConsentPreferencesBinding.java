/*
 * Shows the consent form's settings page from the shared view model and sends the user's changes
 * back. A setter stores the view model or click listener and requests a rebind. executeBindings
 * then sets each switch's visibility and state, attaches its write-back listener, shows or hides
 * the EU consent row and fills the privacy link. All six clickable views share one click listener.
 */
package bindings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import dataprivacy.R;
import viewmodel.DataPrivacyConsentViewModel;

/**
 * Binding of layout/fragment_data_privacy_consent_preferences: each switch shows where the caller asked
 * for it and writes the user's choice back to the view model (two-way); the EU consent row shows where
 * asked; every clickable view goes to the click listener.
 */
public class FragmentDataPrivacyConsentPreferencesBinding extends ViewDataBinding {
    private final CompoundButton switchAnalytics;
    private final CompoundButton switchCrashReports;
    private final CompoundButton switchPersonalisedAds;
    private final View rowEuConsent;
    private final View textEuConsent;
    private final View buttonEuConsent;
    private final TextView textPrivacyPolicy;
    private final View buttonBack;
    private final View buttonAcceptSettings;
    private final View buttonAcceptAll;

    @Nullable
    private DataPrivacyConsentViewModel viewModel;
    @Nullable
    private View.OnClickListener clickListener;

    public FragmentDataPrivacyConsentPreferencesBinding(@Nullable DataBindingComponent bindingComponent,
            @NonNull View root) {
        super(bindingComponent, root);
        switchAnalytics = root.findViewWithTag("binding_1");
        switchCrashReports = root.findViewWithTag("binding_2");
        switchPersonalisedAds = root.findViewWithTag("binding_3");
        rowEuConsent = root.findViewWithTag("binding_4");
        textEuConsent = root.findViewWithTag("binding_5");
        buttonEuConsent = root.findViewWithTag("binding_6");
        textPrivacyPolicy = root.findViewWithTag("binding_7");
        buttonBack = root.findViewWithTag("binding_8");
        buttonAcceptSettings = root.findViewWithTag("binding_9");
        buttonAcceptAll = root.findViewWithTag("binding_10");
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
        // A final local lets the lambdas capture the view model of this pass; a later setViewModel
        // rebinds and replaces them.
        final DataPrivacyConsentViewModel vm = viewModel;
        if (vm != null) {
            bindSwitch(switchAnalytics, vm.isAnalyticsVisible(), vm.isAnalyticsAllowed());
            // The listener is attached only after bindSwitch has set the checked state, so loading
            // the state writes nothing back; only a later toggle calls the setter.
            switchAnalytics.setOnCheckedChangeListener((button, checked) -> vm.setAnalyticsAllowed(checked));
            bindSwitch(switchCrashReports, vm.isCrashReportsVisible(), vm.isCrashReportsAllowed());
            switchCrashReports.setOnCheckedChangeListener((button, checked) -> vm.setCrashReportsAllowed(checked));
            bindSwitch(switchPersonalisedAds, vm.isPersonalisedAdsVisible(), vm.isPersonalisedAdsAllowed());
            switchPersonalisedAds.setOnCheckedChangeListener((button, checked) -> vm.setPersonalisedAdsAllowed(checked));
            // GONE rather than INVISIBLE, so a hidden row takes no space, and its text and button
            // cannot be tapped while it is hidden.
            rowEuConsent.setVisibility(vm.isAdsEuConsentVisible() ? View.VISIBLE : View.GONE);
            textPrivacyPolicy.setText(getRoot().getResources().getString(R.string.dataprivacy_privacy_policy,
                    vm.getPrivacyPolicyLink()));
        }
        // These calls sit outside the null check, so they run on every rebind, and a null
        // clickListener removes the previous listener.
        textEuConsent.setOnClickListener(clickListener);
        buttonEuConsent.setOnClickListener(clickListener);
        textPrivacyPolicy.setOnClickListener(clickListener);
        buttonBack.setOnClickListener(clickListener);
        buttonAcceptSettings.setOnClickListener(clickListener);
        buttonAcceptAll.setOnClickListener(clickListener);
    }

    /**
     * setChecked calls the change listener when the state flips, so the old listener is cleared
     * first. Without that, a rebind that flips a switch from true to false would call the previous
     * setter with the value just read from the view model.
     */
    private static void bindSwitch(CompoundButton view, boolean visible, boolean checked) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
        view.setOnCheckedChangeListener(null);
        view.setChecked(checked);
    }
}
