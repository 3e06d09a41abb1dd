/*
 * Parses server date strings in a fixed English pattern into Date objects, returning null for
 * absent or malformed input.
 */
package com.pribebex.android.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {

    /**
     * @param sDate date in format: "EEE, dd MMM yyyy HH:mm:ss z"
     * @return date or null
     */
    public static Date serverString2ServerDate(String sDate) {
        Date date = null;
        // The literal text "null" is treated like missing input.
        if(sDate != null && !sDate.isEmpty() && !sDate.equalsIgnoreCase("null")) {
            // Locale.US lets day and month names parse whatever the device language is.
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = formatter.parse(sDate);
            } catch (ParseException e) {
                // On failure the stack trace is printed and null is returned.
                e.printStackTrace();
            }
        }
        return date;
    }
}
