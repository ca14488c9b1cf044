/*
 * Builds the data for a finance debt summary report: one row per organization with its debt
 * amounts split by source, plus equity and offset columns, then rolled up over the organization
 * tree. getFinanceQueryDataset filters the source rows, splits them into equity and non-equity
 * rows, then splits the non-equity rows into out-group and in-group rows. Each category is summed
 * per org and left-joined onto one base set keyed by org. filterResultDataSet must run on that
 * result: it joins it to the org hierarchy, adds subtotal and total columns and keeps only the
 * requested orgs.
 */
package kd.tmc.tda.report.finance.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.tda.extpoint.finance.IFinanceSourceReBuildInterface;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.FinanceStatisticTypeEnum;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @description 财务负债汇总表
 */
public class FinDebtSumDataHelper {

    /**
     * Used only to log whether the extension plugin in rebuildFinAndLeaseDataSet returned data.
     */
    private static final Log logger = LogFactory.getLog(FinDebtSumDataHelper.class);

    // 统计类型
    private static final String STATISTICS_TYPE = "statisticsType";

    // 集团内部借款（企业）
    private static final String IN_ENTER_DEBT = "ingroupenterdebt";

    // 外部借款小计
    private static final String OUT_SUBTOTAL = "outgroupsubtotal";

    // 内部借款小计
    private static final String IN_SUBTOTAL = "ingroupsubtotal";

    /**
     * Org is the grouping and join key at every step, so each intermediate set holds at most one
     * row per org once it is grouped.
     */
    private static final String ORG = "org";

    // 币种
    private static final String LIST_CURRENCY = "listcurrency";

    /**
     * Every debt and equity column is a per-org sum of this amount, renamed to the target column.
     */
    private static final String REPAY_AMOUNT = "repayamount";

    /**
     * Kept in the in-group selects but never summed or filtered after the split.
     */
    private static final String SOURCE_TYPE = "sourcetype";

    /**
     * Values 0 to 3 route out-group rows to bank, bond, enterprise and other debt, in that order.
     */
    private static final String FINANCE_TYPE = "financetype";

    // 银行借款
    private static final String BANK_DEBT = "bankdebt";

    // 债券
    private static final String BOND_DEBT = "bonddebt";

    // 企业借款
    private static final String ENTER_DEBT = "enterdebt";

    // 其他
    private static final String OTHER_DEBT = "otherdebt";

    // 财务公司借款
    private static final String FINORG_DEBT = "finorgdebt";

    // 结算中心借款
    private static final String SETTLE_DEBT = "settledebt";

    // 租赁
    private static final String LEASE_DEBT = "leasedebt";

    // 负债总计
    private static final String TOTAL_DEBT = "totaldebt";

    // 所有者权益
    private static final String TOTAL_EQUITY = "totalequity";

    // 负债总计（含所有者权益）
    private static final String TOTAL_DEBT_WITH_EQUITY = "totaldebtwithequity";

    // 集团内部借款轧差（行方向）
    private static final String ROW_OFFSET_DEBT = "rowoffset";

    // 集团内部借款轧差（列方向）
    private static final String COL_OFFSET_DEBT = "coloffset";

    // 集团内部借款财务公司轧差
    private static final String FINORG_OFFSET = "coloffsetfinorg";

    // 集团内部借款结算中心轧差
    private static final String SETTLE_OFFSET = "coloffsetsettle";

    // 集团内部借款租赁轧差
    private static final String LEASE_OFFSET = "coloffsetlease";

    // 集团内部借款（企业）轧差
    private static final String ENTER_OFFSET = "coloffsetenter";

    // 外部借款分组金额字段集合
    private static final List<String> OUT_GROUP_SUM_FIELD = Arrays.asList(BANK_DEBT, BOND_DEBT, ENTER_DEBT, OTHER_DEBT);

    // 内部借款分组金额字段集合
    private static final List<String> IN_GROUP_SUM_FIELD = Arrays.asList(FINORG_DEBT, SETTLE_DEBT, LEASE_DEBT, IN_ENTER_DEBT);

