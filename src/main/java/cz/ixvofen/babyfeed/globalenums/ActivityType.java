/*
 * Names three screens: settings, the action list and about.
 */
package cz.ixvofen.babyfeed.globalenums;

public enum ActivityType {
	ACTIVITY_SETTINGS,
	ACTIVITY_ACTION_LIST,
	ACTIVITY_ABOUT
}
