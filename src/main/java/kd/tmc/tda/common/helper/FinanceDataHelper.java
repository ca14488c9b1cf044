/*
 * Reads tda_financedata for the given orgs and base currency, keeping only financing that is live
 * on the day: started on or before it, and expiring after it or with no expiry date. Example: for
 * day D, a loan starting on D and expiring on D+1 is kept, while one expiring on D is dropped.
 */
package kd.tmc.tda.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 融资数据查询
 */
public class FinanceDataHelper {

    private static final String SELECT_FIELDS = "org.id org, repayamount, rowoffset, coloffset, loanrate, isequity, isoutgroup, "
            + "financetype, sourcetype, creditortype, startintdate, expiredate, basecurrency";

    /**
     * 组织在日期存续（已起息、未到期）的本位币融资数据
     */
    public static DataSet getFinanceDataSet(String algoKey, List<Long> orgIds, Date date, Long baseCurrency, Long orgViewId, Long orgId) {
        Date day = DateUtils.truncate(date, Calendar.DATE);
        QFilter filter = new QFilter("org.id", "in", orgIds).and("basecurrency", "=", baseCurrency)
                .and("startintdate", "<=", day).and(new QFilter("expiredate", ">", day).or("expiredate", "is null", null));
        return QueryServiceHelper.queryDataSet(algoKey, "tda_financedata", SELECT_FIELDS, filter.toArray(), null);
    }
}
