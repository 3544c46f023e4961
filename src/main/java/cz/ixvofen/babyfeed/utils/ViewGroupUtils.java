package cz.ixvofen.babyfeed.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewGroupUtils {

	/**
	 * Puts newView where currentView is, at the same index of the same parent, with
	 * currentView's layout params. Nothing happens when currentView is null or has no parent.
	 */
	public static void replaceView(View currentView, View newView)
	{
		if (currentView == null || !(currentView.getParent() instanceof ViewGroup))
			return;
		
		ViewGroup parent = (ViewGroup) currentView.getParent();
		int index = parent.indexOfChild(currentView);
		parent.removeView(currentView);
		
		// newView may still hang in an older parent
		if (newView.getParent() instanceof ViewGroup)
			((ViewGroup) newView.getParent()).removeView(newView);
		
		parent.addView(newView, index, currentView.getLayoutParams());
	}
}
