/*
 * Queries AR/AP rows from tda_arapdata and stores or reads top customer and supplier results in
 * tda_custsupprecord. The data queries take org ids and the query date from `paramMap`. The record
 * methods select rows by org view, org, report type, payment period and customer/supplier type
 * through one shared filter, so a result saved under those values is what `existRecord` and the
 * two read methods find. The list results are saved per sub-org with rank 11 for the remainder,
 * while the chart results are saved under sub-org 0 with ranks in data set order.
 */
package kd.tmc.tda.report.arap.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 应收应付数据查询及前十客商结果记录
 */
public class ArapDataSetHelper {

    private static final String ARAP_ENTITY = "tda_arapdata";

    private static final String RECORD_ENTITY = "tda_custsupprecord";

    /**
     * 其他客商的排名序号
     */
    private static final int OTHER_SORTNUM = 11;

    /**
     * 本期往来数据，客商字段按单据类型命名为客户或供应商的id、名称
     */
    public static DataSet queryArapCustSuppData(String algoKey, Map<String, Object> paramMap, String custsupptype, String paymentDay, String billType) {
        // Bill type ar_finarbill names the columns customerid and customername; any other bill
        // type names them supplierid and suppliername.
        String prefix = "ar_finarbill".equals(billType) ? "customer" : "supplier";
        QFilter filter = new QFilter("org.id", "in", DecisionAnlsHelper.getOrgIds(paramMap))
                .and("billtype", "=", billType).and("paymentday", "=", paymentDay);
        // allside covers both types, so no type condition is added for it.
        if (!"allside".equals(custsupptype)) {
            filter.and("custsupptype", "=", custsupptype);
        }
        String props = "billtype, paymentday, custsupptype, org.id orgid, org.name orgname, custsuppid " + prefix + "id, custsuppname " + prefix + "name, amount, count";
        return QueryServiceHelper.queryDataSet(algoKey, ARAP_ENTITY, props, filter.toArray(), null);
    }

    /**
     * 查询日期上月及之前共months个账期的汇总数据
     */
    public static DataSet queryArapSummaryData(String algoKey, Map<String, Object> paramMap, int months) {
        // The payment period list is the same one `getPaymentDays` gives
        // `AccountReceiveAndPayableHelper`, so both agree on which periods count.
        QFilter filter = new QFilter("org.id", "in", DecisionAnlsHelper.getOrgIds(paramMap))
                .and("paymentday", "in", getPaymentDays(DecisionAnlsHelper.getQueryDate(paramMap), months));
        return QueryServiceHelper.queryDataSet(algoKey, ARAP_ENTITY, "org.id orgid, billtype, paymentday, custsupptype, amount, count", filter.toArray(), null);
    }

    /**
     * 查询日期上月起往前months个账期（yyyy-MM）
     */
    public static List<String> getPaymentDays(Date queryDate, int months) {
        List<String> paymentDays = new ArrayList<>(months);
        // Periods run backwards from the month before the query date: months 3 with a query date
        // in May gives April, March and February, in that order. Months 0 gives an empty list.
        for (int i = 1; i <= months; i++) {
            paymentDays.add(DateUtils.formatString(DateUtils.getFirstDateOfAnyMonth(queryDate, -i), "yyyy-MM"));
        }
        return paymentDays;
    }

    public static boolean existRecord(Long orgViewId, Long orgId, String rptType, String paymentDay, String custsupptype) {
        return QueryServiceHelper.exists(RECORD_ENTITY, getRecordFilter(orgViewId, orgId, rptType, paymentDay, custsupptype));
    }

    public static DataSet queryCustSupListDataSet(Long orgViewId, Long orgId, String rptType, String paymentDay, String custsupptype) {
        // List records come back in id order, that is, in the order they were saved.
        return QueryServiceHelper.queryDataSet(ArapDataSetHelper.class.getName(), RECORD_ENTITY, "id, suborg, sortnum, custsuppid, custsuppname, amount",
                getRecordFilter(orgViewId, orgId, rptType, paymentDay, custsupptype), "id");
    }

    public static DataSet queryCustSupQingDataSet(Long orgViewId, Long orgId, String rptType, String paymentDay, String custsupptype) {
        // Chart records come back ordered by rank.
        return QueryServiceHelper.queryDataSet(ArapDataSetHelper.class.getName(), RECORD_ENTITY, "custsuppid, custsuppname, amount, custsupptype, paymentday, sortnum",
                getRecordFilter(orgViewId, orgId, rptType, paymentDay, custsupptype), "sortnum");
    }

