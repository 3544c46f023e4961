package deferred;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Screen actions put off until a screen is in the foreground. A screen sets a callback while it is
 * started; the callback is told when an action is deferred (or pending when it is set), and the
 * screen then flushes the actions with itself.
 */
public class DeferredActions {

    /** An action that needs a foreground screen. */
    public interface Action {
        void run(Activity activity);
    }

    private final ArrayList<Action> pending = new ArrayList<>();
    private Runnable callback;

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
        boolean due;
        synchronized (this) {
            this.callback = callback;
            due = callback != null && !pending.isEmpty();
        }
        if (due) callback.run();
    }

    public void defer(Action action) {
        Runnable due;
        synchronized (this) {
            pending.add(action);
            due = callback;
        }
        if (due != null) due.run();
    }
}
