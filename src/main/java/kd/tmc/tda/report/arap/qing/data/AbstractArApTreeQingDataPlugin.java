/*
 * Builds an org-tree view of receivable or payable amounts for one payment period and counterparty
 * type, with each org's share of the total. getDataSet loads summary rows, keeps only the subclass
 * bill type, and sums amount and count per org, period and type; on the way it stores allorgids
 * and suborgids in paramMap. filterResultDataSet then narrows the rows to the selected period and
 * type and hands off to handleDataSet. handleDataSet joins the org tree, rolls amounts up by
 * level, limits the orgs and adds the ratio and param columns. Subclasses supply only getBillType.
 */
package kd.tmc.tda.report.arap.qing.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.TdaCommonHelper;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 应收(应付)树形分析
 */
public abstract class AbstractArApTreeQingDataPlugin extends AbstractDecisionAnlsQingDataPlugin{

    /**
     * Columns from the org-tree side of the join; sumlevel starts at 0 on every row.
     */
    private static final String[] ORG_SELECTFIELD = new String[]{"rowid", "mixorgname as orgname", "pid", "isgroupnode", "level", "orgid", "simplename", "0  as sumlevel"};
    /**
     * Columns from the summary side; orgs without summary rows get no matching values here until
     * handleDataSet overwrites or rolls them up.
     */
    private static final String[] SUMMARY_SELECTFIELD = new String[]{"paymentday", "custsupptype", "amount", "count"};
    /**
     * Fields added up when child levels are rolled into parent orgs.
     */
    private static final List<String> SUM_FIELD = Arrays.asList("amount", "count");

