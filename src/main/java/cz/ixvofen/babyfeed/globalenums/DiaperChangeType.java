/*
 * Names the outcome of a diaper change: none, wet or pooped.
 */
package cz.ixvofen.babyfeed.globalenums;

public enum DiaperChangeType {
	NONE,
	WET,
	POOPED
}
