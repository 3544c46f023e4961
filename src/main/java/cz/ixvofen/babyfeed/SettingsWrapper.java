/*
 * Gives typed access to the app's default SharedPreferences, one getter or setter per key, so
 * callers never handle key strings or defaults themselves. The getters read the store on every
 * call rather than caching, so a change saved elsewhere shows up on the next read. Filter choices
 * are saved as enum ordinals and filter dates as three separate ints. A date that has never been
 * saved falls back to the day this wrapper was built.
 */
package cz.ixvofen.babyfeed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cz.ixvofen.babyfeed.globalenums.ActionFilter;

import java.util.Calendar;

public final class SettingsWrapper {
	
	private SharedPreferences m_pref;
	
	/**
	 * Today's date, captured once in the constructor, is the fallback for unsaved filter dates.
	 * The month comes from Calendar.MONTH, so it is zero-based: January is 0.
	 */
	private int m_defaultYear;
	private int m_defaultMonth;
	private int m_defaultDay;
	
	public SettingsWrapper(Activity activity) {
		m_pref = PreferenceManager.getDefaultSharedPreferences(activity);

		Calendar c = Calendar.getInstance();
		m_defaultYear = c.get(Calendar.YEAR);
		m_defaultMonth = c.get(Calendar.MONTH);
		m_defaultDay = c.get(Calendar.DAY_OF_MONTH);
		
	}
	
	public boolean recordWeight() {
		return m_pref.getBoolean("pref_weight_trace", true);
	}
	
	public String defaultVolume() {
		// The volume is kept as a string. "200" is the default in millilitres; the settings screen
		// rewrites it to "7" when US units are switched on.
		return m_pref.getString("pref_default_volume", "200");
	}
	
	public boolean isUsUnits() {
		return m_pref.getBoolean("pref_us_units", false);	
	}
	
	public boolean isFullScreen() {
		return m_pref.getBoolean("pref_fullscreen", false);	
	}
	
	/**
	 * An empty or missing language means the system language; any other value is checked against
	 * "cs", "sk" or "en" by the methods below.
	 */
	public boolean isDefaultLanguage() {
		String lang = m_pref.getString("pref_language", "");
		return (lang.equals(""));
	}
	
	public boolean isCzech() {
		String lang = m_pref.getString("pref_language", "");
		return (lang.equals("cs")); 
	}

	public boolean isSlovak() {
		String lang = m_pref.getString("pref_language", "");
		return (lang.equals("sk")); 
	}
	
	public boolean isEnglish() {
		String lang = m_pref.getString("pref_language", "");
		return (lang.equals("en")); 
	}
	
	public boolean isNightMode() {
		return m_pref.getBoolean("pref_nightmode", false);	
	}
	
	/**
	 * The stored int is used as an index into values(), so the order of ActionFilter constants is
	 * part of the saved format. Reordering them changes what old saves mean, and an index out of
	 * range throws ArrayIndexOutOfBoundsException. The default, ACT_FILTER_ALL, is ordinal 0.
	 */
	public ActionFilter getActFilter() {
		return ActionFilter.values()[m_pref.getInt("pref_actFilter", ActionFilter.ACT_FILTER_ALL.ordinal())];
		
	}
	
	public ActionFilter getActPeriodFilter() {
		// The default is ACT_FILTER_WHOLE_TIME, which is ordinal 6.
		return ActionFilter.values()[m_pref.getInt("pref_actPeriodFilter", ActionFilter.ACT_FILTER_WHOLE_TIME.ordinal())];
		
	}
	
	public void setActFilter(ActionFilter af) {
		SharedPreferences.Editor editor = m_pref.edit();
		editor.putInt("pref_actFilter", af.ordinal());
		// commit() writes synchronously, so a read right after this call sees the new value.
		editor.commit();
	}
	
	public void setActPeriodFilter(ActionFilter apf) {
		SharedPreferences.Editor editor = m_pref.edit();
		editor.putInt("pref_actPeriodFilter", apf.ordinal());
		editor.commit();
	}
	
	public int getVolumeUnit() {
		// Returns a string resource id for the unit label, not the text itself.
		return (isUsUnits()) ? R.string.floz : R.string.ml;
	}

	public int getWeightUnit() {
		return (isUsUnits()) ? R.string.oz : R.string.g;
	}
	
	/**
	 * The three parts are stored as given and are not checked. Callers should use the same
	 * zero-based month as the fallback date.
	 */
	public void setFilterStartDate(int y, int m, int d) {
		SharedPreferences.Editor editor = m_pref.edit();
		editor.putInt("pref_filterStartDateY", y);
		editor.putInt("pref_filterStartDateM", m);
		editor.putInt("pref_filterStartDateD", d);
		editor.commit();
	}
	
	public void setFilterEndDate(int y, int m, int d) {
		SharedPreferences.Editor editor = m_pref.edit();
		editor.putInt("pref_filterEndDateY", y);
		editor.putInt("pref_filterEndDateM", m);
		editor.putInt("pref_filterEndDateD", d);
		editor.commit();
	}
	
	public int getFilterStartYear() {
		return m_pref.getInt("pref_filterStartDateY", m_defaultYear);
	}
	
	public int getFilterStartMonth() {
		return m_pref.getInt("pref_filterStartDateM", m_defaultMonth);
	}
	
	public int getFilterStartDay() {
		return m_pref.getInt("pref_filterStartDateD", m_defaultDay);
	}
	
	public int getFilterEndYear() {
		return m_pref.getInt("pref_filterEndDateY", m_defaultYear);
	}
	
	public int getFilterEndMonth() {
		return m_pref.getInt("pref_filterEndDateM", m_defaultMonth);
	}
	
	public int getFilterEndDay() {
		return m_pref.getInt("pref_filterEndDateD", m_defaultDay);
	}
}
