package cz.ixvofen.babyfeed.exportdata;

import model.Gender;

/** A child as the export shows it; color is a resolved colour (ARGB). */
public class Person {
    public final String name;
    public final long birthdate;
    public final long expectedBirthdate;
    public final Gender gender;
    public final int color;

    public Person(String name, long birthdate, long expectedBirthdate, Gender gender, int color) {
        this.name = name;
        this.birthdate = birthdate;
        this.expectedBirthdate = expectedBirthdate;
        this.gender = gender;
        this.color = color;
    }
}
