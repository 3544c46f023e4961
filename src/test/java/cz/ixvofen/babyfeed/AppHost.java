package cz.ixvofen.babyfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import cz.ixvofen.babyfeed.utils.EventDispatcher;
import cz.ixvofen.babyfeed.utils.NotificationsManager;
import events.EventBroadcaster;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** The host's part that a real process and the system do for the app, done for the tests. */
final class AppHost {
    private AppHost() {
    }

    /** The app's singletons keep the first context; each test has a new application. */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(NotificationsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EventDispatcher.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBroadcaster.class, "instance", null);
    }

    /** The system's side of bindService: the screens get the running MainService's binder. */
    static void bindMainService(Application app) {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(new Intent(app, MainService.class)));
    }
}
