/*
 * Each toString call flips the state before reading it, so successive calls return "Odd", "Even",
 * "Odd", and so on.
 */
package xsl;

public class EvenOddToggle {

    boolean state = true;

    @Override
    public String toString() {
        state = ! state;
        return state ? "Even" : "Odd";
    }

}
