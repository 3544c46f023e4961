package cz.ixvofen.babyfeed;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.WindowManager;

import cz.ixvofen.babyfeed.utils.MyUtils;

import java.util.Locale;

/**
 * Settings screen that applies the stored theme, language and fullscreen mode, and restarts itself
 * when one of them changes so the new values take effect.
 */
public class SettingsActivity extends Activity implements
		OnSharedPreferenceChangeListener {

	private SettingsWrapper m_pref = null;
	
	private SettingsFragment m_settingsFragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (m_pref == null)
			m_pref =  new SettingsWrapper(this);
		
		// Theme has to be set before the fragment's views are created, and before updateLocale,
		// which reads colours and icons from the current theme.
		updateTheme();
		
		updateLocale();

		updateFullscreen();
		
		// Display the fragment as the main content.
		if (m_settingsFragment == null)
			m_settingsFragment = new SettingsFragment();
		
		getFragmentManager().beginTransaction().replace(android.R.id.content, m_settingsFragment).commit();
		
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) 
			actionBar.setDisplayHomeAsUpEnabled(true);
		
		
	}
	
	@Override
	protected void onResume() {
	  super.onResume();
	  // Listens only while resumed; onPause removes it, so changes made while paused are not
	  // reported here.
	  m_settingsFragment.getPreferenceScreen()
	    .getSharedPreferences()
	    .registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
	  super.onPause();
	  m_settingsFragment.getPreferenceScreen()
	    .getSharedPreferences()
	    .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// If language, fullscreen, night mode or US units have been changed,
		// tell the caller to refresh and reload this settings activity
		if (key.equals("pref_language") || key.equals("pref_fullscreen") || 
			key.equals("pref_nightmode") || key.equals("pref_us_units")) {
			
            // These keys change how the screen looks, so the caller is asked to refresh and a
            // fresh instance of this screen replaces the current one.
            Intent returnIntent = new Intent();
            returnIntent.putExtra("result", "refresh_needed");
            setResult(RESULT_OK,returnIntent);
			finish();
			Intent myIntent = new Intent(this, SettingsActivity.class);
			this.startActivity(myIntent);
		}
		// if US units are checked let's put 7.0 oz (200 ml) to default volume 
		// if US units are unchecked lets put 200 ml (7.0 oz) to default volume
		if (key.equals("pref_us_units")) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			// Switching units resets the default volume to the same amount in the new unit: 7 fl
			// oz is about 207 ml, 200 ml is about 6.8 fl oz.
			if (m_pref.isUsUnits())
				editor.putString("pref_default_volume", "7");
			else
				editor.putString("pref_default_volume", "200");
			editor.commit();
		}
		
	}
	

	// Handle the Up button in the action bar.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
        switch (itemId) {
        case android.R.id.home:
        	NavUtils.navigateUpFromSameTask(this);
			return true;
		    
        default:
			return super.onOptionsItemSelected(item);
		}
	}
	
private void updateLocale() {
		
	    Resources res = this.getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration config = res.getConfiguration();
		
		// An empty language goes back to the system locale; any value other than "cs" or "sk"
		// falls back to English.
		if (!m_pref.isDefaultLanguage()) {
			
			Locale lc;
			if (m_pref.isCzech())
				lc = new Locale("cs");
			else
				if (m_pref.isSlovak())
					lc = new Locale("sk");
				else
					lc = new Locale("en");
					
			Locale.setDefault(lc);
			config.locale = lc;
			res.updateConfiguration(config, dm);
			
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.action_settings);
				
				// Night colours come from the theme set in updateTheme, so this relies on that
				// call running first.
				if (m_pref.isNightMode()) {
					TypedValue tv = MyUtils.resolveAttribute(this, R.attr.action_bar_background);
					actionBar.setBackgroundDrawable(new ColorDrawable(tv.data));
					
					tv = MyUtils.resolveAttribute(this, R.attr.action_bar_stacked_background);
					actionBar.setStackedBackgroundDrawable(new ColorDrawable(tv.data));
				}
				
				// Take the settings icon from the current theme
				TypedValue tv = MyUtils.resolveAttribute(this, R.attr.icon_settings);
				actionBar.setIcon(tv.resourceId);
			}
	
		} else {
			Locale lc = Resources.getSystem().getConfiguration().locale;
			Locale.setDefault(lc);
			config.locale = lc;
			res.updateConfiguration(config, dm);
		}
	}

private void updateFullscreen() {
	
	// Each branch sets one flag and clears its opposite, so the earlier state cannot linger.
	if (m_pref.isFullScreen()) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	else {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
	}
	
	
}
	

private void updateTheme() {
	
	if (m_pref.isNightMode())
		setTheme(R.style.AppBaseThemeDark);			
 	else 
		setTheme(R.style.AppBaseTheme);

	}

}
