/*
 * Feeds the synthesis dashboard chart with a time series of interest-bearing debt, equity
 * instruments, leverage ratios and their warning lines. getColumnItems fixes the eight output
 * columns, getDataSet hands all querying to SynthesisChartDataHelper.queryChartData, and
 * getAmountFields marks which of those columns are additive amounts. The dataset returned by the
 * helper has to carry fields named exactly as the column keys declared here.
 */
package kd.tmc.tda.report.synthesis.qing.data;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.synthesis.helper.SynthesisChartDataHelper;

/**
 * 综合看板-图表数据查询插件
 *
 */
public class SynthesisQingChartDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	/**
	 * 返回查询结果中的字段信息
	 */
	@Override
	protected List<Object[]> getColumnItems() {
		// Each entry is key, localised caption, Qing field type and a trailing false flag; dateCol
		// is a string, so the statistic period is treated as a label, while all other columns are
		// numeric.
		List<Object[]> field = new LinkedList<Object[]>();
		field.add(new Object[] { "dateCol", ResManager
				.loadKDString("统计时间", "SynthesisQingDataPlugin_2", "tmc-tda-report", new Object[0]),
				QingFieldType.String.toNumber(), false });
		field.add(new Object[] { "intdebtamt", ResManager
				.loadKDString("有息负债", "SynthesisQingDataPlugin_3", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "equityamt", ResManager
				.loadKDString("权益工具", "SynthesisQingDataPlugin_4", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "assetsdebtrate", ResManager
				.loadKDString("资产负债率", "SynthesisQingDataPlugin_5", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "intdebtrate", ResManager
				.loadKDString("有息负债率", "SynthesisQingDataPlugin_6", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "intdebtequityrate",
				ResManager.loadKDString("有息负债率（含权益工具）", "SynthesisQingDataPlugin_7", "tmc-tda-report",
						new Object[0]),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "assetscordon",
				ResManager.loadKDString("资产负债率警戒线", "SynthesisQingDataPlugin_8", "tmc-tda-report",
						new Object[0]),
				QingFieldType.Number.toNumber(), false });
		field.add(new Object[] { "intdebtcordon",
				ResManager.loadKDString("有息负债率警戒线", "SynthesisQingDataPlugin_9", "tmc-tda-report",
						new Object[0]),
				QingFieldType.Number.toNumber(), false });
		return field;
	}

	@Override
	protected DataSet getDataSet(Map<String, Object> parameters) {
		// The runtime class name, not a literal, is passed, so a subclass reuses this query under
		// its own name.
		return SynthesisChartDataHelper.queryChartData(getClass().getName(), parameters);
	}

	/**
	 * 将需要求和的字段加入到一个集合中
	 */
	@Override
	protected Set<String> getAmountFields() {
		// Only the debt and equity amounts are listed; the ratios and warning lines stay out
		// because adding percentages across rows would not yield a valid ratio.
		Set<String> fields = new HashSet<String>(8);
		fields.add("intdebtamt");
		fields.add("equityamt");
		return fields;
	}

}
