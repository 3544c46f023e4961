package androidx.databinding;

/**
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime, not served by the
 * registry): the component handed to the bindings. This app declares no binding adapters, so it has
 * no members.
 */
public interface DataBindingComponent {
}
