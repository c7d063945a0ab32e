/*
 * Holds one message string, fixed at construction from the constructor argument.
 */
package test.ca.pelvirex.web.action;

public class ActionableObject
{
    public final String message;

    public ActionableObject ( String name )
    {
        message = name;
    }
}
