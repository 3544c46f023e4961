package bindings;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Binding of layout/activity_data_privacy_consent: it only hosts the navigation, so it binds no variable. */
public class ActivityDataPrivacyConsentBinding extends ViewDataBinding {

    public ActivityDataPrivacyConsentBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }

    @Override
    protected void executeBindings() {
    }
}