    // 所有汇总字段集合
    private static final List<String> SUM_FIELD = Arrays.asList(BANK_DEBT, BOND_DEBT, ENTER_DEBT, OTHER_DEBT,
            FINORG_DEBT, SETTLE_DEBT, LEASE_DEBT, IN_ENTER_DEBT, TOTAL_EQUITY, FINORG_OFFSET, SETTLE_OFFSET,
            LEASE_OFFSET, ENTER_OFFSET, COL_OFFSET_DEBT);

    // 组织维度查询字段
    protected static final List<String> ORG_SELECTFIELD = Arrays.asList(ORG, "rowid", "mixorgname", "pid", "isgroupnode", "level", "0  as sumlevel", "sortcode");

    /**
     * 查询数据源，获取到每家公司的负债金额数据
     */
    public static DataSet getFinanceQueryDataset(DataSet allDs, Map<String, Object> paramMap) {
        // 统计类型
        String statisticsType = (String) paramMap.get(STATISTICS_TYPE);

        // A missing or empty statistics type falls back to ALL, so the filtering step below always
        // gets a value.
        if (StringUtils.isEmpty(statisticsType)) {
            statisticsType = FinanceStatisticTypeEnum.ALL.getValue();
        }

        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);

        // 根据统计类型筛选数据源
        allDs = FinanceInterestBearLiaDisHelper.dealStartintdateByType(allDs, queryDate, statisticsType);

        // 存放所有公司数据结果
        DataSet dataUnion;

        // 列轧差集合
        DataSet colOffsetSumResult = allDs.copy()
                // 筛选出公司和列轧差字段
                .select(new String[] { ORG, COL_OFFSET_DEBT })
                // 按公司分组
                .groupBy(new String[] { ORG })
                // 列轧差金额汇总
                .sum(COL_OFFSET_DEBT)
                .finish();

        // The base holds every org that has at least one row after filtering, because the grouping
        // covers all rows, including equity and in-group rows. Later left joins only add columns
        // to it, so no org is lost or duplicated.
        dataUnion = colOffsetSumResult;

