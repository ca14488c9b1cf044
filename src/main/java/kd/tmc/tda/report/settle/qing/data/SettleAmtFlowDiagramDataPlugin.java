/*
 * Extends the amount-flow analysis with an all-areas row per period type. Area rows are summed by
 * type, labelled all and placed before the area rows. For example, currday domestic intflow 100
 * and overseas intflow 50 give an all row with intflow 150.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;

/**
 * 收付款金额流向 分析图数据插件
 * 在轻分析的基础上加上全部的数据，按照收款、付款、净额分别汇总
 */
public class SettleAmtFlowDiagramDataPlugin extends SettleAmtFlowQingDataPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> queryParam) {
        DataSet originDs = super.getDataSet(queryParam).select(new String[] {"type", "intflow", "outflow", "netamt", "areaRange", "areaRangeCode", "param"});

        String allStr = ResManager.loadKDString("全部", "CollFundDistByOrgQingAnlsPlugin_7", "tmc-tda-report");
        // The grouped columns (type and the three sums) plus the three added fields follow the
        // column order selected above, which union requires.
        DataSet allDs = originDs.copy().groupBy(new String[] {"type"}).sum("intflow").sum("outflow").sum("netamt").finish()
                .addFields(new String[] {"'" + allStr + "'", "'all'", "'all'"}, new String[] {"areaRange", "areaRangeCode", "param"});

        return allDs.union(originDs);
    }
}
