/*
 * Stand-in for the treasury base library: month boundaries and date formatting.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** First day of the month monthOffset months from date, at 00:00:00.000. */
    public static Date getFirstDateOfAnyMonth(Date date, int monthOffset) {
        return monthStart(date, monthOffset).getTime();
    }

    /** Last day of the month monthOffset months from date, at 00:00:00.000. */
    public static Date getLastDateOfAnyMonth(Date date, int monthOffset) {
        Calendar c = monthStart(date, monthOffset + 1);
        c.add(Calendar.DATE, -1);
        return c.getTime();
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static Calendar monthStart(Date date, int monthOffset) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, monthOffset);
        return c;
    }
}
