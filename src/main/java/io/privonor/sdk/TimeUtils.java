/*
 * Holds the listener that sdk requests report their end to, and parses the server's UTC
 * timestamps.
 */
package io.privonor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Time helpers of the sdk. */
public class TimeUtils {

    /** Told when a request of the sdk has ended: error is null when its answer was handled. */
    public interface ResponseListener {
        void onDone(Exception error);
    }

    /** The server's date form, in UTC. */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /** Reads a date of the server's form; throws on anything else. */
    static Date parseDate(String date) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. With
        // leniency off, a value such as 2024-13-01T00:00:00Z throws instead of rolling over into
        // the next year.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format.parse(date);
    }
}
