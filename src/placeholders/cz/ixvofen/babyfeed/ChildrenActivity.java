package cz.ixvofen.babyfeed;

// Build placeholder, not the screen: it lets the files in the build that name this class (the main
// screen's menu) compile while the real src/main/java file waits in excluded.sources (issue 8).
// scripts/prepare-android.sh leaves it out as soon as the real file is in the build.
public class ChildrenActivity extends android.app.Activity {
}
