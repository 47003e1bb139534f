/*
 * Parses query date arguments, which are either a yyyy/MM/dd date or a relative duration such as
 * "-1w 2d". isValidDuration decides which form a string has, and both isValidateDate and getDate
 * check it first. getDate turns a duration into minutes through getMinutes and adds them to the
 * current time; getMinutes does no validation of its own.
 */
package com.obsavan.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateUtils;

public class DateUtil {

    /**
     * Unit letters that getMinutes tests in this order, one unit per space-separated part.
     */
    private static final String YEAR = "y";
    private static final String WEEK = "w";
    private static final String DAYS = "d";
    private static final String HOURS = "h";
    private static final String MINUTES = "m";

    public static boolean isValidateDate(String date) {
        if (!isValidDuration(date)) {
            SimpleDateFormat format = new SimpleDateFormat(JQLConstants.YYYY_MM_DD);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over.
            format.setLenient(false);
            try {
                format.parse(date);
            } catch (ParseException e) {
                return false;
            }
        }
        return true;
    }

    public static Date getDate(String dateArg) throws ParseException {
        Date date;
        if (isValidDuration(dateArg)) {
            int dateRange = getMinutes(dateArg);
            date = DateUtils.addMinutes(new Date(), dateRange);
        } else {
            SimpleDateFormat format = new SimpleDateFormat(JQLConstants.YYYY_MM_DD);
            date = format.parse(dateArg);
        }
        return date;
    }

    public static int getMinutes(String duration) {
        boolean negative = false;
        int time = 0;
        if (duration.startsWith("-")) {
            negative = true;
            duration = duration.substring(1);
        }
        String[] parts = duration.split(" ");
        // Each part adds its count times the unit's length in minutes, with a year taken as 365
        // days; "-1w 2d" gives 10080 + 2880, returned as -12960. A part with none of the letters
        // adds nothing, and non-digits before the letter make parseInt throw
        // NumberFormatException.
        for (String part : parts) {
            if (part.contains(YEAR)) {
                String years = part.substring(0, part.indexOf(YEAR));
                time += Integer.parseInt(years) * 365 * 24 * 60;
            } else if (part.contains(WEEK)) {
                String weeks = part.substring(0, part.indexOf(WEEK));
                time += Integer.parseInt(weeks) * 7 * 24 * 60;
            } else if (part.contains(DAYS)) {
                String days = part.substring(0, part.indexOf(DAYS));
                time += Integer.parseInt(days) * 24 * 60;
            } else if (part.contains(HOURS)) {
                String hours = part.substring(0, part.indexOf(HOURS));
                time += Integer.parseInt(hours) * 60;
            } else if (part.contains(MINUTES)) {
                String minutes = part.substring(0, part.indexOf(MINUTES));
                time += Integer.parseInt(minutes);
            }
        }
        return negative ? -time : time;
    }

    public static boolean isValidDuration(String duration) {
        if (duration.startsWith("-")) {
            duration = duration.substring(1);
        }
        // One leading minus is allowed, and every part must then be digits plus a single unit
        // letter, so an empty string, or a double space that leaves an empty part, is not a
        // duration.
        String[] parts = duration.split(" ");
        for (String part : parts) {
            if (!Pattern.matches("[0-9]+y", part) && !Pattern.matches("[0-9]+w", part) && !Pattern.matches("[0-9]+d", part) &&
                    !Pattern.matches("[0-9]+h", part) && !Pattern.matches("[0-9]+m", part)) {
                return false;
            }
        }
        return true;
    }
}
