/*
 * Supplies the payables side of the ranking report: supplier id and name fields, the payable bill
 * type, the apamount_ field names and the report types for saved and clearing rankings. getColumns
 * reads the rank map left by the data pass and builds one captioned column group per supplier,
 * then an other-suppliers group and the payable total column.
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
 * 前十供应商插件
 */
public class ExtApTopSupplierDataListPlugin extends AbstractExtArApTopCustSuppDataListPlugin {

    private static final String AP_OTHER_SUPPLIER_FIELD = "apamount_other_supplier";
    private static final String AP_SUB_TOTAL_FIELD = "apamount_sub_total";
    private static final String AP_PREFIX_FIELD = "apamount_";


    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        Map<String, Pair<Long, String>> topTenSupplier = (Map<String, Pair<Long, String>>) getQueryParam().getCustomParam().get(TOP_MAP);
        // No rank map means no data pass has run or no ranking was found, and the columns are
        // returned unchanged.
        if(EmptyUtil.isEmpty(topTenSupplier)){
            return columns;
        }

        // Appended last, so the ordered map shows it after the ranks; its key matches
        // apamount_other_supplier. Only the name of each pair is used below.
        topTenSupplier.put("other_supplier",Pair.of(99L, ResManager.loadKDString("其他供应商", "ExtApTopSupplierDataListPlugin_0",
                "tmc-tda-report", new Object[0])));


        //动态列名和供应商名称
        for(Map.Entry<String, Pair<Long, String>> entry: topTenSupplier.entrySet()){
            ReportColumnGroup reportColumnGroup = new ReportColumnGroup();
            String rank = entry.getKey();
            String supplierName = entry.getValue().getValue();
            // The key joins the prefix and rank, for example top3 gives apamount_top3, matching
            // the pivoted data field.
            String apAmountKey = AP_PREFIX_FIELD + rank;
            reportColumnGroup.setFieldKey(rank);
            reportColumnGroup.setCaption(new LocaleString(supplierName));
            reportColumnGroup.getChildren().add(createColumn(apAmountKey, ResManager.loadKDString("应付金额", "ExtApTopSupplierDataListPlugin_1",
                    "tmc-tda-report", new Object[0])));
            columns.add(reportColumnGroup);
        }

        ReportColumn column = createColumn(AP_SUB_TOTAL_FIELD, ResManager.loadKDString("应付账款合计", "ExtApTopSupplierDataListPlugin_2",
                "tmc-tda-report", new Object[0]));
        columns.add(column);

        return columns;
    }

    @Override
    protected String getBillType() {
        return "ap_finapbill";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        List<String> list = new ArrayList<>(5);
        list.add("supplierid");
        list.add("suppliername");
        return list;
    }

    @Override
    protected List<String> getArApAmountFields() {
        // The base class reads these by position: other field, total field, then rank prefix.
        return Arrays.asList(AP_OTHER_SUPPLIER_FIELD,AP_SUB_TOTAL_FIELD,AP_PREFIX_FIELD);
    }

    @Override
    protected String getRptType() {
        return "tda_extaptopsupprpt";
    }

    @Override
    protected String getQingRptType() {
        return "tda_extaptopsuppqingrpt";
    }
}
