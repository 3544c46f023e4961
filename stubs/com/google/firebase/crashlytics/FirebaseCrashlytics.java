package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics (not served by the registry): it keeps whether crash reports
 * may be collected and sends nothing anywhere.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
