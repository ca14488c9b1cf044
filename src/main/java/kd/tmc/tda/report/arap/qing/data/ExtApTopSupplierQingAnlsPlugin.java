/*
 * Supplies the payable side of the top-ten counterparty analysis. It provides the supplier
 * columns, the payable bill type, the report type that keys saved results, and the linked detail
 * form. The base class does all the querying, caching and linkage with these values.
 */
package kd.tmc.tda.report.arap.qing.data;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 外部应付TopN供应商
 */
public class ExtApTopSupplierQingAnlsPlugin extends AbstractExtArApTopCustSuppQingAnlsPlugin{

    @Override
    protected List<Object[]> getColumnItems(){
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"suppliername", ResManager.loadKDString("供应商名称", "ExtApTopSupplierQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount", ResManager.loadKDString("应付金额", "ExtApTopSupplierQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"param", ResManager.loadKDString("参数", "ExtApTopSupplierQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"paymentday", ResManager.loadKDString("账期", "ExtApTopSupplierQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected String getBillType(){
        return "ap_finapbill";
    }

    @Override
    protected String getLinkFormId() {
        return "tda_extaptopsupprpt";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        // A fresh ArrayList on each call, because the base class appends type and period to it.
        // The order makes supplierid the id and suppliername the name.
        List<String> list = new ArrayList<>(5);
        list.add("supplierid");
        list.add("suppliername");
        return list;
    }

    @Override
    protected String getRptType() {
        // Part of the saved record key, which keeps supplier results apart from customer results.
        return "tda_extaptopsuppqingrpt";
    }
}
