/*
 * Extends the count-flow analysis with an all-areas row per sumtype. Area rows are summed by
 * sumtype, labelled all and placed before the area rows. For example, curryear domestic outflow 7
 * and overseas outflow 3 give an all row with outflow 10.
 */
package kd.tmc.tda.report.settle.qing.data;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;

/**
 * 收付款笔数流向 分析图数据插件
 * 在轻分析的基础上加上全部的数据，按照流入、流出笔数分别汇总
 */
public class SettleCountFlowDiagramDataPlugin extends SettleCountFlowQingDataPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> queryParam) {
        DataSet originDs = super.getDataSet(queryParam).select(new String[]{"sumtype", "intflow", "outflow", "areaRange", "areaRangeCode", "param"});

        String allStr = ResManager.loadKDString("全部", "CollFundDistByOrgQingAnlsPlugin_7", "tmc-tda-report");
        // The grouped columns (sumtype, intflow, outflow) plus the three added fields follow the
        // column order selected above, which union requires.
        DataSet allDs = originDs.copy().groupBy(new String[] {"sumtype"}).sum("intflow").sum("outflow").finish()
                .addFields(new String[] {"'" + allStr + "'", "'all'", "'all'"}, new String[] {"areaRange", "areaRangeCode", "param"});

        return allDs.union(originDs);
    }
}
