/*
 * Builds twelve months of trend data for a dashboard chart from the monthly liquidity records of
 * one org view and org. Each month's interest-bearing debt and equity amounts are read, the three
 * ratios are multiplied by 100 into percentages, and two warning-line values from system
 * parameters are added as constant columns. Months without a record get a zero row, and the result
 * is sorted by month. getCordon supplies the warning-line values both as literals in the select
 * list and as numbers in the filler rows.
 */
package kd.tmc.tda.report.synthesis.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 综合看板图表数据
 */
public class SynthesisChartDataHelper {

    /**
     * 查询日期上月起往前12个月的有息负债、权益工具及各比率（百分数），警戒线取系统参数
     */
    public static DataSet queryChartData(String algoKey, Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        List<String> months = ArapDataSetHelper.getPaymentDays(queryDate, 12);
        Collections.reverse(months);
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        QFilter filter = new QFilter("orgview.id", "=", orgViewId).and("org.id", "=", orgId);
        String assetsCordon = getCordon("assetscordon");
        String intDebtCordon = getCordon("intdebtcordon");
        // dateCol must match the "yyyy-MM" strings in months for both the in-filter and the zero
        // fill, so single-digit periods get a leading zero: year 2026, period 3 gives "2026-03",
        // and period 11 gives "2026-11". The warning values are inlined as numeric literals so
        // that every returned row carries them.
        String props = "concat(accountyear, '-', case when accountperiod < 10 then '0' else '' end, accountperiod) dateCol, intdebtamt, equityamt, "
                + "assetsdebtrate*100 assetsdebtrate, intdebtrate*100 intdebtrate, intdebtequityrate*100 intdebtequityrate, "
                + assetsCordon + " assetscordon, " + intDebtCordon + " intdebtcordon";
        DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "tda_liquiditybill", props, filter.toArray(), null)
                .filter("dateCol in months", Collections.singletonMap("months", months));
        // 没有数据的月份补零行
        ds = DecisionAnlsHelper.creatAbsentRow(ds, "dateCol", months, 0, () -> new Object[]{null, BigDecimal.ZERO, BigDecimal.ZERO,
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal(assetsCordon), new BigDecimal(intDebtCordon)});
        // Because dateCol is zero-padded, sorting the strings gives calendar order: "2026-03"
        // sorts before "2026-11".
        return ds.orderBy(new String[]{"dateCol"});
    }

    /**
     * Returns a warning-line value as a plain decimal literal, or "0" when the parameter is empty.
     */
    private static String getCordon(String number) {
        String value = SysParamHelper.getParamValue(number);
        // toPlainString keeps exponent forms out of the SQL text, so "1E+2" becomes "100". The
        // same string is parsed again by new BigDecimal for the filler rows. A non-numeric
        // parameter throws NumberFormatException.
        return EmptyUtil.isEmpty(value) ? "0" : new BigDecimal(value).toPlainString();
    }
}
