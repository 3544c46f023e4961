/*
 * Holds one recorded action as plain public fields. Enums give its dialog type, breast side and
 * diaper result, and all the numbers are raw values with no units attached.
 */
package cz.ixvofen.babyfeed.globalstructs;

import cz.ixvofen.babyfeed.globalenums.ActionDialogType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;

public class FeedAction {
	public long id;
	public long datetime;
	public long duration;
	public int  childNameId;
	public double volume;
	public double weight;
	public ActionDialogType type;
	public FeedBreast breast;
	public DiaperChangeType diaperChange; 
}
