/*
 * Builds the balance availability analysis by currency type. One copy of the fund rows is summed
 * in Java into an amount-weighted average rate, and the other is grouped by whether its currency
 * equals the base currency. The result has at most two rows, base and other currency. Each row
 * carries summed balance, available funds and restricted funds, plus the same overall rate. The
 * base class then converts the fields named by getAmountFields.
 */
package kd.tmc.tda.report.cash.qing.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.qing.QingFieldType;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.tda.common.enums.CurrencyTypeEnum;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金余额可用分析（本位币、外币）
 */
public class CashBalanceAvailableQingAnlsPlugin extends AbstractDecisionAnlsQingDataPlugin {

    @Override
    protected List<Object[]> getColumnItems() {
        List<Object[]> fields = new LinkedList<>();
        fields.add(new Object[]{"currencytype", ResManager.loadKDString("币种类型", "CashBalanceAvailableQingAnlsPlugin_0", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"currencyname", ResManager.loadKDString("币种", "CashBalanceAvailableQingAnlsPlugin_1", "tmc-tda-report"), QingFieldType.String.toNumber(), false});
        fields.add(new Object[]{"amount", ResManager.loadKDString("资金余额", "CashBalanceAvailableQingAnlsPlugin_2", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"valibalance", ResManager.loadKDString("可用资金", "CashBalanceAvailableQingAnlsPlugin_3", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"realrestrictedamt", ResManager.loadKDString("受限资金", "CashBalanceAvailableQingAnlsPlugin_4", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        fields.add(new Object[]{"totalprofit", ResManager.loadKDString("平均收益率", "CashBalanceAvailableQingAnlsPlugin_5", "tmc-tda-report"), QingFieldType.Number.toNumber(), false});
        return fields;
    }

    /**
     * 按币种类型（本位币、外币）汇总余额，平均收益率为全部余额按金额加权的收益率
     */
    @Override
    protected DataSet getDataSet(Map<String, Object> paramMap) {
        // Two copies are taken: the loop below reads one and the grouping reads the other.
        DataSet[] fundDs = DataSetHelper.copy(CashFundsDataHelper.getFundDataSet(getClass().getName(), getOrgIds(paramMap),
                DecisionAnlsHelper.getQueryDate(paramMap), paramMap, false, false));
        BigDecimal rateAmount = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (Row row : fundDs[1]) {
            // A null amount counts as zero; a null rate adds nothing to the numerator, but its
            // amount still enters the denominator.
            BigDecimal rowAmount = row.getBigDecimal("amount") == null ? BigDecimal.ZERO : row.getBigDecimal("amount");
            amount = amount.add(rowAmount);
            rateAmount = rateAmount.add(row.getBigDecimal("rate") == null ? BigDecimal.ZERO : rowAmount.multiply(row.getBigDecimal("rate")));
        }
        // Example: 100 at rate 2 and 300 at rate 4 give (200 + 1200) / 400 = 3.5000; a zero total
        // gives 0 instead of dividing by zero.
        BigDecimal totalProfit = amount.signum() == 0 ? BigDecimal.ZERO : rateAmount.divide(amount, 4, RoundingMode.HALF_UP);
        // Rows whose currency equals the base currency id get the BASE value; all other rows get
        // OTHER.
        String currencyType = String.format("case when currency = %1$s then %2$s else %3$s end", paramMap.get("basecurrency"),
                CurrencyTypeEnum.BASE.getValue(), CurrencyTypeEnum.OTHER.getValue());
        String currencyName = String.format("case when currencytype = %1$s then '%2$s' else '%3$s' end",
                CurrencyTypeEnum.BASE.getValue(), CurrencyTypeEnum.BASE.getName(), CurrencyTypeEnum.OTHER.getName());
        // realvalibalance is summed under the name valibalance; the currency name and the rate are
        // then added as expressions on each grouped row, so both rows show the same rate.
        return fundDs[0].addField(currencyType, "currencytype")
                .groupBy(new String[]{"currencytype"}).sum("amount").sum("realvalibalance", "valibalance").sum("realrestrictedamt").finish()
                .addFields(new String[]{currencyName, totalProfit.toPlainString()}, new String[]{"currencyname", "totalprofit"});
    }

    @Override
    protected Set<String> getAmountFields() {
        return new HashSet<>(Arrays.asList("amount", "valibalance", "realrestrictedamt"));
    }
}
