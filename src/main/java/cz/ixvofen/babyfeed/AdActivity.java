/*
 * A full-screen promotion screen with two actions: close, which finishes it, and install, which
 * opens another app's Google Play listing. The install action uses an ACTION_VIEW intent and shows
 * a short toast if no installed app can open the link. The theme from AppDependencies is applied
 * before the layout is inflated.
 */
package cz.ixvofen.babyfeed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cz.ixvofen.babyfeed.utils.DisplayUtils;
import data.AppDependencies;

public final class AdActivity extends AppCompatActivity {

    private AppDependencies settings;

    public void onCloseBtn(View view) {
        finish();
    }

    public void onInstall(View view) {
        openPlayStore();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before applySettings, which passes it to DisplayUtils.applyTheme.
        if (settings == null) {
            settings = new AppDependencies(this);
        }

        applySettings();
        // Fullscreen is requested, and the forced non-fullscreen flag cleared, before
        // setContentView so the window flags are in place when the layout is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        setContentView(R.layout.activity_ad_xmasbell);
    }

    private void applySettings() {
        DisplayUtils.applyTheme(settings, this);
    }

    private void openPlayStore() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=cz.ixvofen.xmasbell"));
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Google Play client not installed.", Toast.LENGTH_SHORT).show();
        }
    }

}
