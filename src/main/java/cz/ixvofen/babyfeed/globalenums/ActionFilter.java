/*
 * Holds two kinds of filter: action kind first, then time period. Both are saved by ordinal.
 */
package cz.ixvofen.babyfeed.globalenums;

public enum ActionFilter {
	ACT_FILTER_ALL,
	ACT_FILTER_BREAST,
	ACT_FILTER_BOTTLE,
	ACT_FILTER_PUMPING,
	ACT_FILTER_DIAPERS,
	ACT_FILTER_WEIGHT,
	
	ACT_FILTER_WHOLE_TIME,
	ACT_FILTER_TODAY,
	ACT_FILTER_LAST7,
	ACT_FILTER_LAST30,
	ACT_FILTER_CUSTOM
}
