/*
 * Builds two queries on settlement transactions, both limited to the org list and the base
 * currency: one day's detail from tda_transdetail, and a summary from the start of the year to
 * that day from tda_transsummary.
 */
package kd.tmc.tda.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.tda.report.settle.common.SettleConst;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 结算交易数据查询
 */
public class SettleDataHelper {

    /**
     * 组织在日期当天的本位币交易明细
     */
    public static DataSet queryTransDetail(String algoKey, Long orgViewId, Long baseCurrencyId, Date date, List<Long> orgIds, String queryKey) {
        Date day = DateUtils.truncate(date, Calendar.DATE);
        QFilter filter = new QFilter("company.id", "in", orgIds).and("basecurrency", "=", baseCurrencyId).and("bizdate", "=", day);
        // Company id is selected twice, as company and as orgid. Region is derived from areaRange,
        // with domestic and overseas mapped to the `SettleConst` labels; any other areaRange gives
        // null, since the case has no else.
        String props = "company.id company, currency.id currency, currency.name currencyname, company.id orgid, company.name orgname, bizdate, "
                + "creditamount, debitamount, oppname, usage, entityname, areaRange, case when areaRange = 'domestic' then '"
                + SettleConst.getDomesticType() + "' when areaRange = 'overseas' then '" + SettleConst.getForeignType() + "' end region";
        // The algo key is suffixed with `queryKey`: "a" and "b" give "a.b".
        return QueryServiceHelper.queryDataSet(algoKey + "." + queryKey, "tda_transdetail", props, filter.toArray(), null);
    }

    /**
     * 组织本年初至日期当天的本位币交易汇总
     */
    public static DataSet queryTransDetailsSummary(String algoKey, Long orgViewId, Long baseCurrencyId, List<Long> orgIds, Date date) {
        Date day = DateUtils.truncate(date, Calendar.DATE);
        // Both ends are inclusive and truncated, from midnight at the start of the date's year
        // through midnight of the day itself.
        QFilter filter = new QFilter("org.id", "in", orgIds).and("basecurrency", "=", baseCurrencyId)
                .and("bizdate", ">=", DateUtils.truncate(date, Calendar.YEAR)).and("bizdate", "<=", day);
        String props = "org.id org, org.name org_name, currency.id currency, areaRange, bizdate, creditamount, debitamount, creditcount, debitcount";
        return QueryServiceHelper.queryDataSet(algoKey, "tda_transsummary", props, filter.toArray(), null);
    }
}
