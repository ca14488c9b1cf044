/*
 * Derives a reporting period from a query date: the month before it with its year, the year before
 * that, and the month before that month.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 流动性指标期间
 */
public class LiquidityDateHelper {

    /**
     * 查询日期上月的年(year)、月(month)，上年(lastyear)及上一个月(lastmonth)
     */
    public static Map<String, Integer> getYearAndMonth(Date queryDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(queryDate);
        // Example: a query in January yields month 12 of the prior year, with lastmonth 11.
        calendar.add(Calendar.MONTH, -1);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the added one.
        int month = calendar.get(Calendar.MONTH) + 1;
        Map<String, Integer> periodMap = new HashMap<>(4);
        periodMap.put("year", year);
        periodMap.put("month", month);
        periodMap.put("lastyear", year - 1);
        periodMap.put("lastmonth", month == 1 ? 12 : month - 1);
        return periodMap;
    }

    /**
     * 上一个月所在的年
     */
    public static int getLastPeriodYear(Map<String, Integer> periodMap) {
        // When month is 1, the previous month is December of lastyear.
        return periodMap.get("month") == 1 ? periodMap.get("lastyear") : periodMap.get("year");
    }
}
