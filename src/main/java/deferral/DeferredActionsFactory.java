package deferral;

import deferred.DeferredActions;

/** The app's one queue of deferred screen actions. */
public class DeferredActionsFactory {
    private static final DeferredActions ACTIONS = new DeferredActions();

    public static DeferredActions create() {
        return ACTIONS;
    }
}
