/*
 * Passes an AR/AP data set through only when the type is allside, customer or supplier and the
 * period is in the list `getPaymentDays` builds for the query date. Otherwise it returns an empty
 * set with the same row meta. Example: months 2 with a query date in March accepts the February
 * and January periods.
 */
package kd.tmc.tda.common.helper;

import java.util.Arrays;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 应收应付分析公共方法
 */
public class AccountReceiveAndPayableHelper {

    /**
     * 账期在查询日期上月起往前months个账期内且客商类型有效时返回原数据，否则返回同结构的空数据
     */
    public static DataSet getAfterFilterDataSet(DataSet ds, String custsupptype, String paymentday, int months, Map<String, Object> paramMap) {
        boolean validType = Arrays.asList("allside", "customer", "supplier").contains(custsupptype);
        if (validType && ArapDataSetHelper.getPaymentDays(DecisionAnlsHelper.getQueryDate(paramMap), months).contains(paymentday)) {
            return ds;
        }
        return DecisionAnlsHelper.createEmptyDataSet(ds.getRowMeta());
    }
}
