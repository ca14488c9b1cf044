/*
 * Supplies the receivable side of the top-ten counterparty analysis. It provides the customer
 * columns, the receivable bill type, the report type that keys saved results, and the linked
 * detail form. The base class does all the querying, caching and linkage with these values.
 */
package kd.tmc.tda.report.arap.qing.data;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;

/**
 * 外部应收TopN客户
 */
public class ExtArTopCustomerQingAnlsPlugin extends AbstractExtArApTopCustSuppQingAnlsPlugin{

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();

        fields.add(new Object[]{"customername", ResManager.loadKDString("客户名称", "ExtArTopCustomerQingAnlsPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount", ResManager.loadKDString("应收金额", "ExtArTopCustomerQingAnlsPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"param", ResManager.loadKDString("参数", "ExtArTopCustomerQingAnlsPlugin_3", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"paymentday", ResManager.loadKDString("账期", "ExtArTopCustomerQingAnlsPlugin_4", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return fields;
    }

    @Override
    protected String getBillType() {
        return "ar_finarbill";
    }

    @Override
    protected String getLinkFormId() {
        return "tda_extartopcustrpt";
    }

    @Override
    protected List<String> getCustSuppFieldName() {
        // A fresh ArrayList on each call, because the base class appends type and period to it.
        // The order makes customerid the id and customername the name.
        List<String> list = new ArrayList<>(5);
        list.add("customerid");
        list.add("customername");
        return list;
    }

    @Override
    protected String getRptType() {
        return "tda_extartopcustqingrpt";
    }
}
