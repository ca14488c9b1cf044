/*
 * Lists the ten counterparties with the largest external receivable or payable amount for one
 * period and counterparty type, and opens a linked detail report on click. getDataSet first looks
 * for a saved result keyed by org view, org, report type, period and type, and returns it with
 * renamed columns. Without a saved result it queries, applies an extension filter, groups and
 * keeps the top ten. filterResultDataSet saves a processed result only when no record exists yet,
 * so later calls read the stored one. Subclasses supply the bill type, the id and name fields, the
 * report type and the link form.
 */
package kd.tmc.tda.report.arap.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.AccountReceiveAndPayableHelper;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 外部应收(应付)TopN客商
 */
public abstract class AbstractExtArApTopCustSuppQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin{

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // A missing type defaults to allside, meaning all counterparty types merged.
        String custsupptype = TdaCommonHelper.getSelectValue(this.getPageCache(), paramMap, "custsupptype");
        if (EmptyUtil.isEmpty(custsupptype)) {
            custsupptype = "allside";
        }
        String paymentday = TdaCommonHelper.getSelectValue(this.getPageCache(), paramMap, "paymentday");
        // Without a selected period the default is the month derived from the query date with
        // offset -1, formatted yyyy-MM. filterResultDataSet repeats the same defaults so both
        // methods build the same record key.
        if (EmptyUtil.isEmpty(paymentday)) {
            Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
            Date lastMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -1);
            paymentday = DateUtils.formatString(lastMonth, "yyyy-MM");
        }
        long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");

        // Index 0 is the id field and index 1 the name field. The list must be fresh and mutable
        // because two entries are appended below.
        List<String> custSuppFieldNames = getCustSuppFieldName();
        String propertyName = custSuppFieldNames.get(1);
        if (EmptyUtil.isNoEmpty(paymentday)) {
            DataSet existDs = ArapDataSetHelper.queryCustSupQingDataSet(orgViewId, orgId, getRptType(), paymentday, custsupptype);
            if (!existDs.isEmpty()) {
                // Saved records hold generic custsuppid and custsuppname columns; these are copied
                // under the subclass field names so the result has the same columns as a freshly
                // built one.
                return existDs.addFields(new String[]{"custsuppid", "custsuppname", "concat(custsupptype, '_' , paymentday)"}, new String[]{custSuppFieldNames.get(0), custSuppFieldNames.get(1), "param"});
            }
        }
        DataSet allDs = ArapDataSetHelper.queryArapCustSuppData(this.getClass().getName(), paramMap, custsupptype, paymentday, getBillType());
        // Extension plugins may narrow rows by the counterparty name field; without one, every row
        // passes.
        allDs = allDs.filter(buildExtendFilter(propertyName));
        if("allside".equals(custsupptype)){
            // Merges all types under one label so the grouping below yields one row per
            // counterparty.
            allDs = allDs.updateField("custsupptype", "'allside'");
        }
        custSuppFieldNames.add("custsupptype");
        custSuppFieldNames.add("paymentday");
        // Groups by id, name, type and period, sums amount, sorts descending and keeps the ten
        // largest rows.
        DataSet dataSet = allDs
                .groupBy(custSuppFieldNames.toArray(new String[0]))
                .sum("amount")
                .finish()
                .orderBy(new String[]{"amount desc"})
                .top(10);
        dataSet = dataSet.addField("concat(custsupptype, '_' , paymentday)", "param");
        dataSet = ArapDataSetHelper.updateCustsuppTypeAndPaymentDay(dataSet);
        return dataSet;
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
        String custsupptype = TdaCommonHelper.getSelectValue(this.getPageCache(), paramMap, "custsupptype");
        if (EmptyUtil.isEmpty(custsupptype)) {
            custsupptype = "allside";
        }
        String paymentday = TdaCommonHelper.getSelectValue(this.getPageCache(), paramMap, "paymentday");
        if (EmptyUtil.isEmpty(paymentday)) {
            Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
            Date lastMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -1);
            paymentday = DateUtils.formatString(lastMonth, "yyyy-MM");
        }
        long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");

        List<String> custSuppFieldNames = getCustSuppFieldName();
        String propertyId = custSuppFieldNames.get(0);
        String propertyName = custSuppFieldNames.get(1);

        // A saved record means getDataSet already returned processed rows, so they pass through
        // untouched.
        if (ArapDataSetHelper.existRecord(orgViewId, orgId, getRptType(), paymentday, custsupptype)) {
            return ds;
        }
        DataSet result = AccountReceiveAndPayableHelper.getAfterFilterDataSet(ds, custsupptype, paymentday, 12, paramMap);
        // The subclass id and name are copied into custsuppid and custsuppname, matching what
        // getDataSet reads back; a copy is saved and result itself is returned.
        ArapDataSetHelper.saveCustSuppQingRecord(orgViewId, orgId, getRptType(), paymentday, custsupptype, result.copy().addFields(new String[]{propertyId, propertyName}, new String[]{"custsuppid", "custsuppname"}));
        return result;
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList(getLinkFormId());
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(getLinkFormId());

        // The clicked ids become the filter of the linked report, whose form id comes from the
        // subclass.
        ArapDataSetHelper.setParameterFilter(ids, parameter);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> paramMap){
        // Passes period and type from paramMap to the linked report; the custom key paymentDay
        // differs in case from the paramMap key paymentday.
        param.setFormId(getLinkFormId());
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("paymentDay", paramMap.get("paymentday"));
        customParams.put("custsupptype", paramMap.get("custsupptype"));
        param.setCustomParams(customParams);
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        return "param";
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("amount");
    }

    /**
     * Uses the first object the extension point returns when it is not empty; otherwise returns a
     * filter that accepts every row.
     */
    private FilterFunction buildExtendFilter(String propertyName) {
        PluginProxy<IArApTopCustSuppInterface> pluginProxy = PluginProxy.create(IArApTopCustSuppInterface.class, "kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface");
        List<Object> filterFunctions = pluginProxy.callReplace(extPlugin -> extPlugin.buildExtendFilter(propertyName));
        if (EmptyUtil.isNoEmpty(filterFunctions) && EmptyUtil.isNoEmpty(filterFunctions.get(0))) {
            return (FilterFunction)filterFunctions.get(0);
        }
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return true;
            }
        };
    }

    protected abstract String getBillType();

    /**
     * Must return a new mutable list with the id field at index 0 and the name field at index 1.
     */
    protected abstract List<String> getCustSuppFieldName();

    protected abstract String getRptType();

    protected abstract String getLinkFormId();
}
