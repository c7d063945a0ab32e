/*
 * A command-line demo that runs one action, chosen by its first argument. toXML marshals the
 * current user, fromXML marshals the user and parses the result back, benchmark times 100
 * marshals, and annotations marshals a SampleObject. Each action wraps an object in a
 * ClassTransformer and calls toString to get the XML; a ClassTransformer built from a class parses
 * XML with from. A TransformerException is printed with the action name, and the process then
 * exits with 0. Help exits with -1.
 */
package test.ca.pelvirex.xml;

import ca.pelvirex.security.Security;
import ca.pelvirex.security.user.User;
import ca.pelvirex.xml.io.ClassTransformer;

import java.util.Calendar;

import javax.xml.transform.TransformerException;

/**
 * Examples of doing basic XML manipulation using the ca.pelvirex.xml.io.ClassTransformer
 */
public class Tutorial {

    @SuppressWarnings("java:S106")
    public static void main(String[] args) {
        // doHelp ends the JVM, so args[0] below is only read when at least one argument is
        // present.
        if(args.length == 0) {
            doHelp();
        }
        String param = args[0];
        try {
            if(param.equals("toXML")) {
                doToXML();
            } else if(param.equals("fromXML")) {
                doFromXML();
            } else if(param.equals("benchmark")) {
                doBenchmark();
            } else if(param.equals("annotations")) {
                doAnnotations();
            } else {
                doHelp();
            }
        } catch (TransformerException e) {
            System.err.println("Something went wrong in: " + param);
            e.printStackTrace();
        }
        // Reached after any completed action and after a caught TransformerException alike, so
        // both exit with status 0.
        System.exit(0);
    }

    @SuppressWarnings("java:S106")
    private static void doHelp() {
        System.out.println("Usage: java " + Tutorial.class.getName() + " [toXML|fromXML|benchmark|annotations]");
        System.exit(-1);
    }
    
    @SuppressWarnings("java:S106")
    private static void doToXML() throws TransformerException {
        // Get the current user
        User user = Security.getCurrentUser();
        // And transform it
        long stamp = System.currentTimeMillis();
        // The timing is wall-clock milliseconds and covers both building the transformer and
        // producing the string.
        String xml = new ClassTransformer(user).toString();
        long duration = System.currentTimeMillis() - stamp;
        System.out.println("XML created in " + duration + "ms:\n" + xml);
    }
    
    @SuppressWarnings("java:S106")
    private static void doFromXML() throws TransformerException {
        // Get the current user
        User user = Security.getCurrentUser();
        // Transform it to XML, then back
        String xml = new ClassTransformer(user).toString();
        // This transformer is built from the class rather than an instance, and from parses the
        // XML into a new object that is cast back to User.
        User fromXML = (User)new ClassTransformer(user.getClass()).from(xml);
        System.out.println(fromXML);
    }

    @SuppressWarnings("java:S106")
    private static void doBenchmark() throws TransformerException {
        // Get the current user
        User user = Security.getCurrentUser();
        // Each of the count passes is timed on its own. The average uses integer division, so a
        // total of 250 ms over 100 passes prints 2ms.
        int count = 100;
        long total = 0;
        for(int i = 0; i < count; i++) {
            long stamp = System.currentTimeMillis();
            // And transform it
            new ClassTransformer(user).toString();
            long duration = System.currentTimeMillis() - stamp;
            total += duration;
            System.out.println("XML of pass " + (i+1) + " created in " + duration + "ms");
        }
        System.out.println("Marshalled to XML " + count + " times with avg time of: " + (total/count) + "ms");
    }
    
    @SuppressWarnings("java:S106")
    private static void doAnnotations() throws TransformerException {
        Calendar cal = Calendar.getInstance();
        // clear zeroes every field, including the hours, minutes and seconds, so getTime gives
        // local midnight once the year, day and month are set.
        cal.clear();
        cal.set(Calendar.YEAR, 1974);
        cal.set(Calendar.DAY_OF_MONTH, 20);
        // The date is 20 May 1974.
        cal.set(Calendar.MONTH, Calendar.MAY);
        // Marshalling this object also calls getAge and toString through its annotations.
        SampleObject so = new SampleObject("Jane", "Doe", cal.getTime());
        String xml = new ClassTransformer(so).toString();
        System.out.println(xml);
    }
    
}
