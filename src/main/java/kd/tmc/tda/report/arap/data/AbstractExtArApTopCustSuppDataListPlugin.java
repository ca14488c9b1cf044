/*
 * Builds a per-organization cross table of receivable or payable amounts for the ten largest
 * customers or suppliers of one period, plus an other column, a row total and a grand total row.
 * queryDataSet either returns rows already saved for the org view, org, report type, period and
 * side, or gathers bill amounts grouped by organization and counterparty. filterResultDataSet then
 * pivots those rows into one amount column per rank. When no saved record exists, the ranking
 * comes from clearing data if there is any, otherwise from the ten largest amounts, and the
 * finished result is saved so later queries reuse it. The rank map is left in the query's custom
 * parameters under TOP_MAP, where subclasses read it in getColumns, so columns can only be built
 * after the data pass.
 */
package kd.tmc.tda.report.arap.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.ColumnStyle;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.DataSetHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 前十客户及供应商动态数据提供插件
 */
public abstract class AbstractExtArApTopCustSuppDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Key of the ordered rank map (rank key such as top1 to a pair of counterparty id and name)
     * that is passed from filterResultDataSet to the subclasses' getColumns through the query's
     * custom parameters.
     */
    protected static final String TOP_MAP = "topMap";

    /**
     * Column name holding the rank key when the ranking is joined to the amount rows and then used
     * as the pivot column.
     */
    private static final String RANK = "rank";

    /**
     * Returns either the saved result rows for the period or the raw amounts summed per
     * organization and counterparty; filterResultDataSet decides which shape it received by
     * checking for a saved record again.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        String paymentDay = (String) paramMap.get("paymentDay");

        String custsupptype = (String) paramMap.get("custsupptype");
        // An empty side filter falls back to allside for both the saved-record lookup and the bill
        // query.
        if(EmptyUtil.isEmpty(custsupptype)){
            custsupptype = "allside";
        }

        // With no period given, the period defaults to the month before the query date in yyyy-MM
        // form; for example, a query date in March gives the February period of the same year.
        if(EmptyUtil.isEmpty(paymentDay)){
            Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
            Date lastMonth = DateUtils.getFirstDateOfAnyMonth(queryDate, -1);
            paymentDay = DateUtils.formatString(lastMonth, "yyyy-MM");
        }

        // 从结果表中取本期的记录
        if(EmptyUtil.isNoEmpty(paymentDay)){
            DataSet existDs = ArapDataSetHelper.queryCustSupListDataSet(orgViewId, orgId, getRptType(), paymentDay,custsupptype);
            if(!existDs.isEmpty()){ //  存在记录直接取结果
               // Saved rows carry custsuppid, custsuppname and suborg, so copies of them are added
               // under the subclass's id and name field names and under orgid.
               return existDs.addFields(new String[]{"custsuppid","custsuppname","suborg"}, new String[]{getCustSuppFieldName().get(0),getCustSuppFieldName().get(1),"orgid"});
            }
        }

        // 构造数据并汇总
        DataSet allDataSet = ArapDataSetHelper.queryArapCustSuppData(this.getClass().getName(), paramMap, custsupptype,paymentDay,getBillType());
        List<String> fieldList = new ArrayList<>(10);
        fieldList.add("billtype");
        fieldList.add("paymentday");
        fieldList.add("custsupptype");
        fieldList.add("orgid");
        fieldList.add("orgname");
        fieldList.addAll(getCustSuppFieldName());
        // Sums amount per bill type, period, side, organization and counterparty, so each
        // counterparty has one row per organization.
        allDataSet = allDataSet.groupBy(fieldList.toArray(new String[0])).sum("amount").finish();

        return allDataSet;
    }

    /**
     * Turns the rows from queryDataSet into the final cross table, using a saved record when one
     * exists and otherwise ranking, pivoting, totalling and saving a new one.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        // The same defaults as in queryDataSet: the month before the query date and allside.
        String paymentDay = EmptyUtil.isEmpty(paramMap.get("paymentDay")) ? getLastTerm(DecisionAnlsHelper.getQueryDate(paramMap)) : (String) paramMap.get("paymentDay");
        String custsupptype = EmptyUtil.isEmpty(paramMap.get("custsupptype")) ? "allside" : (String)paramMap.get("custsupptype");
        // 从结果表中取本期的记录
        boolean isExistRecord = false;
        if(EmptyUtil.isNoEmpty(paymentDay)){
             isExistRecord = ArapDataSetHelper.existRecord(orgViewId, orgId, getRptType(), paymentDay,custsupptype);
        }
        if(isExistRecord){  // 存在记录直接转化为交叉表
            // 拆分为主体汇总与分主体
            DataSet[] splitByOrg = ds.splitByFilter(new String[]{"suborg = 0"}, true);
            DataSet totalDs = splitByOrg[0].orderBy(new String[]{"sortnum asc"});

            // 整理TOP10客户
            Map<String, Pair<Long, String>> topTenCustSupp = new LinkedHashMap<>(16);
            int i = 0;
            for (Row totalRow : totalDs) {
                i++;
                // The counter also advances on the other row, so rank keys keep their sort
                // position; for example, sorted rows A, other, B give top1 for A and top3 for B.
                if(!"other".equals(totalRow.getString("custsuppname"))){
                    topTenCustSupp.put("top" + i, Pair.of(totalRow.getLong("custsuppid"), totalRow.getString("custsuppname")));
                }
            }
            queryParam.getCustomParam().put(TOP_MAP, topTenCustSupp);

            // 分录行转为列
            ds = DecisionAnlsHelper.ChangeRowToColDataSet(splitByOrg[1].addField("amount","count"), "sortnum","orgid", getArApAmountFields().get(2)+"top" );
            // The eleventh pivoted column is taken as the other amount and copied into the field
            // named by index 0 of getArApAmountFields.
            ds = ds.addField(getArApAmountFields().get(2)+"top11",getArApAmountFields().get(0));

            //关联维度得到层级等信息
            DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
            List<String> topTenAmtFields = new ArrayList<>(10);
            topTenCustSupp.keySet().forEach(e -> topTenAmtFields.add(getArApAmountFields().get(2)+e));
            List<String> fieldList = new ArrayList<>(topTenAmtFields);
            fieldList.add("orgid");
            fieldList.add(getArApAmountFields().get(0));
            fieldList.add("sortcode");

            // Joining on the org dimension adds the display name, level, parent and group flag
            // that the level totals need.
            ds = ds.leftJoin(orgDateSet).on("orgid", "rowid")
                .select(getSelectFields(fieldList).toArray(new String[0])).finish();
            ds = ds.addField("'groupcol'", "groupcol");

            // 计算应收/付账款合计
            String subTotalField = getArApAmountFields().get(1);
            List<String> amountFields = new ArrayList<>(topTenAmtFields);
            amountFields.add(getArApAmountFields().get(0));
            // The total is the sum expression of every rank column plus the other column; for
            // example, three ranks give
            // apamount_top1+apamount_top2+apamount_top3+apamount_other_supplier.
            ds = ds.addField(String.join("+", amountFields.toArray(new String[0])), subTotalField);
            amountFields.add(subTotalField);

            //汇总层级
            DataSet totalDataSet = addAllTotalDataSet(ds, amountFields, Collections.singletonList("groupcol"), "orgname");
            DataSet resultDs = ds.union(totalDataSet);

            // 转金额
            return AmountTransHelper.dealRowOtherValue(resultDs, paramMap, new HashSet<>(amountFields));

        }else{      // 不存在记录, 重新选前十汇总并记录
            // Drops rows rejected by the extension filter, then sums amount per counterparty and
            // organization.
            ds = handleDataSet(ds,paramMap);   // 根据扩展插件过滤；根据客户、供应商字段汇总
            // 获取TOP10客户，优先从清结数据取
            Map<String, Pair<Long, String>> topTenCustSupp = null;
            // A ranking saved with the clearing data wins; its rows are numbered top1, top2 and so
            // on in the order returned.
            DataSet qingRpt =  ArapDataSetHelper.queryCustSupQingDataSet(orgViewId, orgId, getQingRptType(), paymentDay,custsupptype);
            if(!qingRpt.isEmpty()){
                topTenCustSupp = new LinkedHashMap<>(16);
                int i=1;
                for(Row row:qingRpt){
                    topTenCustSupp.put("top" + i, Pair.of(row.getLong("custsuppid"), row.getString("custsuppname")));
                    i++;
                }


            }else{
                topTenCustSupp = getTopTenCustSupp(ds.copy());
            }

            queryParam.getCustomParam().put(TOP_MAP, topTenCustSupp);

            // 拆分为前10客户与其他供应商
            List<String> topTenCustSuppNames = new ArrayList<>(topTenCustSupp.values().stream().map(p ->p.getValue() ).collect(Collectors.toList()));
            String custSuppNameField = getCustSuppFieldName().get(1);
            // Matching is by counterparty name; rows whose name is not in the ranking form the
            // first part and are summed as the other amount.
            DataSet[] splitOtherDs = DataSetHelper.splitByFilter(ds, new String[]{custSuppNameField + " not in nameList"},
                    Collections.singletonMap("nameList", topTenCustSuppNames), true);
            DataSet otherCustSuppDs = splitOtherDs[0];

            // 汇总其他客户/供应商金额
            List<String> arApAmountFields = getArApAmountFields();
            String otherAmountField = arApAmountFields.get(0);

            // The other amount is summed per organization and renamed to the other field so it can
            // sit beside the rank columns.
            DataSet otherAmtSumDs = otherCustSuppDs.groupBy(new String[]{"orgid", "orgname"})
                    .sum("amount").finish().select("orgid,orgname, amount as " + otherAmountField);

            // 关联排名，转为列
            DataSet topTenCustSuppDs = createTopTenDs(topTenCustSupp);
            List<String> fields = Arrays.stream(ds.getRowMeta().getFieldNames()).collect(Collectors.toList());
            fields.add(RANK);
            // Each ranked row gets its rank key through a join on the name field; that key is then
            // the pivot column, giving one column per rank such as apamount_top1.
            ds = ds.leftJoin(topTenCustSuppDs).on(custSuppNameField, custSuppNameField)
                    .select(fields.toArray(new String[0])).finish();
            String prefixField = arApAmountFields.get(2);
            DataSet arapAmountDs = DecisionAnlsHelper.ChangeRowToColDataSet(ds.addField("amount","count"), RANK, "orgid,orgname", prefixField);

            // 关联其他客户/供应商
            List<String> topTenAmtFields = new ArrayList<>(10);
            topTenCustSupp.keySet().forEach(e -> topTenAmtFields.add(prefixField+e));
            List<String> fieldList = new ArrayList<>(topTenAmtFields);
            fieldList.add("orgid");
            fieldList.add("orgname");
            fieldList.add( otherAmountField);
            // Every organization with rows appears on the left side, also one without a ranked
            // row; the other amount is attached by orgid.
            ds = arapAmountDs.leftJoin(otherAmtSumDs).on("orgid", "orgid")
                    .select(fieldList.toArray(new String[0])).finish();

            // 计算应收/付账款合计
            List<String> amountFields = new ArrayList<>(topTenAmtFields);
            amountFields.add(otherAmountField);
            String subTotalField = arApAmountFields.get(1);
            ds = ds.addField(String.join("+", amountFields.toArray(new String[0])), subTotalField);
            fieldList.add(subTotalField);
            // The name from the data is dropped because getSelectFields adds the org dimension's
            // display name as orgname.
            fieldList.remove("orgname");

            // 关联分组汇总维度，汇总层级
            amountFields.add(subTotalField);
            DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
            fieldList.add("sortcode");

            // The org dimension is the left side, so every organization in the view gets a row
            // before the amounts are summed up the hierarchy.
            DataSet orgJoinSet = orgDateSet.leftJoin(ds).on("rowid", "orgid")
                    .select(getSelectFields(fieldList).toArray(new String[0])).finish();

            DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(orgJoinSet, amountFields, "orgname,orgid,sortcode");

            // The report currency is used when one is chosen, otherwise the base currency id; it
            // is added below as a constant column.
            Long currencyId;
            DynamicObject reportCurrency = (DynamicObject)paramMap.get("currency");
            if(reportCurrency!=null){
                currencyId = reportCurrency.getLong("id");
            }else{
                currencyId = (Long) paramMap.get("basecurrency");
            }

            // Rows are limited to the chosen sub-organizations, or to all organizations when none
            // are chosen; with both lists empty no organization filter is applied.
            List<Long> filterOrg = (List<Long>) paramMap.get("suborgids");
            if(EmptyUtil.isEmpty(filterOrg)){
                filterOrg = (List<Long>) paramMap.get("allorgids");
            }

            if(EmptyUtil.isNoEmpty(filterOrg)) {
                sumDataSet = sumDataSet.filter("orgid in filterorg", Collections.singletonMap("filterorg", filterOrg));
            }

            // Organizations whose total is zero or null are removed before the grand total is
            // taken.
            sumDataSet = sumDataSet.filter(subTotalField+" != 0 and " + subTotalField +" != null");
            sumDataSet = sumDataSet.addField(String.valueOf(currencyId),"currencyfield");
            if(sumDataSet.getRowMeta().getFieldIndex("sortcode", false)>=0){
                sumDataSet = sumDataSet.orderBy(new String[]{"sortcode"});
            }

            // The constant currency column groups every remaining row into a single grand total
            // row.
            DataSet totalDataSet = addAllTotalDataSet(sumDataSet, amountFields, Collections.singletonList("currencyfield"), "orgname");
            DataSet resultDs = sumDataSet.union(totalDataSet);

            // 保存结果表
            ArapDataSetHelper.saveCustSuppListRecord(orgViewId,orgId,getRptType(), paymentDay,custsupptype,resultDs.copy(),topTenCustSupp,getArApAmountFields());

            // 转金额
            return AmountTransHelper.dealRowOtherValue(resultDs, paramMap, new HashSet<>(amountFields));
        }

    }


    /**
     * The list from getCustSuppFieldName is extended with orgid and orgname; this relies on each
     * call returning a fresh list, as the subclasses here do.
     */
    private DataSet handleDataSet(DataSet allDataSet, Map<String, Object> paramMap) {
        List<String> fieldList = getCustSuppFieldName();

        String custSuppField = fieldList.get(1);

        allDataSet = allDataSet.filter(buildExtendFilter(custSuppField)); // 扩展
        fieldList.add("orgid");
        fieldList.add("orgname");

        allDataSet = allDataSet.groupBy(fieldList.toArray(new String[0])).sum("amount").finish();

        return allDataSet;

    }


    /**
     * 获取TOP 10客户/供应商
     * @param allDataSet 汇总数据
     * @return 客户/供应商及金额
     */
    protected Map<String, Pair<Long, String>> getTopTenCustSupp(DataSet allDataSet) {
        // The sort tie-break is customerid when it is a group field and supplierid otherwise, so
        // equal amounts rank in a stable id order.
        List<String> groupFields = getCustSuppFieldName();
        String orderStr = "customerid";
        if(!groupFields.contains(orderStr)){
             orderStr = "supplierid";
        }

        DataSet ds = allDataSet.groupBy(groupFields.toArray(new String[0])).sum("amount").finish()
                .orderBy(new String[]{"amount desc",orderStr}).top(10);
        Map<String, Pair<Long, String>> topCustSupp = new LinkedHashMap<>(16);
        int i=1;
        while (ds.hasNext()){
            Row row = ds.next();
            // Column 0 is the id and column 1 the name because the grouping puts the id and name
            // fields first.
            topCustSupp.put("top" + i, Pair.of(row.getLong(0), row.getString(1)));
            i++;
        }
        return topCustSupp;
    }

    /**
     * 加载过滤规则
     * @param propertyName 客商字段名
     * @return 过滤规则
     */
    private FilterFunction buildExtendFilter(String propertyName) {
        // 扩展过滤规则接口
        PluginProxy<IArApTopCustSuppInterface> pluginProxy = PluginProxy.create(IArApTopCustSuppInterface.class,
                "kd.sdk.tmc.tda.extpoint.arap.IArApTopCustSuppInterface");
        // Extension plugins may replace the filter; the first non-empty result is used as the row
        // filter.
        List<Object> filterFunctions = pluginProxy.callReplace(plugin -> plugin.buildExtendFilter(propertyName));
        if(EmptyUtil.isNoEmpty(filterFunctions) && EmptyUtil.isNoEmpty(filterFunctions.get(0))){
            return (FilterFunction) filterFunctions.get(0);
        }
        // 默认返回所有行
        return new FilterFunction() {
            @Override
            public boolean test(Row row) {
                return true;
            }
        };
    }

    /**
     * 创建列对象
     * @param fieldKey 字段
     * @param caption 列标题
     */
    protected ReportColumn createColumn(String fieldKey, String caption) {
        // Every amount column shows two decimals, is centered and displays zeros instead of
        // blanks.
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setScale(2);
        reportColumn.setFieldType("decimal");
        reportColumn.setHideSingleColumnRow(false);
        ColumnStyle style = new ColumnStyle();
        style.setTextAlign("center");
        reportColumn.setZeroShow(true);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setStyle(style);
        return reportColumn;
    }


    private List<String> getSelectFields(List<String> fieldList) {
        // Adds the org-dimension columns to the given list in place and returns that same list;
        // sumlevel starts at 0 for detail rows.
        fieldList.add("isgroupnode");
        fieldList.add("mixorgname as orgname");
        fieldList.add("level");
        fieldList.add("pid");
        fieldList.add("rowid");
        fieldList.add("0 as sumlevel");
        return fieldList;


    }


    /**
     * 根据日期获取上期
     * @param queryDate 日期
     * @return 上期
     */
    private String getLastTerm(Date queryDate) {
        // Returns the previous month as yyyy-MM, wrapping January to December of the year before;
        // for example, month 5 gives 04 and month 1 gives 12 of the previous year.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(queryDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        if(month == 1){
            year -= 1;
            month = 13;
        }
        String monthStr = month - 1 < 10 ? "0" + (month - 1) : String.valueOf((month - 1));
        return year + "-" + monthStr;
    }


    /**
     * 构造客户供应商名称、排名DS
     * @param topTenCustSupp 客商排名
     */
    private DataSet createTopTenDs(Map<String, Pair<Long, String>> topTenCustSupp) {
        String custSuppNameField = getCustSuppFieldName().get(1);
        // One row per ranking entry holding its rank key (for example top3) and the counterparty
        // name, used to tag the amount rows with their rank.
        Collection<Object[]> collection = new ArrayList<>(10);
        for(Map.Entry<String, Pair<Long, String>> entry: topTenCustSupp.entrySet()){
            collection.add(new Object[]{entry.getKey(), entry.getValue().getValue()});
        }

        return DecisionAnlsHelper.createRow(this.getClass().getName(), new String[]{RANK, custSuppNameField},
                new DataType[]{DataType.StringType, DataType.StringType}, collection);
    }


    /**
     * 单据类型
     */
    protected abstract String getBillType();

    /**
     * 客户、供应商字段(id与name)
     */
    protected abstract List<String> getCustSuppFieldName();

    /**
     * 应收/付金额字段, 顺序固定：其他子集、合计、前10子集(前缀到客户排名字段)
     */
    protected abstract List<String> getArApAmountFields();

    /**
     * 结果报表类型
     */
    protected abstract String getRptType();

    /**
     * 清结算单据类型
     */
    protected abstract String getQingRptType();
}
