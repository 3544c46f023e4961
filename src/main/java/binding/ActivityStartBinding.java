package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cz.ixvofen.babyfeed.R;

/** Binding of layout/activity_start (the start screen): it binds no variable, it only holds the copyright text. */
public class ActivityStartBinding extends ViewDataBinding {
    @NonNull
    public final TextView copyrightText;

    public ActivityStartBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        copyrightText = root.findViewById(R.id.copyright_text);
    }

    @NonNull
    public static ActivityStartBinding inflate(@NonNull LayoutInflater inflater) {
        // The null parent with attachToRoot false returns an unattached root whose size comes from
        // its own layout attributes, so the caller must attach it.
        return DataBindingUtil.inflate(inflater, R.layout.activity_start, null, false);
    }

    @Override
    protected void executeBindings() {
    }
}
