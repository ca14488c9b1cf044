/*
 * Base for the list reports. query turns the report filter into a parameter map and lets the
 * subclass build the data. It then keeps only rows of the chosen organizations, drops rows whose
 * amount fields are all empty or zero, and hands the rest to AmountTransHelper with the same
 * amount fields. Subclasses supply queryDataSet and may override the organization filter, the
 * organization column and the amount fields. Each call to transQueryParam builds a new map, so the
 * organization lookups run again each time.
 */
package kd.tmc.tda.report.common.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 决策分析报表取数插件基类
 */
public abstract class AbstractDecisionAnlsDataPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        // This map serves only the final conversion; the filter step builds its own.
        Map<String, Object> paramMap = transQueryParam(queryParam);
        DataSet ds = filterResultDataSet(queryDataSet(queryParam), queryParam);
        ds = removeAllZeroRow(ds, getAmountFields());
        return AmountTransHelper.dealRowOtherValue(ds, paramMap, getAmountFields());
    }

    /**
     * 查询条件转为参数，每次调用都返回新的参数集合
     */
    protected Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        // Both orgview and org must be set in the filter, because their ids are read below without
        // a null check.
        FilterInfo filter = queryParam.getFilter();
        Map<String, Object> paramMap = new HashMap<>(16);
        DynamicObject orgView = filter.getDynamicObject("orgview");
        DynamicObject org = filter.getDynamicObject("org");
        paramMap.put("orgview", orgView);
        paramMap.put("org", org);
        if (filter.getDynamicObject("currency") != null) {
            paramMap.put("currency", filter.getDynamicObject("currency"));
        }
        // basecurrency may be a DynamicObject, whose id is taken, or a value whose text parses as
        // a long; an empty value leaves the key out.
        Object baseCurrency = filter.getValue("basecurrency");
        if (baseCurrency instanceof DynamicObject) {
            baseCurrency = ((DynamicObject) baseCurrency).getLong("id");
        }
        if (EmptyUtil.isNoEmpty(baseCurrency)) {
            paramMap.put("basecurrency", Long.valueOf(baseCurrency.toString()));
        }
        paramMap.put("querydate", filter.getDate("querydate"));
        if (EmptyUtil.isNoEmpty(filter.getValue("unit"))) {
            paramMap.put("unit", filter.getValue("unit"));
        }
        // 所选组织及其所有下级、直接下级
        paramMap.put("allorgids", TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgView.getLong("id"),
                Collections.singletonList(org.getLong("id")), true));
        // Direct subordinates only; filterResultDataSet falls back to allorgids when this list is
        // empty.
        paramMap.put("suborgids", TmcOrgDataHelper.getSecondOrgIds(orgView.getLong("id"), org.getLong("id"), false, true));
        // Custom parameters are added last, so they override any key set above.
        paramMap.putAll(queryParam.getCustomParam());
        return paramMap;
    }

    protected abstract DataSet queryDataSet(ReportQueryParam queryParam);

    /**
     * 默认只保留所选组织直接下级（无下级时为所有组织）的行
     */
    protected DataSet filterResultDataSet(DataSet ds, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = transQueryParam(queryParam);
        // Example: if the chosen organization has direct subordinates, only their rows remain; for
        // a leaf organization the rows of allorgids are kept.
        Object orgIds = EmptyUtil.isNoEmpty(paramMap.get("suborgids")) ? paramMap.get("suborgids") : paramMap.get("allorgids");
        // orgField names the column that is matched, so a subclass whose organization column has
        // another name overrides it.
        return ds.filter(orgField() + " in orgIds", Collections.singletonMap("orgIds", orgIds));
    }

    protected Set<String> getAmountFields() {
        return Collections.emptySet();
    }

    /**
     * 去掉金额字段全为空或零的行
     */
    protected DataSet removeAllZeroRow(DataSet dataSet, Set<String> fieldNames) {
        if (EmptyUtil.isEmpty(fieldNames)) {
            return dataSet;
        }
        // Listed fields that are missing from the row metadata are skipped; if none remain, the
        // test below keeps no row.
        List<String> fields = fieldNames.stream().filter(f -> dataSet.getRowMeta().getFieldIndex(f, false) >= 0).collect(Collectors.toList());
        return dataSet.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                for (String fieldName : fields) {
                    BigDecimal value = row.getBigDecimal(fieldName);
                    // A row is kept as soon as one field is non-null and nonzero; compareTo also
                    // treats 0.00 as zero.
                    if (value != null && value.compareTo(BigDecimal.ZERO) != 0) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    protected String orgField() {
        return "org";
    }

    /**
     * Delegates to DecisionAnlsHelper so that subclasses can change how the total row is built.
     */
    protected DataSet addAllTotalDataSet(DataSet ds, List<String> amountFields, List<String> groupFields, String nameField) {
        return DecisionAnlsHelper.addAllTotalDataSet(ds, amountFields, groupFields, nameField);
    }
}
