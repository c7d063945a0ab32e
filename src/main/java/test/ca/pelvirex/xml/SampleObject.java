/*
 * A sample class whose fields are mapped to an XML element named "a-sample-object" by annotations.
 * The constructor fills the name and birth date. The age and text fields are never assigned here:
 * their annotations name getAge and toString, which compute the values from birthDate at call
 * time. birthDate must be set before either of those methods runs.
 */
package test.ca.pelvirex.xml;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.SetMethod;
import ca.pelvirex.java.annotations.StringLength;
import ca.pelvirex.java.annotations.xml.XMLNodeType;
import ca.pelvirex.java.mapping.MapTo;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@MapTo.XMLMapTo("a-sample-object")
public class SampleObject {
    private String firstName;
    /**
     * lastName is only ever written through setLastName, which rejects null; the annotation names
     * that same setter.
     */
    @StringLength(64)
    @SetMethod("setLastName")
    private String lastName;
    @XMLNodeType("attribute")
    private Date birthDate;
    @GetMethod("getAge")
    @XMLNodeType("attribute")
    private int age;
    @XMLNodeType("text")
    @GetMethod("toString")
    private String text;

    @SuppressWarnings("unused") // Used for marshalling
    private SampleObject() {
        // Used for marshalling
    }

    public SampleObject(String firstName, String lastName, Date birthDate) {
        this.firstName = firstName;
        // Going through the setter applies its null check, so a null last name throws here.
        this.setLastName(lastName);
        this.birthDate = birthDate;
    }

    /**
     * Counts whole years from birthDate to now. It takes the difference of the years, then drops
     * one if this year's birthday, at its original time of day, is still ahead. Example: born 20
     * May 1974 and run on 1 March 2024 gives 2024 - 1974 = 50; 20 May 2024 is later than now, so
     * the result is 49.
     */
    @SuppressWarnings("unused") // Used through GetMethod
    private int getAge() {
        Calendar cal = Calendar.getInstance();
        // Set to now
        cal.setTime(new Date(System.currentTimeMillis()));
        int nowYear = cal.get(Calendar.YEAR);
        // Set to birthDay
        cal.setTime(birthDate);
        int thenYear = cal.get(Calendar.YEAR);
        // One year less until this year's birthday has come
        cal.set(Calendar.YEAR, nowYear);
        return cal.getTimeInMillis() > System.currentTimeMillis() ? nowYear - thenYear - 1 : nowYear - thenYear;
    }

    @Override
    public String toString() {
        // Builds text such as "Jane Doe was born Monday 20 of May, 1974 and is 49 years young",
        // using English month and day names in the default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(birthDate);
        String month = cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.ENGLISH);
        int dom = cal.get(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        String day = cal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH);
        String bd = day + " " + dom + " of " + month + ", " + year;
        return firstName + " " + lastName + " was born " + bd + " and is " + getAge() + " years young";
    }

    private void setLastName(String lastName) {
        if(lastName == null) {
            throw new NullPointerException("lastName must not be null");
        }
        this.lastName = lastName;
    }
}
