/*
 * Builds a lower-bound bizdate filter for the current month or the current year.
 */
package kd.tmc.tda.report.settle.common;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 结算分析日期条件
 */
public class SettleMgHelper {

    /**
     * 本月(currmonth)或本年(curryear)的交易日期条件，起始日期放入dateMap
     */
    public static String getDateFilterStr(String type, Date date, Map<String, Object> dateMap) {
        String key = type + "start";
        // Any type other than currmonth truncates to the year; the caller must pass dateMap, keyed
        // by the type plus start, as the filter parameters.
        dateMap.put(key, DateUtils.truncate(date, "currmonth".equals(type) ? Calendar.MONTH : Calendar.YEAR));
        return "bizdate >= " + key;
    }
}