    /**
     * Each entry holds a field key, a localized caption, a Qing field type number and false; the
     * keys must match the columns handleDataSet produces, including ratio and param.
     */
    @Override
    protected List<Object[]> getColumnItems(){
        List<Object[]> field = new LinkedList<>();
        field.add(new Object[]{"amount", ResManager.loadKDString("金额", "AbstractAaApQingDataPlugin_0", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"custsupptype", ResManager.loadKDString("客商类型", "AbstractAaApQingDataPlugin_1", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"paymentday", ResManager.loadKDString("账期", "AbstractAaApQingDataPlugin_2", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"orgname", ResManager.loadKDString("组织", "AbstractAaApQingDataPlugin_6", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"simplename", ResManager.loadKDString("组织简称", "AbstractAaApQingDataPlugin_7", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        field.add(new Object[]{"ratio", ResManager.loadKDString("占比", "AbstractAaApQingDataPlugin_8", "tmc-tda-report", new Object[0]), QingFieldType.Number.toNumber(), false});
        field.add(new Object[]{"param", ResManager.loadKDString("参数", "AbstractAaApQingDataPlugin_9", "tmc-tda-report", new Object[0]), QingFieldType.String.toNumber(), false});
        return field;
    }

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap){
        DataSet allDs = ArapDataSetHelper.queryArapSummaryData(this.getClass().getName(), paramMap, 12);
        // Runs after the summary query and fills allorgids and suborgids in paramMap, which
        // handleDataSet later reads to limit the orgs shown.
        getQueryParam(paramMap);
        // Keeps only rows of the subclass bill type, so the receivable and payable variants share
        // one query.
        allDs = allDs.filter("billtype = '" + getBillType() + "'");
        return allDs
                .groupBy(new String[]{"orgid", "paymentday", "custsupptype"})
                .sum("amount")
                .sum("count")
                .finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, Map<String, Object> paramMap) {
        String custsuppType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "custsupptype");
        String paymentDay = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "paymentday");
        // Only rows of the selected period go on.
        ds = ds.filter("paymentday = '" + paymentDay + "'");
        // A concrete type keeps only that type's rows; an empty value or allside takes the else
        // branch.
        if (EmptyUtil.isNoEmpty(custsuppType) && !"allside".equals(custsuppType)) {
            ds = ds.filter("custsupptype = '" + custsuppType + "'");
        } else {
            // Relabels every row as allside and regroups, so each org and period gets one merged
            // row. For example, customer 50 and supplier 30 for the same org become one allside
            // row of 80.
            ds = ds.updateField("custsupptype", "'allside'");
            ds = ds.groupBy(new String[]{"orgid", "paymentday", "custsupptype"}).sum("amount").sum("count").finish();
        }
        return handleDataSet(ds, paramMap);
    }

    private DataSet handleDataSet(DataSet ds, Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        String custsuppType = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "custsupptype");
        custsuppType = EmptyUtil.isEmpty(custsuppType) ? "allside" : custsuppType;
        String paymentDay = TdaCommonHelper.getSelectValue(getPageCache(), paramMap, "paymentday");
        // The left join from the org tree keeps every org node, so parent nodes with no data of
        // their own still exist for the level roll-up.
        ds = orgDateSet.leftJoin(ds).on("orgid","orgid").select(ORG_SELECTFIELD,SUMMARY_SELECTFIELD).finish();
        // Sets the selected period and type as quoted constants on every row, filling the gaps
        // left by the join so all rows share one group key.
        ds = ds.updateFields(new String[]{"paymentday", "custsupptype"}, new String[]{'\''+paymentDay+'\'', '\''+custsuppType+'\''});
        // Rolls amount and count up the org levels grouped by the listed fields; rows whose amount
        // is not positive are then dropped.
        ds = DecisionAnlsHelper.getSumDataSetByLevel(ds, SUM_FIELD, "orgid, orgname, simplename, paymentday, custsupptype");
        ds = ds.filter("amount>0");
        List<Long> filterOrg;
        // Prefers the second-level orgs set by getQueryParam and falls back to all subordinate
        // orgs when that list is empty; when both are empty no org filter is applied.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            filterOrg = (List)paramMap.get("suborgids");
        } else {
            filterOrg = (List)paramMap.get("allorgids");
        }
        if (CollectionUtils.isNotEmpty(filterOrg)) {
            ds = ds.filter("orgid in subOrgIds", Collections.singletonMap("subOrgIds", filterOrg));
        }
        // The rows are needed twice, once as detail and once to total each period and type, so two
        // copies are taken.
        DataSet[] dataSets = DataSetHelper.copy(ds);
        ds = dataSets[0];
        DataSet ratioDs = dataSets[1];
        ratioDs = ratioDs
                .groupBy(new String[]{"paymentday", "custsupptype"})
                .sum("amount", "orgtotalamt")
                .finish();
        // Attaches to every org row the total of its period and type.
        DataSet deal = ds.leftJoin(ratioDs)
                .on("paymentday", "paymentday")
                .on("custsupptype", "custsupptype")
                .select(ds.getRowMeta().getFieldNames(),new String[]{"orgtotalamt"})
                .finish();

        // ratio is the percentage of that total; for example, amount 30 with orgtotalamt 120 gives
        // 25, and a zero total yields 0 instead of a division. param joins type and period with an
        // underscore.
        deal = deal.addFields(new String[]{"case when orgtotalamt = 0 then 0 else amount/orgtotalamt*100 end","concat(custsupptype, '_' , paymentday)"},new String[]{"ratio","param"});
        ds = ArapDataSetHelper.updateCustsuppTypeAndPaymentDay(deal);
        return ds;
    }

    @Override
    protected Set<String> getAmountFields() {
        return Collections.singleton("amount");
    }

    /**
     * Both lists come from cached org lookups under the selected org view and org.
     */
    private void getQueryParam(Map<String, Object> paramMap) {
        long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        List<Long> allorgids = TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
        paramMap.put("allorgids", allorgids);
        List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIdsForCache(orgViewId, orgId, true);
        paramMap.put("suborgids", secondOrgIds);
    }

    /**
     * The value is placed quoted into getDataSet's billtype filter expression.
     */
    protected abstract String getBillType();
}
