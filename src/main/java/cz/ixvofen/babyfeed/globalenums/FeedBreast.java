/*
 * Names which breast a feed used: left, right, both or none.
 */
package cz.ixvofen.babyfeed.globalenums;

public enum FeedBreast {
	LEFT,
	RIGHT,
	BOTH,
	NONE
}
