/*
 * Reduces the inherited available-cash dataset to a total view: rows are grouped by totalprofit
 * with amount, valibalance and realrestrictedamt summed, then each row is tagged as currency type
 * ALL and given localized label columns for available funds, restricted funds and average yield.
 */
package kd.tmc.tda.report.cash.mobile;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.report.cash.qing.data.CashBalanceAvailableQingAnlsPlugin;

/**
 * 资金概况（总额）
 */
public class MobileCashTotalAmtQingDataPlugin extends CashBalanceAvailableQingAnlsPlugin {

    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        DataSet dataSet = super.getDataSet(paramMap);
        // Grouping keeps only totalprofit and the three sums; all other columns are dropped before
        // the labels are added.
        dataSet = dataSet.groupBy(new String[]{"totalprofit"}).sum("amount").sum("valibalance").sum("realrestrictedamt").finish();
        dataSet = dataSet.addField(String.valueOf(CurrencyTypeEnum.ALL.getValue()), "currencytype");
        // Because currencytype is the ALL value on every row, this case expression always yields
        // the ALL currency type name.
        String currencyNameStr = String.format("case when currencytype=%1$d then '%2$s' else '%3$s' end", CurrencyTypeEnum.ALL.getValue(), CurrencyTypeEnum.ALL.getName(), CurrencyTypeEnum.OTHER.getName());
        return dataSet.addFields(new String[]{currencyNameStr,
                        DecisionCommonHelper.stringFormat(ResManager.loadKDString("可用资金", "CashTotalAmountQingAnlsPlugin_2", "tmc-tda-report", new Object[0])),
                        DecisionCommonHelper.stringFormat(ResManager.loadKDString("受限资金", "CashTotalAmountQingAnlsPlugin_3", "tmc-tda-report", new Object[0])),
                        DecisionCommonHelper.stringFormat(ResManager.loadKDString("平均收益率", "CashTotalAmountQingAnlsPlugin_8", "tmc-tda-report", new Object[0]))},
                new String[]{"currencyname", "validcolumn", "realrestrictedcolumn", "totalprofitcolumn"});
    }
}
