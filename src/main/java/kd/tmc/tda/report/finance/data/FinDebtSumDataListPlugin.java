/*
 * Builds the financial debt summary. It loads finance data for all organizations under the chosen
 * one at the query date and base currency, then reshapes it with FinDebtSumDataHelper. It replaces
 * the default direct-subordinate filter with that helper's own filter. The amount fields listed
 * here decide which all-zero rows the base class drops and which fields it converts.
 */
package kd.tmc.tda.report.finance.data;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.tda.common.helper.FinanceDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;
import kd.tmc.tda.report.finance.helper.FinDebtSumDataHelper;

/**
 * 财务负债汇总表取数插件
 */
public class FinDebtSumDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // orgview, org and basecurrency come from transQueryParam, and allorgids is cast to
        // List<Long>.
        DataSet allDs = FinanceDataHelper.getFinanceDataSet(getClass().getName(), (List<Long>) paramMap.get("allorgids"),
                DecisionAnlsHelper.getQueryDate(paramMap), (Long) paramMap.get("basecurrency"),
                ((DynamicObject) paramMap.get("orgview")).getLong("id"), ((DynamicObject) paramMap.get("org")).getLong("id"));
        return FinDebtSumDataHelper.getFinanceQueryDataset(allDs, paramMap);
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        return FinDebtSumDataHelper.filterResultDataSet(ds, transQueryParam(queryParam));
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(Arrays.asList("bankdebt", "bonddebt", "enterdebt", "otherdebt", "finorgdebt", "settledebt", "leasedebt",
                "ingroupenterdebt", "totalequity", "coloffsetfinorg", "coloffsetsettle", "coloffsetlease", "coloffsetenter", "coloffset",
                "outgroupsubtotal", "ingroupsubtotal", "totaldebt", "totaldebtwithequity"));
    }
}
