/*
 * Supplies a one-column Qing dataset holding the annualised financing cost for the selected
 * organisations as of the last day of the month before the query date. getColumnItems declares the
 * single numeric column financecost, and getDataSet must produce a field of exactly that name,
 * which it does by filtering, adjusting, aggregating and then deriving the ratio.
 */
package kd.tmc.tda.report.synthesis.mobile;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.common.helper.MergeOffsetHandler;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class MobileFinanceCostDataPlugin extends AbstractDecisionAnlsQingDataPlugin {

	/**
	 * 返回该数据插件的字段列信息
	 */
	@Override
	public List<Object[]> getColumnItems() {
		List<Object[]> columnItems = new ArrayList<Object[]>(1);
		columnItems.add(new Object[] { "financecost",
				ResManager.loadKDString("融资成本（年化）", "MobileFinanceCostDataPlugin_0", "tmc-tda-report", new Object[0]),
				QingFieldType.Number.toNumber(), false });
		return columnItems;
	}

	/**
	 * 查询上月末的融资成本（年化）：融资数据中（非权益工具）按行列抵消调整后的金额加权平均利率，
	 * 即 sum(金额 * 利率) / sum(金额)，金额合计为 0 时取 0
	 */
	@Override
	public DataSet getDataSet(Map<String, Object> parameters) {
		List<Long> orgIds = getOrgIds(parameters);
		Date queryDate = DecisionAnlsHelper.getQueryDate(parameters);
		Date lastMonthEndDate = DateUtils.getLastDateOfAnyMonth(queryDate, -1);
		DynamicObject orgView = (DynamicObject) parameters.get("orgview");
		DynamicObject org = (DynamicObject) parameters.get("org");
		Long baseCurrency = (Long) parameters.get("basecurrency");
		// Equity instruments are dropped, then repayamount is overwritten with the expression
		// repayamount+row offset+column offset, so every later sum weights by the offset-adjusted
		// amount.
		DataSet ds = FinanceDataHelper
				.getFinanceDataSet("MobileFinanceCostDataPlugin.getFinCostDs", orgIds, lastMonthEndDate, baseCurrency,
						orgView.getLong("id"), org.getLong("id"))
				.filter("isequity = false").updateField("repayamount", String.join("+", "repayamount",
						MergeOffsetHandler.ROW_OFFSETFILENAME, MergeOffsetHandler.COL_OFFSETFILENAME));
		// groupBy with no keys collapses all rows into one; for example, amounts 100 at rate 4 and
		// 300 at rate 6 give (400+1800)/400 = 5.5.
		ds = ds.groupBy().sum("repayamount * loanrate", "avasumrateamount").sum("repayamount", "avasumamount")
				.finish()
				.addField("case when avasumamount = 0 then 0 else avasumrateamount/avasumamount end", "financecost");
		return ds;
	}
}
