/*
 * Builds receipt and payment transaction counts by area for three periods. Day counts come from
 * detail rows, one count per row; month and year counts come from the summary's creditcount and
 * debitcount. Each period is summed per company, area, currency and sumtype, then merged and
 * summed per area and sumtype, and empty rows are removed. The raw area code is kept in param,
 * which drives linkage to tda_settlecountflowrpt.
 */
package kd.tmc.tda.report.settle.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleConst;
import kd.tmc.tda.report.settle.common.SettleMgHelper;

/**
 * 收付款笔数流向 轻分析数据插件
 */
public class SettleCountFlowQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * The grouping order fixes the column order, which keeps the three period sets
     * union-compatible.
     */
    private static final String [] GROUP_PROPS = new String[] {"company", "areaRange", "currency", "sumtype"};

    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{ "intflow", ResManager.loadKDString("流入笔数", "SettleCountFlowQingDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(),false });
        field.add(new Object[]{ "outflow", ResManager.loadKDString("流出笔数", "SettleCountFlowQingDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(),false });
        field.add(new Object[]{ "areaRange", ResManager.loadKDString("区域", "SettleCountFlowQingDataPlugin_4", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        field.add(new Object[]{ "sumtype", ResManager.loadKDString("汇总类型", "SettleCountFlowQingDataPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        field.add(new Object[]{ "param", ResManager.loadKDString("参数", "SettleCountFlowQingDataPlugin_6", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        field.add(new Object[]{ "areaRangeCode", ResManager.loadKDString("区域编码", "SettleAmtFlowQingDataPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> queryParam) {
        Long orgViewId = ((DynamicObject)queryParam.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParam);
        Long baseCurrencyId = (Long) queryParam.get("basecurrency");

        Map<String,Object> dateMap = new HashMap<>(2);

        // Each row counts once, on one side only. For example, creditamount 500 with debitamount 0
        // gives intflow 1 and outflow 0; the filter below ensures exactly one side is non-zero.
        String sic = "company, currency, case when creditamount <> 0 and debitamount = 0 then 1 else 0 end as intflow, "
                + "case when creditamount = 0 and debitamount <> 0 then 1 else 0 end as outflow,"
                + "'currday' as sumtype, areaRange";
        DataSet currDayDs = SettleDataHelper.queryTransDetail(getClass().getName(), orgViewId, baseCurrencyId,
                queryDate, getOrgIds(queryParam), "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)")
                .select(sic);
        // Summing these flags yields the number of inflow and outflow transactions of the day in
        // each group.
        DataSet currDayCountDs = currDayDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").finish();

        String currMonthSic = "org as company, org_name, 'currmonth' as sumtype, currency, areaRange, creditcount as intflow, debitcount as outflow";
        DataSet transDetails = SettleDataHelper.queryTransDetailsSummary(getClass().getName(), orgViewId, baseCurrencyId,
                getOrgIds(queryParam), queryDate);
        // copy() lets transDetails be read again for the year filter below. Both filters put their
        // parameters into the shared dateMap.
        DataSet currMonthDs = transDetails.copy().filter(SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap), dateMap).select(currMonthSic);
        // org_name is not a grouping key, so it drops out and the columns match the day set for
        // union.
        DataSet currMonthCountDs = currMonthDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").finish();

        String currYearSic = "org as company, org_name, 'curryear' as sumtype, currency, areaRange, creditcount as intflow, debitcount as outflow";

        DataSet currYearDs = transDetails.filter(SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap), dateMap).select(currYearSic);
        DataSet currYearGroupDs = currYearDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").finish();

        DataSet allSet = currDayCountDs.union(currMonthCountDs).union(currYearGroupDs);
        // Company and currency are summed away, leaving one row per area and sumtype.
        DataSet groupDs = allSet.groupBy(new String[] {"areaRange", "sumtype"}).sum("intflow").sum("outflow").finish();
        groupDs = DecisionAnlsHelper.removeNoDataTreeDs(groupDs, getSumFieldNames(), false);
        // The raw area code is copied into param and areaRangeCode before updateField overwrites
        // areaRange with display text, so linkage keeps the code.
        groupDs = groupDs.addFields(new String[] {"areaRange", "areaRange"}, new String[]{"param", "areaRangeCode"});
        // Only 'domestic' and 'overseas' receive display texts from SettleConst.
        return groupDs.updateField("areaRange", "case when areaRange = 'domestic' then '"
                + SettleConst.getDomesticType() + "' when areaRange = 'overseas' then '" + SettleConst.getForeignType() + "' end");
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_settlecountflowrpt");
    }

    private List<String> getSumFieldNames() {
        // These are the count columns passed to removeNoDataTreeDs for its no-data check.
        List<String> fields = new ArrayList<>(2);
        fields.add("intflow");
        fields.add("outflow");
        return fields;
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Linkage ids therefore hold param values, which are raw area codes or 'all'.
        return "param";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);

        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_settlecountflowrpt");
        Map<String, Object> customParams = new HashMap<>(4);
        // The full ids list is passed on as the area filter.
        customParams.put("areaRange", ids);

        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view, parameter);
    }
    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache,
        Map<String, Object> ruleParams) {
        // Uses the clicked area, or 'all' when none is selected. The singleton list matches the
        // list form that fireLinkageInfo passes.
        String selectKeyStr = super.getSelectKey(clickArgs, "areaRange", "all");
        param.getCustomParams().put("areaRange", Collections.singletonList(selectKeyStr));
    }
}
