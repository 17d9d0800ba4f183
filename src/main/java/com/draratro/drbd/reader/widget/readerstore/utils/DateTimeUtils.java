/*
 * Time helpers for the widget: current wall-clock time in epoch milliseconds, a readable debug
 * form of a timestamp, and checks that an hour and minute are in range and that an end time comes
 * after a start time within one day.
 */
package com.draratro.drbd.reader.widget.readerstore.utils;

import android.content.Context;

import com.draratro.drbd.java.util.logging.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeUtils {

    /**
     * Hour and minute of a day with no date. print() renders 9:05 as "9h 5m 0s 0ms".
     */
    public static class Time {
        public final int hour;
        public final int minute;

        public Time(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public String print() {
            StringBuilder sb = new StringBuilder();
            sb.append(hour).append("h").append(" ").append(minute).append("m").append(" 0s").append(" 0ms");
            return sb.toString();
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * Print the day of week, month, year, time for debug purposes for the input time
     * 
     * @param context
     * @param millis
     * @return a string that indicates the system time in readable format.
     */
    public static String getReadableTime(Context context, long millis) {
        Date d = new Date(millis);
        // KK is the 0-11 hour paired with the AM/PM marker from a. A new formatter in the default
        // locale and time zone is built on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE KK:mm:ss a MM/d/yyyy");
        return sdf.format(d);
    }

    /**
     * True only if both times are in range and the end is later. A later hour passes whatever the
     * minutes; within the same hour the end minute must be at least 5 past the start. So 9:10-9:15
     * passes, 9:10-9:14 fails, and 9:50-10:05 passes.
     */
    public static boolean isValidValues(Time start, Time end) {

        if (!validTime(start) || !validTime(end)) {
            return false;
        }

        int startHr = start.hour;
        int startTimeMins = start.minute;

        int endHr = end.hour;
        // difference between the minute values of end and start
        int endTimeMins = end.minute - startTimeMins;

        if (startHr < endHr || (startHr == endHr && endTimeMins >= 5)) {
            return true;
        }

        Log.w("DateTimeUtils", "isValidValues() false: start and end time mismatch: " + start.print() + " , " + end.print());
        return false;
    }

    /**
     * Hours must lie in 0-23 and minutes in 0-59. The first field out of range is logged.
     */
    private static boolean validTime(Time time) {

        int hour = time.hour;
        int min = time.minute;

        if (hour < 0 || hour > 23) {
            Log.w("DateTimeUtils", "validTime(): hour not valid: " + hour);
            return false;
        }

        if (min < 0 || min > 59) {
            Log.w("DateTimeUtils", "validTime(): minute not valid: " + min);
            return false;
        }

        return true;
    }


}
