package debug;

import android.util.Log;

/** The app's debug log: every form writes one line to the Android log. */
public class DebugLog {
    private static final String TAG = "BabyFeed";

    /** A line under its own tag, for example "SERVICE". The context is not needed for writing. */
    public static void log(Object context, String tag, String cls, String msg) {
        Log.d(tag, cls + ": " + msg);
    }

    /** A line from an object (an activity, a service, a callback), named by its class. */
    public static void log(Object self, String method, String msg) {
        Log.d(TAG, self.getClass().getSimpleName() + "." + method + ": " + msg);
    }

    /** A line from a static place, named by a class name. */
    public static void log(String cls, String method, String msg) {
        print(cls, method, msg);
    }

    public static void print(String cls, String method, String msg) {
        Log.d(TAG, cls + "." + method + ": " + msg);
    }

    public static void printFor(Object self, String method, String msg) {
        log(self, method, msg);
    }

    public static void record(Object context, String cls, String method, String msg) {
        print(cls, method, msg);
    }
}
