package cz.ixvofen.babyfeed;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

/**
 * The application; it hands its context to the code that has none of its own, and configures
 * WorkManager (started on first use): its JobScheduler job ids stay clear of the app's own jobs,
 * PeriodicJobService (0) and the daily backup job (1).
 */
public class BabyFeedApp extends Application implements Configuration.Provider {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setJobSchedulerJobIdRange(1000, 2000).build();
    }
}
