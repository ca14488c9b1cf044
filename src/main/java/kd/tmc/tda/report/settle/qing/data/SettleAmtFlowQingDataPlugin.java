/*
 * Builds receipt and payment amount flows by area for three periods: the current day comes from
 * transaction details, and the current month and year come from the transaction summary. Each
 * period is summed per company, area, currency and type, then merged and summed again per area and
 * type. The raw area code is kept in param for linkage. A click either passes the clicked ids to
 * tda_settleamtflowrpt through fireLinkageInfo or sets the selected area, defaulting to all,
 * through updateShowParam.
 */
package kd.tmc.tda.report.settle.qing.data;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.settle.common.SettleConst;
import kd.tmc.tda.report.settle.common.SettleMgHelper;

/**
 * 收付款金额流向 轻分析数据插件
 */
public class SettleAmtFlowQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * These are the grouping keys shared by the three period sums. Their order fixes the column
     * order, which keeps the three grouped sets union-compatible.
     */
    private static final String [] GROUP_PROPS = new String[] {"company", "areaRange", "currency", "type"};

    protected List<Object[]> getColumnItems() {
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{ "intflow", ResManager.loadKDString("流入金额", "SettleAmtFlowQingDataPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(),false });
        field.add(new Object[]{ "outflow", ResManager.loadKDString("流出金额", "SettleAmtFlowQingDataPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(),false });
        field.add(new Object[]{ "netamt", ResManager.loadKDString("净流入金额", "SettleAmtFlowQingDataPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(),false });
        field.add(new Object[]{ "areaRange", ResManager.loadKDString("区域", "SettleAmtFlowQingDataPlugin_5", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        field.add(new Object[]{ "type", ResManager.loadKDString("汇总类型", "SettleAmtFlowQingDataPlugin_6", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        field.add(new Object[]{ "param", ResManager.loadKDString("参数", "SettleAmtFlowQingDataPlugin_7", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        field.add(new Object[]{ "areaRangeCode", ResManager.loadKDString("区域编码", "SettleAmtFlowQingDataPlugin_8", "tmc-tda-report"), QingFieldType.String.toNumber(),false });
        return field;
    }

    protected DataSet getDataSet(Map<String, Object> queryParam) {
        Long orgViewId = ((DynamicObject)queryParam.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(queryParam);
        Long baseCurrencyId = (Long) queryParam.get("basecurrency");
        List<Long> allOrgIds = getOrgIds(queryParam);

        Map<String,Object> dateMap = new HashMap<>(2);

        // Credit becomes inflow, debit becomes outflow, and their difference is the net. For
        // example, creditamount 300 and debitamount 0 give intflow 300, outflow 0 and netamt 300.
        String sic = "company, currency, 'currday' as type, creditamount as intflow, debitamount as outflow, creditamount-debitamount as netamt, areaRange";
        // The filter keeps only rows where exactly one of the two amounts is non-zero, so rows
        // with both or neither amount are dropped.
        DataSet currDayDs = SettleDataHelper.queryTransDetail(getClass().getName(), orgViewId, baseCurrencyId,
                queryDate, allOrgIds, "queryCurrDayAmt")
                .filter("(creditamount <> 0 and debitamount = 0) or (debitamount <> 0 and creditamount = 0)")
                .select(sic);
        DataSet currDayCountDs = currDayDs.groupBy(GROUP_PROPS).sum("intflow").sum("outflow").sum("netamt").finish();

        DataSet transDetails = SettleDataHelper.queryTransDetailsSummary(getClass().getName(), orgViewId, baseCurrencyId,
                allOrgIds, queryDate);
        //拆分出本月和本年
        DataSet [] detailDS = DataSetHelper.splitByFilter(transDetails, new String[] {
                SettleMgHelper.getDateFilterStr("currmonth", queryDate, dateMap),
                SettleMgHelper.getDateFilterStr("curryear", queryDate, dateMap),
        }, dateMap, false);

        String currMonthSic = "org as company,org_name,'currmonth' as type, currency, areaRange, creditamount as intflow, debitamount as outflow, creditamount-debitamount as netamt";
        // org_name is selected but is not a grouping key, so it drops out and the month set ends
        // with the same columns as the day set.
        DataSet currMonthCountDs = detailDS[0].select(currMonthSic).groupBy(GROUP_PROPS).sum("intflow").sum("outflow").sum("netamt").finish();

        String currYearSic = "org as company, org_name,'curryear' as type, currency, areaRange, creditamount as intflow, debitamount as outflow, creditamount-debitamount as netamt";
        DataSet currYearGroupDs = detailDS[1].select(currYearSic).groupBy(GROUP_PROPS).sum("intflow").sum("outflow").sum("netamt").finish();

        DataSet allSet = currDayCountDs.union(currMonthCountDs).union(currYearGroupDs);
        // Company and currency are summed away here, leaving one row per area and period type.
        DataSet groupDs = allSet.groupBy(new String[] {"areaRange", "type"}).sum("intflow").sum("outflow").sum("netamt").finish();
        groupDs = DecisionAnlsHelper.removeNoDataTreeDs(groupDs, getSumFieldNames(), false);

        // Passes the three period types and a template row laid out in the groupDs column order
        // areaRange, type, intflow, outflow, netamt; position 1 is the type column.
        groupDs = DecisionAnlsHelper.creatAbsentRow(groupDs, "type",
                Arrays.asList("currday", "currmonth", "curryear"), 1, ()-> new Object[]{"domestic", "", 0D, 0D,0D});
        // The raw area code is copied into param and areaRangeCode before updateField replaces
        // areaRange with display text, so linkage keys keep the code.
        groupDs = groupDs.addFields(new String[] {"areaRange", "areaRange"}, new String[]{"param", "areaRangeCode"});
        // Only 'domestic' and 'overseas' are given display texts from SettleConst.
        return groupDs.updateField("areaRange", "case when areaRange = 'domestic' then '"
                        + SettleConst.getDomesticType() + "' when areaRange = 'overseas' then '" + SettleConst.getForeignType() + "' end");
    }

    @Override
    protected List<String> getLinkReport() {
        return Collections.singletonList("tda_settleamtflowrpt");
    }

    @Override
    protected String getFormPrimaryKey(String reportId) {
        // Linkage ids come from param, which holds the raw area code, or 'all' in the diagram
        // subclass.
        return "param";
    }

    @Override
    public void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId) {
        super.fireLinkageInfo(ids, pageId, formId, appId);
        IFormView view = SessionManager.getCurrent().getView(pageId);

        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setFormId("tda_settleamtflowrpt");
        Map<String, Object> customParams = new HashMap<>(4);
        // The whole ids list is passed as the area filter of the linked report.
        customParams.put("areaRange", ids);

        parameter.setCustomParams(customParams);
        fireLinkageShowForm(view, parameter);
    }

    @Override
    public void updateShowParam(ReportShowParameter param, JSONObject clickArgs, IPageCache pageCache, Map<String, Object> ruleParams) {
        // Uses the clicked areaRange value, or 'all' when getSelectKey finds none. It is wrapped
        // in a one-element list to match the list form passed by fireLinkageInfo.
        String selectKeyStr = super.getSelectKey(clickArgs, "areaRange", "all");
        param.getCustomParams().put("areaRange", Collections.singletonList(selectKeyStr));
    }

    private List<String> getSumFieldNames() {
        // Copies getAmountFields into a list for removeNoDataTreeDs; the source HashSet gives no
        // fixed order.
        List<String> fields = new ArrayList<>(4);
        fields.addAll(getAmountFields());
        return fields;
    }

    @Override
    protected Set<String> getAmountFields() {
        Set<String> fields = new HashSet<>(4);
        fields.add("intflow");
        fields.add("outflow");
        fields.add("netamt");
        return fields;
    }

}
