/*
 * Converts between epoch milliseconds and text using a SimpleDateFormat pattern in the device's
 * default locale, creating a new formatter on each call so that calls share no formatter state.
 */
package com.xa.xyj.util.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    public static String millis2String(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static long string2Millis(String time, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns -1 when the text does not match the pattern; the ParseException is only printed.
        return -1;
    }
}
