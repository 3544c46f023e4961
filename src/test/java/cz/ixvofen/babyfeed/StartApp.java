package cz.ixvofen.babyfeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command, `mvn -q test -Dtest=StartApp`: it starts the app as its host would
 * (App Startup, its bound MainService, then the launcher from the manifest) and follows the app's own
 * intents screen by screen, tapping Continue on the onboarding screen; then it launches the app a second time. It prints
 * each screen's title and visible texts and writes a PNG of each to target/start/. Its name keeps it
 * out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private int screens;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppHost.bindMainService(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        Activity splash = show(launcher);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Activity onboarding = show(shadowOf(splash).getNextStartedActivity());
        System.out.println("-- tap Continue");
        onboarding.findViewById(R.id.nextButton).performClick();
        ShadowLooper.idleMainLooper();
        show(shadowOf(onboarding).getNextStartedActivity());

        System.out.println("-- second launch");
        Activity second = show(launcher);
        show(shadowOf(second).getNextStartedActivity());
    }

    private Activity show(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        String name = ++screens + "-" + screen.getSimpleName();
        System.out.println("== " + name + ": \"" + activity.getTitle() + "\"" + (activity.isFinishing() ? " (goes on at once)" : ""));
        printTexts(root);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start/" + name + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   -> " + png);
        }
        return activity;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", " / "));
        else if (view.isClickable() && view.getContentDescription() != null)
            System.out.println("   [" + view.getContentDescription() + "]");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
