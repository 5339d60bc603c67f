/*
 * Formats and parses dates as year-month-day'T'hour:minute:second in US locale and the device's
 * default time zone, with no milliseconds or offset.
 */
package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class IsoDateFormat extends SimpleDateFormat {
    IsoDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        setTimeZone(TimeZone.getDefault());
    }
}
