package cz.ixvofen.babyfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.core.content.FileProvider;

import cz.ixvofen.babyfeed.utils.EventDispatcher;
import cz.ixvofen.babyfeed.utils.NotificationsManager;
import cz.ixvofen.babyfeed.utils.RecordManager;
import cz.ixvofen.babyfeed.utils.ReminderManager;
import cz.ixvofen.babyfeed.utils.SyncManager;
import data.BabyFeedDatabase;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The host's part that a real process and the system do for the app, done for the tests. */
public final class AppHost {
    private AppHost() {
    }

    /** The app's singletons keep the first context; each test has a new application. */
    public static void resetSingletons() {
        ReflectionHelpers.setStaticField(BabyFeedDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(RecordManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SyncManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ReminderManager.class, "instance", null);
        ReflectionHelpers.setStaticField(NotificationsManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EventDispatcher.class, "instance", null);
    }

    /**
     * FileProvider keeps the folders of its roots in a static cache, and each test has its own data
     * folder: a test that makes share Uris drops them before and after, so that its own and the next
     * test's Uris resolve.
     */
    public static void clearFileProviderRoots() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The system's side of bindService: the screens get the running MainService's binder. */
    static void bindMainService(Application app) {
        MainService service = Robolectric.buildService(MainService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MainService.class), service.onBind(new Intent(app, MainService.class)));
    }
}
