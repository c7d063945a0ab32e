/*
 * Static helpers for XSL stylesheets that format text, dates, class and annotation names, and look
 * up the current theme, user agent and html resources. Date helpers parse a millisecond timestamp
 * string and format it with a pattern, or with one of two configurable default patterns. Class
 * helpers load classes by name through reflection and fall back to a default value, or to the
 * given name, when loading fails. None of the methods keep any state between calls.
 */
package xsl;

import ca.pelvirex.java.config.entry.StringConfigurationEntry;
import ca.pelvirex.java.packager.resource.ResourceManager;
import ca.pelvirex.java.util.TextUtil;
import ca.pelvirex.web.path.page.ua.UserAgentMatcherManager;
import ca.pelvirex.web.theme.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class XSLUtil {

    private static final Logger log = LogManager.getLogger(XSLUtil.class);

    /**
     * The pattern is read through getStringValue on every formatDate call, so a changed
     * configuration value applies to the next call.
     */
    public static final StringConfigurationEntry CFG_DEFAULT_DATE_FORMAT = new StringConfigurationEntry(
            "defaultDateFormat",
            "MM/dd/yyyy",
            "Default format for date strings, without time-of-day portion."
    );

    public static final StringConfigurationEntry CFG_DEFAULT_DATE_TIME_FORMAT = new StringConfigurationEntry(
            "defaultDateTimeFormat",
            "HH:mm MM/dd/yyyy",
            "Default format for date strings, with time-of-day portion."
    );

    public String timeSince(final String time) {
        return "unimplemented";
    }

    /**
     * Class.forName also initializes the class, so its static initializers run the first time this
     * succeeds.
     */
    public static boolean isClassAvailable(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Only the first character is raised; for example "foo" gives "Foo", and "FOO" stays "FOO".
     */
    public static String initialUpcaps(String str) {
        if (str == null) {
            return null;
        }
        if (str.length() == 0) {
            return "";
        }
        if (str.length() == 1) {
            return str.toUpperCase();
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    public static String getClassNodeName(String forClassName) throws ClassNotFoundException {
        // The simple name is split at its upper-case letters with a "-" separator by TextUtil and
        // then lowercased.
        return TextUtil.separateUpcases(Class.forName(forClassName).getSimpleName(), "-").toLowerCase();
    }

    public static String toElementName(String memberName) throws ClassNotFoundException {
        return TextUtil.separateUpcases(memberName, "-").toLowerCase();
    }

    /**
     * If the class cannot be loaded, the name is returned unchanged, so callers always get a
     * string back.
     */
    public static String getSimpleClassName(String className) {
        try {
            return Class.forName(className).getSimpleName();
        } catch (ClassNotFoundException e) {
            return className;
        }
    }

    @SuppressWarnings("unchecked")
    public static String getClassAnnotation(String className, String annotationClassName, String defaultValue) {

        try {
            Class<?> forClass = Class.forName(className);

            Class<? extends Annotation> annotClass;
            try {
                annotClass = (Class<? extends Annotation>) Class.forName(annotationClassName);
            } catch (ClassNotFoundException e) {
                // fall back to a capitalized simple name in the default annotations package
                try {
                    // Only the first character is raised, so "author" is looked up as
                    // org.pelvirex.util.annotations.Author.
                    annotationClassName = annotationClassName.substring(0, 1).toUpperCase() + annotationClassName.substring(1);
                    // The name was reassigned just above, so the warning below logs the
                    // capitalized name that was tried.
                    annotClass = (Class<? extends Annotation>) Class.forName("org.pelvirex.util.annotations." + annotationClassName);
                } catch (ClassNotFoundException ee) {
                    log.warn("No such annotation class: " + className + ", org.pelvirex.util.annotations." + annotationClassName);
                    return defaultValue;
                }
            }


            if (!forClass.isAnnotationPresent(annotClass)) {
                return defaultValue;
            }

            Annotation a = forClass.getAnnotation(annotClass);

            try {
                // The "" prefix turns any returned element type, such as an int or an enum, into
                // its string form.
                return "" + annotClass.getMethod("value").invoke(a);
            } catch (Exception e) {
                log.warn("Error getting annotation from: " + annotClass.getName(), e);
                return defaultValue;
            }


        } catch (ClassNotFoundException e) {
            return defaultValue;
        }

    }

    public static String jsEscape(String str) {
        // In a replaceAll replacement string, "\\\\" is one literal backslash, so each ' becomes
        // \' and each " becomes \".
        str = str.replaceAll("'", "\\\\'");
        str = str.replaceAll("\"", "\\\\\"");
        return str;
    }

    public static int numLines(String str) {
        // split drops trailing empty strings, so "a\nb\n" counts 2 lines, while "" still counts 1.
        return str == null ? 0 : str.split("\n").length;
    }

    public static String getFirstLines(String fromStr, int count) {
        String result = "";
        String[] lines = fromStr.split("\n");
        // With fewer lines than count the result is empty; for "a\nb\nc", count 2 gives "a\nb\n"
        // and count 4 gives "".
        if (lines.length >= count) {
            for (int i = 0; i < count; i++) {
                result += lines[i] + "\n";
            }
        }
        return result;
    }

    /**
     * Lines from index idx to the end are joined with "\n" and no trailing newline; for "a\nb\nc"
     * and idx 1 this gives "b\nc".
     */
    public static String getLastLines(String fromString, int idx) {
        String result = "";
        String[] lines = fromString.split("\n");
        for (int i = idx; i < lines.length; i++) {
            if (i > idx) {
                result += "\n";
            }
            result += lines[i];
        }
        return result;
    }

    public static String format(String longDate, String pattern) {
        if (longDate == null || longDate.length() == 0) {
            return "";
        }
        try {
            // longDate must be milliseconds since the epoch. NumberFormatException extends
            // IllegalArgumentException, so non-numeric input also lands in this catch and is
            // returned unaltered after the second parse fails.
            return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(longDate)));
        } catch (IllegalArgumentException e) {
            log.warn("Error in pattern: " + pattern);
            try {
                long time = Long.parseLong(longDate);
                log.warn("Returning standard date in string");
                return "" + new Date(time);
            } catch (NumberFormatException ee) {
                log.warn("Returning unaltered");
                return longDate;
            }
        }
    }


    public static String formatDate(String longDate) {
        return format(longDate, CFG_DEFAULT_DATE_FORMAT.getStringValue());
    }

    public static String formatDateTime(String longDate) {
        return format(longDate, CFG_DEFAULT_DATE_TIME_FORMAT.getStringValue());
    }

    public static String unescape(String in) {
        in = in.replaceAll("&quot;", "\"");
        return in;
    }

    public static String xmlEscape(String text) {

        if (text.contains("Specify content")) {
            log.debug("here");
        }

        // Each < becomes the text &amp;lt;, which shows as &lt; once the output is rendered.
        text = text.replaceAll("<", "&amp;lt;");
        text = text.replaceAll(">", "&amp;gt;");

        return text;
    }

    public static String getTheme() {
        return ThemeManager.getCurrentThemeName();
    }

    public static String getUserAgentType() {
        // Only the first user agent type in the list is returned.
        return UserAgentMatcherManager.getUserAgentTypes().get(0);
    }

    public static boolean exists(String htmlResource) {
        try {
            // Both paths are canonical, so cutting off the base path and its separator leaves the
            // path relative to the working directory, starting with "html".
            String base = new File(".").getCanonicalPath();
            String htmlDir = new File("html", htmlResource).getCanonicalPath();
            String rel = htmlDir.substring(base.length() + 1);
            return ResourceManager.getResource(rel) != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public static String trim(String toTrim) {
        if (toTrim == null) {
            return null;
        }
        // Newlines, spaces and tabs are removed everywhere in the string, not only at its ends; "a
        // b\tc" gives "abc".
        toTrim = toTrim.replaceAll("\n", "");
        toTrim = toTrim.replaceAll(" ", "");
        toTrim = toTrim.replaceAll("\t", "");
        return toTrim;

    }

    public static String escapeQuotes(String toEsc) {
        // Unlike jsEscape, this trims the ends first, uses a literal replace and leaves double
        // quotes alone.
        toEsc = toEsc.trim();
        toEsc = toEsc.replace("'", "\\'");
        return toEsc;
    }

}
