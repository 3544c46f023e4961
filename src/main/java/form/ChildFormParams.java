package form;

import java.io.Serializable;
import java.util.ArrayList;

import model.ChildFormMode;
import model.Gender;
import types.ActivityType;

/**
 * What the child form shows and hands back: the child's values (weight in grams, height in cm,
 * dates in ms, 0 for none), the shown activity types, the notification switches and the mode the
 * form was opened in.
 */
public class ChildFormParams implements Serializable {
    public long id;
    public boolean enabled = true;
    public ChildFormMode mode;
    public String name;
    public long birthdate;
    public long expectedBirthdate;
    public Gender gender;
    public int color;
    public double weight;
    public double height;
    public ArrayList<ActivityType> events;
    public boolean expectedNotifications;
    public boolean childNotifications;
    public boolean editing;
}
