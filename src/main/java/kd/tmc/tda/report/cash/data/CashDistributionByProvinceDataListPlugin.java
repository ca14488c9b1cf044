/*
 * Builds the same organization-by-area cash report as the country version, but for provinces.
 * queryDataSet keeps only country 1000001 balances, and the private processDataSet pivots
 * provinces into prefixed columns and sums sub-organization amounts up the org tree.
 * filterResultDataSet then adds a row total, a negated consolidation-offset row and a grand-total
 * row, and ranks the province columns. The unknown-province column is never ranked: it is shown
 * after AREA_OTHER and subtracted from it. COUNT_FIELDS and ORDER_FIELDS are instance state filled
 * by filterResultDataSet and read afterwards by getColumns and getAmountFields.
 */
package kd.tmc.tda.report.cash.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.cash.helper.CashDistributionByAreaHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

import org.apache.commons.lang3.tuple.Pair;

public class CashDistributionByProvinceDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    private static String TOTAL = "total"; // 合计字段

    private static String PROVINCE = "province"; // 省份字段

    public static String AREA_OTHER = "area_0";   // 其他

    /**
     * Column for balances with no known province. It is kept out of the ranking.
     */
    public static String AREA_UNKNOWN = "area_999999";   // 未知

    private List<String> COUNT_FIELDS = new ArrayList<>(16);

    private List<String> ORDER_FIELDS = new ArrayList<>(16);

    /**
     * Number of provinces that keep their own column.
     */
    private int TOP_NUM = CashDistributionByAreaHelper.getProvinceExtTopNum();

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        // Narrows to country 1000001 and sums balance per org, currency, offset flag and province,
        // so later steps see one row per such combination.
        return CashDistributionByAreaHelper.query(this.transQueryParam(reportQueryParam))
                .filter("country = 1000001").groupBy(new String[]{"org", "currency", "isoffset", "province", "provincename"}).sum("balance").finish();
    }

    @Override
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        RowMeta rowMeta = ds.getRowMeta();
        if(ds.isEmpty()){
            return DecisionAnlsHelper.createEmptyDataSet(rowMeta);
        }
        Map<String,Object> paramMap = transQueryParam(queryParam);
        // Uses this class's pivot rather than the helper's. The copy leaves ds intact for
        // addOffsetRow.
        DataSet processDataSet = processDataSet(ds.copy(), paramMap);

        COUNT_FIELDS.clear();
        DataSet filterResultDataSet = CashDistributionByAreaHelper.filterResultDataSet(processDataSet, paramMap).orderBy(new String[]{"sortcode"});
        COUNT_FIELDS = CashDistributionByAreaHelper.getCountFields(filterResultDataSet);
        // The row total sums every province column, including AREA_UNKNOWN when it is present.
        DataSet dataSet = filterResultDataSet.addField(String.join("+", COUNT_FIELDS), TOTAL);
        COUNT_FIELDS.add(TOTAL);

        dataSet = addOffsetRow(ds, dataSet, paramMap);
        DataSet totalDataSet = DecisionAnlsHelper.addAllTotalDataSet(dataSet, COUNT_FIELDS, "mixorgname");
        List<String> orderCols = setColOrder(totalDataSet);

        DataSet resultSet = dataSet.union(totalDataSet);
        // Unknown is part of TOTAL but not of the ranking, so it must also be removed from
        // AREA_OTHER, or its amount would appear in two columns.
        String subtractUnKnow = COUNT_FIELDS.contains(AREA_UNKNOWN)? " - " + AREA_UNKNOWN : "";
        if (ORDER_FIELDS.contains(AREA_OTHER)){
            // E.g. with TOP_NUM 2, total 100, ranked a=50, b=30, c=15 and unknown 5: AREA_OTHER =
            // total-(a+b) - area_999999 = 15. The subList holds because AREA_OTHER is only present
            // when more than TOP_NUM provinces were ranked.
            resultSet = resultSet.addField(TOTAL + "-(" + String.join("+", orderCols.subList(0, TOP_NUM)) + ")" + subtractUnKnow, AREA_OTHER);

        }
        return resultSet.addField("rowid", "orgid")
                .addField("mixorgname", "org_name");
    }

    private DataSet processDataSet(DataSet dataSet, Map<String, Object> reportQueryMap) {
        // Collapses currency and the offset flag into one balance per org and province.
        dataSet = dataSet.groupBy(new String[]{"org", PROVINCE}).sum(CashDistributionByAreaHelper.BALANCE).finish();
        // count is a copy of balance. It feeds the row-to-column pivot, with PROVINCE supplying
        // column names, org as the row key and AREA_PREFIX as the prefix.
        dataSet = dataSet.addField("case when true then balance end", "count");
        dataSet = DecisionAnlsHelper.ChangeRowToColDataSet(dataSet, PROVINCE, "org", CashDistributionByAreaHelper.AREA_PREFIX);
        Long orgViewId = ((DynamicObject) reportQueryMap.get("orgview")).getLong("id");
        // Org tree of the chosen org view, supplying rowid, PID, isgroupnode, level, mixorgname
        // and sortcode.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        // 拉平下级数据到上级节点
        DataSet leftJoinSet = orgDateSet.leftJoin(dataSet).on("org", "org").
                select(new String[]{"org", "rowid", "PID", "isgroupnode", "level", "mixorgname", "sortcode" }, CashDistributionByAreaHelper.getCountFields(dataSet).toArray(new String[]{})).finish().addField("0","sumlevel");
        // The left join keeps every org node even without balances. A sumlevel field of 0 is added
        // before getSumDataSetByLevel sums the province columns, grouping on org, mixorgname and
        // sortcode.
        return DecisionAnlsHelper.getSumDataSetByLevel(leftJoinSet,
                CashDistributionByAreaHelper.getCountFields(leftJoinSet),
                TmcBusinessBaseHelper.listToString(Arrays.asList("org", "mixorgname", "sortcode")));
    }

    @Override
    protected Set<String> getAmountFields(){
        // Only the displayed columns count as amount fields.
        return new HashSet<>(ORDER_FIELDS);
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        QFilter provinceFilter = new QFilter("country", "=", 1000001L);
        // Only divisions of country 1000001 with parent 0 or null are loaded, so names resolve
        // only for ids at that top level.
        QFilter parentFilter = new QFilter("parent", "=", 0).or("parent", "is null", null);
        Map<Object, DynamicObject> provinceMap = BusinessDataServiceHelper.loadFromCache("bd_admindivision", String.join(",", "id", "name"), new QFilter[]{provinceFilter, parentFilter});
        ORDER_FIELDS.stream().forEach(fieldName -> {
            String provinceName = "";
            String[] splitName = fieldName.split("_");
            if (fieldName.equals(TOTAL)){
                provinceName = ResManager.loadKDString("合计","CashDistributionByAreaDataListPlugin_1","tmc-tda-report");
            }else if (EmptyUtil.isNoEmpty(splitName[1])){
                DynamicObject province = provinceMap.get(Long.valueOf(splitName[1]));
                if (province != null){
                    provinceName = province.getString("name");
                }
                // 0 is the AREA_OTHER column and 999999 the AREA_UNKNOWN column. Both get captions
                // independent of the loaded names.
                if ("0".equals(splitName[1])){
                    provinceName = ResManager.loadKDString("其他省","CashDistributionByProvinceDataListPlugin_0","tmc-tda-report");
                } else if ("999999".equals(splitName[1])){
                    provinceName = CashDistributionByAreaHelper.getUnknowProvince();
                }
            }
            columns.add(createColumn(fieldName, provinceName));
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
        Iterator<Row> iterator = dataSet.copy().iterator();
        List<Pair<BigDecimal, String>> pairs = new ArrayList<>(COUNT_FIELDS.size());
        while (iterator.hasNext()){
            Row row = iterator.next();
            for (String fieldName: COUNT_FIELDS) {
                // AREA_UNKNOWN and non-prefixed fields such as TOTAL are left out of the ranking.
                // Null amounts rank as zero.
                if (fieldName.equals(AREA_UNKNOWN) || ! fieldName.startsWith(CashDistributionByAreaHelper.AREA_PREFIX)){
                    continue;
                }
                BigDecimal amount = row.getBigDecimal(fieldName);
                if (amount == null){
                    amount = BigDecimal.ZERO;
                }
                Pair<BigDecimal, String> pair = Pair.of(amount, fieldName);
                pairs.add(pair);
            }
        }
        // Descending by amount; ties keep iteration order.
        List<String> orderFields = pairs.stream().sorted(Comparator.comparing((Pair<BigDecimal, String> p) -> p.getKey()).reversed()).map(Pair::getValue).collect(Collectors.toList());

        ORDER_FIELDS.clear();
        // With more than TOP_NUM provinces, the top ones keep their columns and AREA_OTHER gathers
        // the rest.
        if (orderFields.size() > TOP_NUM){
            ORDER_FIELDS = new ArrayList<>(orderFields.subList(0, TOP_NUM));
            ORDER_FIELDS.add(AREA_OTHER);
        }else {
            ORDER_FIELDS = new ArrayList<>(orderFields);
        }

        // Unknown is placed after the ranked columns whenever it has a column, so ORDER_FIELDS
        // ends with other, unknown, total.
        if (COUNT_FIELDS.contains(AREA_UNKNOWN)){
            ORDER_FIELDS.add(AREA_UNKNOWN);
        }

        ORDER_FIELDS.add(TOTAL);
        // Returns the uncut ranking used in the AREA_OTHER expression.
        return orderFields;
    }

    /**
     * 添加合并抵消行
     */
    private DataSet addOffsetRow(DataSet ds, DataSet dataSet,Map<String,Object> paramMap){
        DataSet resultSet = dataSet;
        Long orgId = ((DynamicObject)paramMap.get("org")).getLong("id");
        List<Long> allOrgIds = (List<Long>)paramMap.get("allorgids");
        List<Long> subOrgIds  = new ArrayList<>(allOrgIds);
        // Sub-organizations are every selected id except the chosen org. The list is copied so the
        // parameter stays as is.
        subOrgIds.remove(orgId);

        // Without sub-organizations, all of ds is scanned for offsets.
        if (CollectionUtils.isNotEmpty(subOrgIds)){
            ds = ds.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }

        // Offset balances are summed per province.
        DataSet filterSet = ds.filter("isoffset = '1'").groupBy(new String[]{PROVINCE}).sum(CashDistributionByAreaHelper.BALANCE).finish();
        Iterator<Row> iterator = filterSet.iterator();
        List<String> provinceNames = new ArrayList<>(dataSet.getRowMeta().getFieldNames().length);
        List<String> provincevalues = new ArrayList<>(dataSet.getRowMeta().getFieldNames().length);
        BigDecimal total = BigDecimal.ZERO;

        // With no offsets, the data set passes through unchanged.
        if (iterator.hasNext()){
            while (iterator.hasNext()) {
                Row next = iterator.next();
                provinceNames.add(CashDistributionByAreaHelper.AREA_PREFIX + next.getString(PROVINCE));
                // Negated so the row cancels the offsets, e.g. offsets 70 and 30 give -70, -30 and
                // a total of -100. Plain strings avoid exponent notation in the update expression.
                provincevalues.add(next.getBigDecimal(CashDistributionByAreaHelper.BALANCE).negate().toPlainString());
                total = total.add(next.getBigDecimal(CashDistributionByAreaHelper.BALANCE).negate());
            }
            provinceNames.add(TOTAL);
            provincevalues.add(total.toPlainString());

            String[] fieldNames = dataSet.getRowMeta().getFieldNames();
            DataType[] dataTypes = dataSet.getRowMeta().getDataTypes();
            // A default row built from the data set's own field names and types, so the union
            // below lines up.
            DataSet offsetRowSet = DecisionAnlsHelper.createRowByDefault(fieldNames,dataTypes);
            String offsetName = ResManager.loadKDString("合并抵消","CashDistributionByAreaDataListPlugin_3","tmc-tda-report");

            provinceNames.add("mixorgname");
            // Single quotes make the caption a string literal in the update expression.
            provincevalues.add("'" + offsetName + "'");
            offsetRowSet = offsetRowSet.updateFields(provinceNames.toArray(new String[]{}), provincevalues.toArray(new String[]{}));

            resultSet = dataSet.union(offsetRowSet);
        }

        return resultSet;
    }

}
