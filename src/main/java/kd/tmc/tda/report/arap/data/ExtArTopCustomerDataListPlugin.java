/*
 * Supplies the receivables side of the ranking report: customer id and name fields, the receivable
 * bill type, the aramount_ field names and the report types for saved and clearing rankings.
 * getColumns reads the rank map left by the data pass and builds one captioned column group per
 * customer, then an other-customers group and the receivable total column.
 */
package kd.tmc.tda.report.arap.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 前十客户插件
 */
public class ExtArTopCustomerDataListPlugin extends AbstractExtArApTopCustSuppDataListPlugin {

    private static final String AR_OTHER_CUSTOMER_FIELD = "aramount_other_customer";
    private static final String AR_SUB_TOTAL_FIELD = "aramount_sub_total";
    private static final String AR_PREFIX_FIELD = "aramount_";



    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        Map<String, Pair<Long, String>> topTenCustomer = (Map<String, Pair<Long, String>>) getQueryParam().getCustomParam().get(TOP_MAP);
        // No rank map means no data pass has run or no ranking was found, and the columns are
        // returned unchanged.
        if(EmptyUtil.isEmpty(topTenCustomer)){
            return columns;
        }

        // Appended last, so the ordered map shows it after the ranks; its key matches
        // aramount_other_customer. Only the name of each pair is used below.
        topTenCustomer.put("other_customer", Pair.of(99L, ResManager.loadKDString("其他客户", "ExtArTopCustomerDataListPlugin_0",
                "tmc-tda-report", new Object[0])));

        //动态列名和客户名称
        for(Map.Entry<String, Pair<Long, String>> entry: topTenCustomer.entrySet()){
            ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
            String rank = entry.getKey();
            String customerName = entry.getValue().getValue();
            // The key joins the prefix and rank, for example top3 gives aramount_top3, matching
            // the pivoted data field.
            String arAmountKey = AR_PREFIX_FIELD + rank;
            reportColumnGroup.setFieldKey(rank);
            reportColumnGroup.setCaption(new LocaleString(customerName));
            reportColumnGroup.getChildren().add(createColumn(arAmountKey, ResManager.loadKDString("应收金额", "ExtArTopCustomerDataListPlugin_1",
                    "tmc-tda-report", new Object[0])));
            columns.add(reportColumnGroup);
        }

        ReportColumn column = createColumn(AR_SUB_TOTAL_FIELD, ResManager.loadKDString("应收账款合计", "ExtArTopCustomerDataListPlugin_2",
                "tmc-tda-report", new Object[0]));
        columns.add(column);

        return columns;
    }

    @Override
    protected String getBillType() {
        return "ar_finarbill";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        List<String> list = new ArrayList<>(5);
        list.add("customerid");
        list.add("customername");
        return list;
    }

    @Override
    protected List<String> getArApAmountFields() {
        // The base class reads these by position: other field, total field, then rank prefix.
        return Arrays.asList(AR_OTHER_CUSTOMER_FIELD,AR_SUB_TOTAL_FIELD,AR_PREFIX_FIELD);
    }

    @Override
    protected String getRptType() {
        return "tda_extartopcustrpt";
    }

    @Override
    protected String getQingRptType() {
        return "tda_extartopcustqingrpt";
    }

}
