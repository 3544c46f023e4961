package cz.ixvofen.babyfeed;

// Build placeholder, not the screen: it lets the files in the build that name this class (the
// notifications' intents) compile while the real src/main/java file waits in excluded.sources
// (issue 11). scripts/prepare-android.sh leaves it out as soon as the real file is in the build.
public class BackupRestoreActivity extends android.app.Activity {
}
