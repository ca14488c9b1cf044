/*
 * Filters interest-bearing liability rows by statistic type, relative to the query date.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 有息负债分布
 */
public class FinanceInterestBearLiaDisHelper {

    /**
     * 按统计类型筛选：全部不筛选，本年起息只保留查询日期当年起息的数据
     */
    public static DataSet dealStartintdateByType(DataSet ds, Date queryDate, String statisticsType) {
        // Only ALL skips filtering; any other type, null included, keeps rows whose startintdate
        // falls in the year of the query date.
        if (FinanceStatisticTypeEnum.ALL.getValue().equals(statisticsType)) {
            return ds;
        }
        // The lower bound is the first instant of the year, inclusive; the upper bound is the
        // first instant of the next year, exclusive.
        Date yearStart = DateUtils.truncate(queryDate, Calendar.YEAR);
        Map<String, Object> params = new HashMap<>(2);
        params.put("yearstart", yearStart);
        params.put("nextyearstart", DateUtils.addYears(yearStart, 1));
        return ds.filter("startintdate >= yearstart and startintdate < nextyearstart", params);
    }
}