    /**
     * 保存报表结果：每个组织（合计行为0）保存前十客商金额（序号1-10）及其他客商金额（序号11）
     */
    public static void saveCustSuppListRecord(Long orgViewId, Long orgId, String rptType, String paymentDay, String custsupptype,
                                              DataSet resultDs, Map<String, Pair<Long, String>> topCustSupp, List<String> amountFields) {
        List<DynamicObject> records = new ArrayList<>(16);
        for (Row row : resultDs) {
            // A row with no orgid is stored as sub-org 0.
            long subOrg = row.get("orgid") == null ? 0L : row.getLong("orgid");
            for (Map.Entry<String, Pair<Long, String>> entry : topCustSupp.entrySet()) {
                // Each row gets one record per `topCustSupp` entry, in the map's order. The rank
                // is the key's text from index 3, so "abc7" gives 7, and non-numeric text throws
                // NumberFormatException. The amount comes from the column named
                // `amountFields.get(2)` followed by the key: "amt" and "abc7" read "amtabc7".
                records.add(newRecord(orgViewId, orgId, rptType, paymentDay, custsupptype, subOrg, Integer.parseInt(entry.getKey().substring(3)),
                        entry.getValue().getKey(), entry.getValue().getValue(), row.get(amountFields.get(2) + entry.getKey())));
            }
            // The remainder row has rank 11, id 0 and the name "other", and takes its amount from
            // `amountFields.get(0)`.
            records.add(newRecord(orgViewId, orgId, rptType, paymentDay, custsupptype, subOrg, OTHER_SORTNUM, 0L, "other", row.get(amountFields.get(0))));
        }
        // All records are saved in one call. Nothing here removes records saved earlier under the
        // same key.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 保存图表结果，客商类型及账期保存为查询的编码
     */
    public static void saveCustSuppQingRecord(Long orgViewId, Long orgId, String rptType, String paymentDay, String custsupptype, DataSet ds) {
        List<DynamicObject> records = new ArrayList<>(10);
        // Ranks are given in data set order starting at 1, so the caller must pass `ds` already
        // sorted by rank. Every record is stored under sub-org 0.
        int sortNum = 1;
        for (Row row : ds) {
            records.add(newRecord(orgViewId, orgId, rptType, paymentDay, custsupptype, 0L, sortNum++,
                    row.getLong("custsuppid"), row.getString("custsuppname"), row.get("amount")));
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /**
     * 客商类型编码转为名称
     */
    public static DataSet updateCustsuppTypeAndPaymentDay(DataSet ds) {
        // Only custsupptype is rewritten. customer, supplier and allside become localized labels,
        // and any other value stays as it is.
        return ds.updateField("custsupptype", "case when custsupptype = 'customer' then '"
                + ResManager.loadKDString("客户", "ArapDataSetHelper_0", "tmc-tda-report") + "' when custsupptype = 'supplier' then '"
                + ResManager.loadKDString("供应商", "ArapDataSetHelper_1", "tmc-tda-report") + "' when custsupptype = 'allside' then '"
                + ResManager.loadKDString("全部", "ArapDataSetHelper_2", "tmc-tda-report") + "' else custsupptype end");
    }

    /**
     * 联查参数：点击的参数为 客商类型_账期
     */
    public static void setParameterFilter(List<String> ids, ReportShowParameter param) {
        // Only the first id is used. It is split at its first underscore, so "customer_P" gives
        // type "customer" and period "P", while "a_b_c" gives "a" and "b_c". An id without an
        // underscore throws ArrayIndexOutOfBoundsException.
        String[] typeAndPeriod = ids.get(0).split("_", 2);
        param.getCustomParams().put("custsupptype", typeAndPeriod[0]);
        param.getCustomParams().put("paymentDay", typeAndPeriod[1]);
    }

    private static QFilter[] getRecordFilter(Long orgViewId, Long orgId, String rptType, String paymentDay, String custsupptype) {
        return new QFilter("orgview", "=", orgViewId).and("org", "=", orgId).and("rpttype", "=", rptType)
                .and("paymentday", "=", paymentDay).and("custsupptype", "=", custsupptype).toArray();
    }

    private static DynamicObject newRecord(Long orgViewId, Long orgId, String rptType, String paymentDay, String custsupptype,
                                           long subOrg, int sortNum, Long custSuppId, String custSuppName, Object amount) {
        // The object is built but not saved; the two save methods collect these objects and save
        // them together.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD_ENTITY);
        record.set("orgview", orgViewId);
        record.set("org", orgId);
        record.set("rpttype", rptType);
        record.set("paymentday", paymentDay);
        record.set("custsupptype", custsupptype);
        record.set("suborg", subOrg);
        record.set("sortnum", sortNum);
        record.set("custsuppid", custSuppId);
        record.set("custsuppname", custSuppName);
        record.set("amount", amount);
        return record;
    }
}