        // 按是否权益性融资拆分数据
        DataSet[] splitEquityDataSet = allDs.splitByFilter(new String[] { "isequity = false" }, true);
        // 根据是否集团外部拆分(isoutgroup)
        DataSet[] splitGroupDataSet = splitEquityDataSet[0].splitByFilter(new String[] { "isoutgroup = 1" }, true);
        // 外部借款
        DataSet outGroupSet = splitGroupDataSet[0].select(new String[] { ORG, REPAY_AMOUNT, FINANCE_TYPE });
        // 外部借款结果集合
        DataSet outGroupResSet = outGroupSet.copy().select(ORG).groupBy(new String[] { ORG }).finish();
        // 融资类型分组
        DataSet[] splitOutGroupSet = outGroupSet.splitByFilter(new String[] { "financetype = 0", "financetype = 1", "financetype = 2", "financetype = 3" }, false);
        // 银行借款指标计算
        DataSet bankDebtSet = splitOutGroupSet[0].groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, BANK_DEBT).finish();
        // Left-joining onto the distinct out-group org list keeps orgs with no bank rows, and
        // their bankdebt stays empty.
        outGroupResSet = outGroupResSet.leftJoin(bankDebtSet).on(ORG, ORG).select(new String[] { ORG, BANK_DEBT }).finish();
        // 债券指标计算
        DataSet bondDebtSet = splitOutGroupSet[1].groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, BOND_DEBT).finish();
        // Each join reselects every column gathered so far, so a column left out of a select here
        // is dropped from all later steps.
        outGroupResSet = outGroupResSet.leftJoin(bondDebtSet).on(ORG, ORG).select(new String[] { ORG, BANK_DEBT, BOND_DEBT }).finish();
        // 企业借款指标计算
        DataSet enterDebtSet = splitOutGroupSet[2].groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, ENTER_DEBT).finish();
        // Enterprise debt comes from financetype 2 rows.
        outGroupResSet = outGroupResSet.leftJoin(enterDebtSet).on(ORG, ORG)
                .select(new String[] { ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT }).finish();
        // 其他指标计算
        DataSet otherDebtSet = splitOutGroupSet[3].groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, OTHER_DEBT).finish();
        // Other debt comes from financetype 3 rows. With four filters and the flag false,
        // out-group rows with any other financetype are not counted in these four columns.
        outGroupResSet = outGroupResSet.leftJoin(otherDebtSet).on(ORG, ORG).select(new String[] { ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT, OTHER_DEBT }).finish();
        // Orgs with only in-group or equity rows get empty values in the four out-group columns.
        dataUnion = dataUnion.leftJoin(outGroupResSet).on(ORG, ORG).select(new String[] { ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT, OTHER_DEBT, COL_OFFSET_DEBT }).finish();

        // 内部借款
        DataSet inGroupSet = splitGroupDataSet[1];
        // 内部借款结果集合
        DataSet inGroupResSet = inGroupSet.copy().select(ORG).groupBy(new String[] { ORG }).finish();
        // 按照条件分组
        DataSet[] splitInGroupSet = inGroupSet.splitByFilter(new String[] {
                "sourcetype = 0 and creditortype = 'settlecenter'",
                "sourcetype = 2",
                "sourcetype = 3",
                "creditortype = 'fincom'" },
                false);

        // 结算中心
        DataSet settleSplitInGroupSet = splitInGroupSet[0];
        // 财务公司
        DataSet finSplitInGroupSet = splitInGroupSet[3];
        // 融资租赁
        DataSet leaseSplitInGroupSet = splitInGroupSet[2];
        // 集团内部借款（企业）
        DataSet inEnterSplitInGroupSet = splitInGroupSet[1];

        // 财务公司、融资租赁对应分组数据集列表
        DataSet[] rebuildDataSet = rebuildFinAndLeaseDataSet(
                new DataSet[] { finSplitInGroupSet, leaseSplitInGroupSet });
        // The split array is ordered settle center, sourcetype 2, sourcetype 3, fincom, so index 3
        // is the finance company and index 2 is the lease set. Only those two are passed to the
        // plugin, in fin, lease order, and the result is read back in that order.
        finSplitInGroupSet = rebuildDataSet[0];
        // A replacement from the plugin must have at least two elements, or this index fails.
        leaseSplitInGroupSet = rebuildDataSet[1];

        // The selects trim each set to the columns the grouping below needs. A set returned by the
        // plugin must still contain all five columns.
        settleSplitInGroupSet = settleSplitInGroupSet.select(new String[] { ORG, REPAY_AMOUNT, SOURCE_TYPE, ROW_OFFSET_DEBT, COL_OFFSET_DEBT });
        finSplitInGroupSet = finSplitInGroupSet.select(new String[] { ORG, REPAY_AMOUNT, SOURCE_TYPE, ROW_OFFSET_DEBT, COL_OFFSET_DEBT });
        leaseSplitInGroupSet = leaseSplitInGroupSet.select(new String[] { ORG, REPAY_AMOUNT, SOURCE_TYPE, ROW_OFFSET_DEBT, COL_OFFSET_DEBT });
        inEnterSplitInGroupSet = inEnterSplitInGroupSet.select(new String[] { ORG, REPAY_AMOUNT, SOURCE_TYPE, ROW_OFFSET_DEBT, COL_OFFSET_DEBT });

        // 财务公司指标计算
        // 对应表达式：集团内部借款中财务公司的本金+行轧差
        DataSet finOrgSet = finSplitInGroupSet.groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, FINORG_DEBT)
                .sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, FINORG_OFFSET).finish()
                .updateField(FINORG_DEBT, "finorgdebt+rowoffset");
        // The summed rowoffset exists only to build finorgdebt. The select drops it, so it never
        // reaches the final set. For example, principal 100 with row offset -20 gives finorgdebt
        // 80.
        inGroupResSet = inGroupResSet.leftJoin(finOrgSet).on(ORG, ORG)
                .select(new String[] { ORG, FINORG_DEBT, FINORG_OFFSET }).finish();

        // 结算中心指标计算
        // 对应表达式：集团内部借款中结算中心的本金+行轧差
        DataSet settleOrgSet = settleSplitInGroupSet.groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, SETTLE_DEBT)
                .sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, SETTLE_OFFSET).finish()
                .updateField(SETTLE_DEBT, "settledebt+rowoffset");
        // Settle center debt uses the same rule: principal plus row offset, with its column offset
        // kept separately as coloffsetsettle.
        inGroupResSet = inGroupResSet.leftJoin(settleOrgSet).on(ORG, ORG)
                .select(new String[] { ORG, FINORG_DEBT, FINORG_OFFSET, SETTLE_DEBT, SETTLE_OFFSET }).finish();
        // 集团内部借款融资租赁指标计算
        // 对应表达式：集团内部借款融资租赁的本金+行轧差
        DataSet leaseDebtSet = leaseSplitInGroupSet.groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, LEASE_DEBT)
                .sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, LEASE_OFFSET).finish()
                .updateField(LEASE_DEBT, "leasedebt+rowoffset");
        // Lease debt uses the same rule, and its column offset becomes coloffsetlease.
        inGroupResSet = inGroupResSet.leftJoin(leaseDebtSet).on(ORG, ORG)
                .select(new String[] { ORG, FINORG_DEBT, FINORG_OFFSET, SETTLE_DEBT, SETTLE_OFFSET, LEASE_DEBT, LEASE_OFFSET }).finish();
        // 集团内部借款（企业）
        // 对应表达式：集团内部借款（企业）的本金+行轧差
        DataSet inEnterDebtSet = inEnterSplitInGroupSet.groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, IN_ENTER_DEBT)
                .sum(ROW_OFFSET_DEBT).sum(COL_OFFSET_DEBT, ENTER_OFFSET).finish()
                .updateField(IN_ENTER_DEBT, "ingroupenterdebt+rowoffset");
        // In-group enterprise debt comes from sourcetype 2 rows, and its column offset becomes
        // coloffsetenter.
        inGroupResSet = inGroupResSet.leftJoin(inEnterDebtSet).on(ORG, ORG)
                .select(new String[] {ORG, FINORG_DEBT, FINORG_OFFSET, SETTLE_DEBT, SETTLE_OFFSET, LEASE_DEBT, LEASE_OFFSET, IN_ENTER_DEBT, ENTER_OFFSET}).finish();
        // The per-category column offsets from the in-group rows sit next to coloffset, which was
        // summed over all filtered rows of each org.
        dataUnion = dataUnion.leftJoin(inGroupResSet).on(ORG, ORG)
                .select(new String[] {ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT, OTHER_DEBT, FINORG_DEBT,
                        SETTLE_DEBT, LEASE_DEBT, IN_ENTER_DEBT, FINORG_OFFSET, SETTLE_OFFSET,
                        LEASE_OFFSET, ENTER_OFFSET, COL_OFFSET_DEBT}).finish();
        // 按公司汇总权益性融资金额，左连接得到每家公司所有者权益字段
        DataSet equitySumSet = splitEquityDataSet[1].groupBy(new String[] { ORG }).sum(REPAY_AMOUNT, TOTAL_EQUITY).finish();
        // Equity rows are the ones left out by the non-equity filter, since index 1 of that split
        // is summed here as totalequity.
        dataUnion = dataUnion.leftJoin(equitySumSet).on(ORG, ORG)
                .select(new String[] {ORG, BANK_DEBT, BOND_DEBT, ENTER_DEBT, OTHER_DEBT, FINORG_DEBT,
                SETTLE_DEBT, LEASE_DEBT, IN_ENTER_DEBT, TOTAL_EQUITY, FINORG_OFFSET, SETTLE_OFFSET,
                LEASE_OFFSET, ENTER_OFFSET, COL_OFFSET_DEBT}).finish();
        // The column set returned here must match SUM_FIELD, because filterResultDataSet selects
        // those names from it.
        return dataUnion;
    }

    /**
     * 查询获取全层级结果数据集
     */
    public static DataSet filterResultDataSet(DataSet financeDataset, Map<String, Object> paramMap) {
        // 组织视图id
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // The cast expects a Long. The orgview entry must be present, or getLong is called on null
        // and throws a NullPointerException.
        Long currencyId = (Long) paramMap.get("basecurrency");
        // 组织层级数据
        DataSet orgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // 完整报表数据集合
        DataSet resultSet = orgDataSet.leftJoin(financeDataset).on(ORG, ORG).select(ORG_SELECTFIELD.toArray(new String[0]), SUM_FIELD.toArray(new String[0])).finish();
        // The org hierarchy is on the left side of the join, so orgs with no finance data still
        // appear and get rolled up by level. The currency id becomes a constant column; for
        // example, an id of 5 gives listcurrency 5 on every row. outgroupsubtotal is built from
        // the expression bankdebt+bonddebt+enterdebt+otherdebt, and ingroupsubtotal is built the
        // same way from the four in-group columns.
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(resultSet, SUM_FIELD, "mixorgname,sortcode")
                .addFields(new String[] { currencyId + "", String.join("+", OUT_GROUP_SUM_FIELD), String.join("+", IN_GROUP_SUM_FIELD) }
                        , new String[] { LIST_CURRENCY, OUT_SUBTOTAL, IN_SUBTOTAL })
                // 负债总计=外部借款合计+内部借款合计
                // 负债总计（含所有者权益）=外部借款合计+内部借款合计+所有者权益
                .addFields(new String[] { String.join("+", OUT_GROUP_SUM_FIELD) + "+" + String.join("+", IN_GROUP_SUM_FIELD),
                        String.join("+", OUT_GROUP_SUM_FIELD) + "+" + String.join("+", IN_GROUP_SUM_FIELD) + "+" + TOTAL_EQUITY }
                        , new String[] { TOTAL_DEBT, TOTAL_DEBT_WITH_EQUITY });
        // 选择了下级组织时按下级组织过滤，否则按全部组织过滤
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            // A non-empty suborgids list takes precedence. Only rows whose rowid is in it are
            // kept.
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("suborgids")));
        } else {
            // Without suborgids, the filter uses allorgids as passed in.
            sumDataSet = sumDataSet.filter("rowid in orgFilter", Collections.singletonMap("orgFilter", paramMap.get("allorgids")));
        }
        // The returned rows carry the org tree columns, every summed column, the two subtotals and
        // both totals.
        return sumDataSet;
    }

    // 通过扩展插件重组财务公司和融资租赁分组后的数据集
    private static DataSet[] rebuildFinAndLeaseDataSet(DataSet[] dataSets) {
        // The proxy is created on every call and looks up implementations by the interface's full
        // name.
        PluginProxy<IFinanceSourceReBuildInterface> pluginProxy = PluginProxy.create(IFinanceSourceReBuildInterface.class,
                "kd.sdk.tmc.tda.extpoint.finance.IFinanceSourceReBuildInterface");
        // The current finance and lease sets are passed to the plugin, which can return
        // replacements for them.
        List<DataSet[]> result =
                pluginProxy.callReplace(service -> service.rebuildDataSet(dataSets));
        // 如果插件返回数据不为空则使用插件返回的数据集
        if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
            // Only the first returned array is used. Results from any further implementations are
            // ignored.
            logger.info("财务公司和融资租赁数据重组接口返回数据不为空");
            // The replacement array must keep the fin, lease order that the caller reads back.
            return result.get(0);
        }
        // 如果插件返回数据为空则返回原有数据
        logger.info("财务公司和融资租赁数据重组接口返回数据为空");
        // When no plugin returns a non-empty array, the split sets are used unchanged.
        return dataSets;
    }
}
