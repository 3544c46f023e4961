package deferred;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Screen actions put off until a screen is in the foreground. A screen sets a callback while it is
 * started; the callback is told when actions are pending as it is set, and the screen then flushes
 * the actions with itself.
 */
public class DeferredActions {

    /** An action that needs a foreground screen. */
    public interface Action {
        void run(Activity activity);
    }

    private final ArrayList<Action> pending = new ArrayList<>();

    public synchronized boolean hasPending() {
        return !pending.isEmpty();
    }

    /** Runs the pending actions once each, in the order they came, with the given screen. */
    public void flush(Activity activity) {
        ArrayList<Action> actions;
        synchronized (this) {
            actions = new ArrayList<>(pending);
            pending.clear();
        }
        for (Action action : actions) action.run(activity);
    }

    /** The foreground screen's callback, or null when none is started. */
    public void setCallback(Runnable callback) {
        if (callback != null && hasPending()) callback.run();
    }
}
