/*
 * Static helpers for formatting a date from epoch milliseconds, showing an alert whose OK button
 * can raise a toast afterwards, and resolving a theme attribute. The alert and the toast share two
 * static fields: each alert call stores its toast id and context there, and DisplayToast reads
 * them back when OK is clicked.
 */
package cz.ixvofen.babyfeed.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MyUtils {

	/**
	 * A null format falls back to the pattern below. Locale.ENGLISH keeps month names and AM/PM in
	 * English whatever the device language is.
	 */
	public static String getDate(long milliSeconds, String dateFormat)
	{
		// use yyyy-MM-dd - hh:mm a to get "2014-11-11 - 12:34 AM" 
		String df = (dateFormat == null) ? "yyyy-MM-dd - hh:mm a" : dateFormat; 
		
		// Create a DateFormatter object for displaying date in specified format. 
		DateFormat formatter = new SimpleDateFormat(df, Locale.ENGLISH);

		// Create a calendar object that will convert the date and time value in milliseconds to date. 
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliSeconds);
		
		return formatter.format(calendar.getTime());
	}
	
	public static void ShowAlertDialog(final Context context,String strTitle, String strMessage,int icon_id)
	{
		ShowAlertDialogWithToast(context, strTitle, strMessage, icon_id, 0);
	}	
	
	public static void ShowAlertDialogWithToast(final Context context,String strTitle, String strMessage,int icon_id, int toast_messageId)
	{
		// These statics are read when OK is clicked, not when the dialog is built, so the click
		// uses whatever the latest call stored.
		m_toastMsgId = toast_messageId;
		m_context = context;
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(strTitle);
		alertDialog.setMessage(strMessage);
		 
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{   DisplayToast();}
		});
		
		alertDialog.setIcon(icon_id);
		alertDialog.show();
	}
	private static int m_toastMsgId = 0;
	private static Context m_context;
	public static void DisplayToast()
	{
	   // An id of 0, which ShowAlertDialog always passes, means no toast is shown.
	   if(m_toastMsgId !=0){
	   Toast.makeText(m_context, m_toastMsgId,Toast.LENGTH_LONG).show();
	   }
	}	
	
	public static TypedValue resolveAttribute(Context c, int id)
	{
		TypedValue typedValue = new TypedValue();
		// Passing true resolves references, so callers can read data for a colour or resourceId
		// for a drawable.
		c.getTheme().resolveAttribute(id, typedValue, true);
		
		return typedValue;
	}
	
}
