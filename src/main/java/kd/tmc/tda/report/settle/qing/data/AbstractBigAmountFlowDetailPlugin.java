/*
 * Builds the large-amount flow detail for Qing. Transaction details for the query date are
 * narrowed by the subclass filter and column list. Rows are kept when reportamount reaches the
 * bigamount system parameter. They are then left-joined by orgid to a computed table that names
 * each organization's second-level unit. Subclasses supply only the filter, the select list and
 * the detail type.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.SettleDataHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 大额资金流动明细
 */
public abstract class AbstractBigAmountFlowDetailPlugin extends AbstractDecisionAnlsQingDataPlugin {

    /**
     * 查询日期当天的交易明细中，报告币金额不小于大额标准(bigamount)的数据，并加上所属二级单位(secondorg)
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet ds = SettleDataHelper.queryTransDetail(getClass().getName(), orgViewId, (Long) paramMap.get("basecurrency"),
                DecisionAnlsHelper.getQueryDate(paramMap), getOrgIds(paramMap), getRptType())
                .filter(getFilter()).select(getSelectInfo());
        String bigAmount = SysParamHelper.getParamValue("bigamount");
        // An empty bigamount parameter sets the threshold to zero.
        ds = ds.filter("reportamount >= bigamount", Collections.singletonMap("bigamount",
                EmptyUtil.isEmpty(bigAmount) ? BigDecimal.ZERO : new BigDecimal(bigAmount)));
        DataSet secondOrgDs = getSecondOrgDataSet(orgViewId, ((DynamicObject) paramMap.get("org")).getLong("id"));
        // The left join keeps every detail row; an orgid absent from the tree gets a null
        // secondorg.
        return ds.leftJoin(secondOrgDs).on("orgid", "orgid")
                .select(ds.getRowMeta().getFieldNames(), new String[]{"secondorg"}).finish();
    }

    /**
     * 每个组织所属的二级单位（所选组织的直接下级）名称
     */
    private DataSet getSecondOrgDataSet(Long orgViewId, long orgId) {
        // Both maps are keyed by the rowid of the organization view tree.
        Map<Long, Long> parents = new HashMap<>(16);
        Map<Long, String> names = new HashMap<>(16);
        for (Row row : TmcOrgDataHelper.getOrgDateSet(orgViewId)) {
            parents.put(row.getLong("rowid"), row.getLong("pid"));
            names.put(row.getLong("rowid"), row.getString("mixorgname"));
        }
        List<Object[]> rows = new ArrayList<>(names.size());
        for (Long id : names.keySet()) {
            Long secondOrg = id;
            // Walks up until it reaches the chosen org, a node without a parent, or a node whose
            // parent is the chosen org; the comparisons unbox to long. Example: with chain 5, 3, 1
            // and orgId 1, organization 5 gets the name of 3. The chosen org maps to itself, and
            // organizations outside its subtree map to their root.
            while (secondOrg != orgId && parents.get(secondOrg) != null && parents.get(secondOrg) != orgId) {
                secondOrg = parents.get(secondOrg);
            }
            rows.add(new Object[]{id, names.get(secondOrg)});
        }
        return DecisionAnlsHelper.createRow(getClass().getName(), new String[]{"orgid", "secondorg"},
                new DataType[]{DataType.LongType, DataType.StringType}, rows);
    }

    /**
     * 交易明细过滤条件
     */
    protected abstract String getFilter();

    /**
     * 查询字段，需包含orgid和报告币金额reportamount
     */
    protected abstract String getSelectInfo();

    /**
     * 明细类型
     */
    protected abstract String getRptType();
}
