/*
 * Names the dialog variants: start and stop for timed actions, one-step diaper and weight entries,
 * then add and edit forms.
 */
package cz.ixvofen.babyfeed.globalenums;

public enum ActionDialogType {
	ADT_BREAST_FEED_START,
	ADT_BREAST_FEED_STOP,
	ADT_BOTTLE_FEED_START,
	ADT_BOTTLE_FEED_STOP,
	ADT_PUMP_START,
	ADT_PUMP_STOP,
	ADT_DIAPER_CHANGE,
	ADT_WEIGHT,
	
	ADT_BREAST_FEED_ADD,
	ADT_BOTTLE_FEED_ADD,
	ADT_PUMP_ADD,
	ADT_DIAPER_CHANGE_ADD,
	
	ADT_BREAST_FEED_EDIT,
	ADT_BOTTLE_FEED_EDIT,
	ADT_PUMP_EDIT,
	ADT_DIAPER_CHANGE_EDIT;
	
}
