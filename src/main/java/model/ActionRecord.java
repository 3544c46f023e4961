package model;

import android.util.SparseArray;

/**
 * A record as the action dialog edits it: the stored values plus the bottle counters offered for
 * each bottle type and whether a stop may resume the record instead of ending it.
 */
public class ActionRecord extends Record {
    /** Bottle type to counter volume; not kept when the dialog is recreated. */
    public transient SparseArray<Double> bottleVolumes;
    public boolean restorable;
}
