/*
 * Renders a millisecond timestamp as text relative to the current clock. getDate chooses Today,
 * Yesterday or Tomorrow wording, a month-and-day form within the same year, or a full date, and
 * drops seconds when the target's second is zero. Since splits the elapsed time into years,
 * months, days, hours, minutes and seconds. toString appends that breakdown when the time is under
 * a day old and showSince is on. The dateStr, since and str fields are never assigned; their
 * annotations name the getters that supply them for XML mapping.
 */
package xsl;

import ca.pelvirex.java.annotations.GetMethod;
import ca.pelvirex.java.annotations.xml.XMLNodeType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeFormat {
    public static class Since {
        @XMLNodeType("attribute")
        long millis;
        @XMLNodeType("attribute")
        int hours;
        @XMLNodeType("attribute")
        int mins;
        @XMLNodeType("attribute")
        int secs;
        @XMLNodeType("attribute")
        int days;
        @XMLNodeType("attribute")
        int months;
        @XMLNodeType("attribute")
        int years;

        protected Since() {
            // For XML mapping
        }

        /**
         * Example: an elapsed 90,061,000 ms reads as 1970-01-02 01:01:01 UTC, giving days 1, hours
         * 1, mins 1 and secs 1, and years and months stay 0.
         */
        public Since(long time) {
            // The elapsed time read as a UTC date after the epoch: years past 1970, months past
            // January and days past the 1st.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            millis = System.currentTimeMillis() - time;
            cal.setTimeInMillis(millis);

            long minuteMs = 60*1000;
            long hourMs = 60*minuteMs;
            long dayMs = 24*hourMs;
            long monthMs = 31*dayMs; // Month
            long yearMs = 365*dayMs;

            // A unit is filled only once the elapsed time reaches its fixed length, with a month
            // taken as 31 days and a year as 365 days; below that it stays 0. Example: 40 days
            // reads as 10 February, so months is 1 and days is 9.
            if(millis < yearMs) {
                cal.clear(Calendar.YEAR);
            } else {
                years = cal.get(Calendar.YEAR) - 1970;
            }
            if(millis < monthMs) {
                cal.clear(Calendar.MONTH);
            } else {
                months = cal.get(Calendar.MONTH);
            }
            if(millis < dayMs) {
                cal.clear(Calendar.DAY_OF_MONTH);
            } else {
                days =cal.get(Calendar.DAY_OF_MONTH) - 1;
            }
            if(millis < hourMs) {
                cal.clear(Calendar.HOUR_OF_DAY);
            } else {
                hours = cal.get(Calendar.HOUR_OF_DAY);
            }
            if(millis < minuteMs) {
                cal.clear(Calendar.MINUTE);
            } else {
                mins = cal.get(Calendar.MINUTE);
            }
            // Seconds are always shown
            secs = cal.get(Calendar.SECOND);
        }

        @Override
        public String toString() {
            // Only units above zero are listed, and seconds always are: 0 elapsed gives "0s ago",
            // and the 40-day example gives "1m 9d 0s ago".
            String d = "";
            if(years > 0) {
                d += years + "y ";
            }
            if(months > 0) {
                d += months + "m ";
            }
            if(days > 0) {
                d += days + "d ";
            }
            if(hours > 0) {
                d += hours + "h ";
            }
            if(mins > 0) {
                d += mins + "min ";
            }
            d += secs + "s ago";
            return d;
        }
    }
    
    /**
     * The variants without seconds are used when the target time's second field is 0. Each use
     * makes its own formatter, since a SimpleDateFormat may not be shared between threads.
     */
    private static final String TIME_ABS = "MMM d yyyy H:mm:ss";
    private static final String TIME_ABS_NO_S = "MMM d yyyy H:mm";
    private static final String TIME_DAY = "H:mm:ss";
    private static final String TIME_DAY_NO_S = "H:mm";

    private static final String TIME_YR = "MMM d H:mm:ss";
    private static final String TIME_YR_NO_S = "MMM d H:mm";

    @XMLNodeType("attribute")
    private final long time;
    @GetMethod("getDate")
    private String dateStr;
    @GetMethod("getSince")
    private Since since;
    @GetMethod("toString")
    private String str;
    /**
     * The since suffix is on unless the two-argument constructor turns it off.
     */
    private boolean showSince = true;

    public TimeFormat(long time, boolean showSince) {
        this(time);
        this.showSince = showSince;
    }
    public TimeFormat(long time) {
        this.time = time;
    }

    public String getDate() {
        Date date = new Date(time);
        // Relative wording for nearby days, absolute date otherwise
        Calendar ncal = Calendar.getInstance();
        ncal.setTimeInMillis(System.currentTimeMillis());
        Calendar tcal = Calendar.getInstance();
        tcal.setTimeInMillis(time);
        boolean sameyear = ncal.get(Calendar.YEAR) - tcal.get(Calendar.YEAR) ==  0;
        boolean sameday = sameyear && ncal.get(Calendar.DAY_OF_YEAR) - tcal.get(Calendar.DAY_OF_YEAR) ==  0;
        boolean yesterday = sameyear && ncal.get(Calendar.DAY_OF_YEAR) - tcal.get(Calendar.DAY_OF_YEAR) ==  1;
        boolean tomorrow = sameyear && tcal.get(Calendar.DAY_OF_YEAR) - ncal.get(Calendar.DAY_OF_YEAR) ==  1;
        // Only the seconds field is checked, so a time with zero seconds but nonzero milliseconds
        // still drops the seconds.
        boolean noSec = tcal.get(Calendar.SECOND) == 0;
        if(sameday) {
            return "Today at " + new SimpleDateFormat(noSec?TIME_DAY_NO_S:TIME_DAY).format(date);
        }
        if(yesterday) {
            return "Yesterday at " + new SimpleDateFormat(noSec?TIME_DAY_NO_S:TIME_DAY).format(date);
        }
        if(tomorrow) {
            return "Tomorrow at " + new SimpleDateFormat(noSec?TIME_DAY_NO_S:TIME_DAY).format(date);
        }
        if(sameyear) {
            return new SimpleDateFormat(noSec?TIME_YR_NO_S:TIME_YR).format(date);
        }
        // Month names follow the default locale, for example "May 20 1974 0:00" when the seconds
        // are zero.
        return new SimpleDateFormat(noSec?TIME_ABS_NO_S:TIME_ABS).format(new Date(time));
    }
    
    public Since getSince() {
        // Each call builds a new breakdown measured against the clock at that moment.
        return new Since(time);
    }
    
    @Override
    public String toString() {
        String str = getDate();
        // Only show it as since if its < 1 day
        if(showSince) {
            // 86400000 ms is 24 hours. A future time gives a negative difference, so it also gets
            // the suffix.
            if (System.currentTimeMillis() - time < 86400000) {
                str += " (" + getSince() + ")";
            }
        }
        return str;
    }

    /** Formats the time with the given SimpleDateFormat pattern */
    public static String format(long time, String pattern) {
        // A new formatter is built for each call, so no formatter is shared between threads.
        return new SimpleDateFormat(pattern).format(new Date(time));
    }
}
