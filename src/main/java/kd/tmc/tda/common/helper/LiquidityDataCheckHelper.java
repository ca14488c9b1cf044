/*
 * Finds the most recent month that has liquidity bills for the org view. It starts at the query
 * date and steps back one month at a time.
 */
package kd.tmc.tda.common.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.liquidity.helper.LiquidityDateHelper;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 流动性指标数据检查
 */
public class LiquidityDataCheckHelper {

    public static final String[] INDICATOR_FIELDS = new String[]{"assetsdebtrate", "intdebtrate", "quickratio", "flowratio",
            "intcoverratio", "duethreemonthamt", "fundduethreemthratio", "duethreemonthratio"};

    /**
     * 查询日期上月没有流动性数据时，逐月往前（最多12个月）找到有数据的日期；都没有时返回查询日期
     */
    public static Date getRealQueryDate(Map<String, Object> paramMap) {
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // `i` runs from 0 to 12, so 13 dates are checked, the unshifted query date first.
        // `getYearAndMonth` turns each date into the accounting year and period that are matched.
        // If no date has a bill, the unshifted query date is returned.
        for (int i = 0; i <= 12; i++) {
            Date date = DateUtils.addMonths(queryDate, -i);
            Map<String, Integer> periodMap = LiquidityDateHelper.getYearAndMonth(date);
            QFilter filter = new QFilter("orgview.id", "=", orgViewId).and("accountyear", "=", periodMap.get("year"))
                    .and("accountperiod", "=", periodMap.get("month"));
            if (QueryServiceHelper.exists("tda_liquiditybill", filter.toArray())) {
                return date;
            }
        }
        return queryDate;
    }
}
