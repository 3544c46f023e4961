package cz.ixvofen.babyfeed;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvofen.babyfeed.utils.MyUtils;

import java.util.Calendar;
import java.util.Locale;

public class AboutActivity extends Activity {

	/**
	 * Settings source shared by the update methods, which all dereference it, so it must be set
	 * before they run.
	 */
	private SettingsWrapper m_pref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (m_pref==null) {
			m_pref = new SettingsWrapper(this);
		}
		
		// Order matters: setTheme only affects views inflated afterwards, and updateLocale
		// resolves action bar colours from this dark theme.
		updateTheme();
		updateLocale();
		updateFullscreen();
		
		setContentView(R.layout.activity_about);
		
		updateText();
		
		ActionBar actionBar = getActionBar();
		if (actionBar!=null) {
			actionBar.hide();
			// The up arrow is enabled although the bar is hidden, so it only shows if the bar is
			// shown later.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}
	
	public void onGoogleAppClick(View view) {
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:devstudio.example"));
	    try {
	        startActivity(browserIntent);
	    } catch (ActivityNotFoundException ex) {
	        // Thrown when no installed app handles the market scheme; a toast replaces the crash.
	        Toast.makeText(this, R.string.no_app_for_action, Toast.LENGTH_LONG).show();
	    }
	}
	
	private void updateLocale() {
        Resources res = getBaseContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // With the default language the system locale is left untouched; otherwise Czech, then
        // Slovak, is checked, and any other choice falls back to English.
        if (!m_pref.isDefaultLanguage()) {
        	Locale lc;
	    	if (m_pref.isCzech()) {
	    		lc = new Locale("cs");
	    	}
	    	else if (m_pref.isSlovak()) {
	    		lc = new Locale("sk");
	    	}
	    	else {
	    		lc = new Locale("en");
	    	}
	    	conf.locale = lc;

			// This changes the shared base-context resources, so later string lookups in this
			// activity use the chosen locale.
			res.updateConfiguration(conf, dm);
			
			ActionBar actionBar = getActionBar();
			if (actionBar!=null) {
				actionBar.setTitle(R.string.app_name);
				
				if (m_pref.isNightMode()) {
					TypedValue tv = MyUtils.resolveAttribute(this, R.attr.action_bar_background);
					actionBar.setBackgroundDrawable(new ColorDrawable(tv.data));
					
					tv = MyUtils.resolveAttribute(this, R.attr.action_bar_stacked_background);
					actionBar.setStackedBackgroundDrawable(new ColorDrawable(tv.data));
				}
			}
        }        
	}
	
	private void updateFullscreen() {
		// Each branch sets one flag and clears the opposite one, so the two flags are never both
		// set.
		if (m_pref.isFullScreen()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	} else {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
	}
	
	private void updateTheme() {
		//! Settings only to Dark
        setTheme(R.style.AppBaseThemeDark);
	}
	
	private void updateText() {
		TextView tv = (TextView)findViewById(R.id.version);
		String verName = "";
		try {
			verName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On lookup failure the label still shows, as the version string followed by an empty
			// name.
			verName = "";
		}
		tv.setText(getString(R.string.version)+": "+verName);
		
		TextView tv1 = (TextView)findViewById(R.id.copyright);
		String copyright = "\u00A9 2014";
		Calendar c = Calendar.getInstance(); 
		c.setTimeInMillis(System.currentTimeMillis());
		Integer currYear =c.get(Calendar.YEAR);
		// The range suffix is added only after the starting year, so in that year a single year is
		// shown.
		if (currYear > 2014) {
			copyright += "-" + currYear.toString();
		}
		tv1.setText(copyright + "  devstudio.example\n" + getString(R.string.all_rights_reserved));				
	}	
	
	/**
	 * Returns null until onCreate has run.
	 */
	public SettingsWrapper getPref() {
		return m_pref;
	}
}
