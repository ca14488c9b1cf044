/*
 * Builds a cash report with one row per organization and one decimal column per country. The
 * helper shapes the rows, and filterResultDataSet then adds a row total, a negated
 * consolidation-offset row and a grand-total row, and ranks the country columns by the grand
 * total. The ranking is kept in the instance lists COUNT_FIELDS and ORDER_FIELDS, so
 * getAmountFields and getColumns must run after filterResultDataSet to see the columns of that
 * query. Countries beyond the top TOP_NUM are folded into one AREA_OTHER column.
 */
package kd.tmc.tda.report.cash.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.cash.helper.CashDistributionByAreaHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 现金按国家分布汇总表取数插件
 */
public class CashDistributionByAreaDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static String TOTAL = "total"; // 合计字段

    private static String COUNTRY = "country"; // 国家字段

    public static String AREA_OTHER = "area_0";   // 其他


    /**
     * Amount columns of the current result: the helper's country fields plus TOTAL. Rebuilt on
     * every filterResultDataSet call and read by setColOrder.
     */
    private List<String> COUNT_FIELDS = new ArrayList<>(16);

    /**
     * Displayed columns in order: ranked country fields, then AREA_OTHER when the ranking was cut,
     * then TOTAL. Written by setColOrder and read by getColumns and getAmountFields.
     */
    private List<String> ORDER_FIELDS = new ArrayList<>(16);

    /**
     * How many countries keep their own column; read once when the plugin instance is created.
     */
    private int TOP_NUM = CashDistributionByAreaHelper.getCountryExtTopNum();

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        return CashDistributionByAreaHelper.query(this.transQueryParam(reportQueryParam));
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        RowMeta rowMeta = ds.getRowMeta();
        // An empty query yields an empty set with the same columns, skipping the pivot and all
        // totals below.
        if(ds.isEmpty()){
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        Map<String,Object> paramMap = transQueryParam(queryParam);
        // A copy goes to the helper because ds is read again later by addOffsetRow.
        DataSet processDataSet = CashDistributionByAreaHelper.processDataSet(ds.copy(), paramMap);

        COUNT_FIELDS.clear();
        DataSet filterResultDataSet = CashDistributionByAreaHelper.filterResultDataSet(processDataSet, paramMap).orderBy(new String[]{"sortcode"});
        COUNT_FIELDS = CashDistributionByAreaHelper.getCountFields(filterResultDataSet);
        // The row total is an expression summing every country column, e.g. fields a and b give
        // "a+b". TOTAL is then added to COUNT_FIELDS so the grand-total row sums it too.
        DataSet dataSet = filterResultDataSet.addField(String.join("+", COUNT_FIELDS), TOTAL);
        COUNT_FIELDS.add(TOTAL);

        // The offset row is added before totals are taken, so the grand total is net of
        // consolidation offsets.
        dataSet = addOffsetRow(ds, dataSet, paramMap);
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(dataSet, COUNT_FIELDS, "mixorgname");
        // Ranking reads the grand-total set, so columns are ordered by their overall amount.
        List<String> orderCols = setColOrder(totalDataSet);

        DataSet resultSet = dataSet.union(totalDataSet);
        if (ORDER_FIELDS.contains(AREA_OTHER)){
            // AREA_OTHER is what the top countries leave of the total. It exists only when more
            // than TOP_NUM countries were ranked, so the subList bound holds. E.g. with TOP_NUM 2
            // and grand totals a=50, b=30, c=20, the column is total-(a+b), which is 20 on the
            // total row.
            resultSet = resultSet.addField(TOTAL + "-(" + String.join("+", orderCols.subList(0, TOP_NUM)) + ")", AREA_OTHER);
        }
        // Exposes rowid as orgid and mixorgname as org_name.
        return resultSet.addField("rowid", "orgid")
                .addField("mixorgname", "org_name");
    }

    @Override
    protected Set<String> getAmountFields(){
        // Only the displayed columns count as amount fields.
        return new HashSet<>(ORDER_FIELDS);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        // Country names are looked up by id. ORDER_FIELDS must already hold this query's ranking.
        Map<Object, DynamicObject> countryMap = BusinessDataServiceHelper.loadFromCache("bd_country", String.join(",", "id", "name"), null);
        ORDER_FIELDS.stream().forEach(fieldName -> {
            String countryName = "";
            String[] splitName = fieldName.split("_");
            if (fieldName.equals(TOTAL)){
                countryName = ResManager.loadKDString("合计","CashDistributionByAreaDataListPlugin_1","tmc-tda-report");
            } else if (EmptyUtil.isNoEmpty(splitName[1])){
                DynamicObject country = countryMap.get(Long.valueOf(splitName[1]));
                if (country != null){
                    countryName = country.getString("name");
                }
                // Ids 1000001 and 0 get fixed localized captions that override any loaded name; 0
                // is the AREA_OTHER column.
                if ("1000001".equals(splitName[1])){
                    countryName = ResManager.loadKDString("中国大陆","CashDistributionByAreaDataListPlugin_2","tmc-tda-report");

                } else if ("0".equals(splitName[1])){
                    countryName = ResManager.loadKDString("其他国家","CashDistributionByAreaDataListPlugin_0","tmc-tda-report");
                }
            }
            columns.add(createColumn(fieldName, countryName));
        });
        return columns;
    }

    private ReportColumn createColumn(String fieldKey, String caption) {
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setFieldType("decimal");
        reportColumn.setZeroShow(true);
        reportColumn.setScale(2);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setWidth(new LocaleString("100px"));
        return reportColumn;
    }

    private List<String> setColOrder(DataSet dataSet){
        // Iterates a copy so the caller can still union the set afterwards.
        Iterator<Row> iterator = dataSet.copy().iterator();
        List<Pair<BigDecimal, String>> pairs = new ArrayList<>(COUNT_FIELDS.size());
        while (iterator.hasNext()){
            Row row = iterator.next();
            for (String fieldName: COUNT_FIELDS) {
                // Only prefixed country fields are ranked, so TOTAL is skipped. A null amount
                // ranks as zero.
                if (fieldName.startsWith(CashDistributionByAreaHelper.AREA_PREFIX)){
                    BigDecimal amount = row.getBigDecimal(fieldName);
                    if (amount == null){
                        amount = BigDecimal.ZERO;
                    }
                    Pair<BigDecimal, String> pair = Pair.of(amount, fieldName);
                    pairs.add(pair);
                }
            }
        }
        // Sorts by amount, descending. Ties keep iteration order because the stream sort is
        // stable.
        List<String> orderFields = pairs.stream().sorted(Comparator.comparing((Pair<BigDecimal, String> p) -> p.getKey()).reversed()).map(Pair::getValue).collect(Collectors.toList());

        ORDER_FIELDS.clear();
        // Above TOP_NUM the list is cut and AREA_OTHER stands for the rest. At or below it, every
        // country keeps its column.
        if (orderFields.size() > TOP_NUM){
            ORDER_FIELDS = new ArrayList<>(orderFields.subList(0, TOP_NUM));
            ORDER_FIELDS.add(AREA_OTHER);
        }else {
            ORDER_FIELDS = new ArrayList<>(orderFields);
        }
        ORDER_FIELDS.add(TOTAL);
        // Returns the full, uncut ranking for the AREA_OTHER expression.
        return orderFields;
    }

    /**
     * 添加合并抵消行
     */
    private DataSet addOffsetRow(DataSet ds, DataSet dataSet,Map<String,Object> paramMap){
        DataSet resultSet = dataSet;
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = (List<Long>)paramMap.get("allorgids");
        // Sub-organizations are all selected ids except the chosen org. The copy leaves the
        // parameter list untouched.
        List<Long> subOrgIds  = new ArrayList<>(allOrgIds);
        subOrgIds.remove(orgId);

        // With no sub-organization, the offsets of every row in ds are used.
        if (CollectionUtils.isNotEmpty(subOrgIds)){
            ds = ds.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }

        // Offset balances are summed per country.
        DataSet filterSet = ds.filter("isoffset = '1'").groupBy(new String[]{COUNTRY}).sum(CashDistributionByAreaHelper.BALANCE).finish();
        Iterator<Row> iterator = filterSet.iterator();
        List<String> countryNames = new ArrayList<>(dataSet.getRowMeta().getFieldNames().length);
        List<String> countryvalues = new ArrayList<>(dataSet.getRowMeta().getFieldNames().length);
        BigDecimal total = BigDecimal.ZERO;

        // Without offset rows, the data set is returned unchanged.
        if (iterator.hasNext()){
            while (iterator.hasNext()) {
                Row next = iterator.next();
                countryNames.add(CashDistributionByAreaHelper.AREA_PREFIX + next.getString(COUNTRY));
                // Each sum is negated so the row cancels the offsets, e.g. offsets 100 and 40 give
                // -100, -40 and a total of -140. toPlainString keeps the value free of exponent
                // form in the update expression.
                countryvalues.add(next.getBigDecimal(CashDistributionByAreaHelper.BALANCE).negate().toPlainString());
                total = total.add(next.getBigDecimal(CashDistributionByAreaHelper.BALANCE).negate());
            }
            countryNames.add(TOTAL);
            countryvalues.add(total.toPlainString());

            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            DataType[] dataTypes = dataSet.getRowMeta().getDataTypes();
            DataSet offsetRowSet = DecisionAnlsHelper.createRowByDefault(fieldNames,dataTypes);
            String offsetName = ResManager.loadKDString("合并抵消","CashDistributionByAreaDataListPlugin_3","tmc-tda-report");

            countryNames.add("mixorgname");
            // Quoted so the update treats the caption as a string literal rather than a field
            // name.
            countryvalues.add("'" + offsetName + "'");
            offsetRowSet = offsetRowSet.updateFields(countryNames.toArray(new String[]{}), countryvalues.toArray(new String[]{}));

            resultSet = dataSet.union(offsetRowSet);
        }

        return resultSet;
    }

}
