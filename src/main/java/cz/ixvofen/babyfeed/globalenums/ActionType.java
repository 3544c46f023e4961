/*
 * Names each kind of recorded action, with NONE for no action.
 */
package cz.ixvofen.babyfeed.globalenums;

public enum ActionType {
	NONE,
	BREAST_FEED,
	BOTTLE_FEED,
	PUMPING,
	DIAPER_CHANGE,
	WEIGHING
}
