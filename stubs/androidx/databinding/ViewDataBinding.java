package androidx.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime (not served by the registry): the base of the bindings. A
 * binding keeps its root view and applies its variables to the views at once whenever one is set.
 */
public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(DataBindingComponent bindingComponent, View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /** Writes the current values of the variables into the views. */
    protected abstract void executeBindings();

    protected void requestRebind() {
        executeBindings();
    }
}
