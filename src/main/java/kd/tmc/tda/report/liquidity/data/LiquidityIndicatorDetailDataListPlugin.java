/*
 * Builds the data for the liquidity indicator detail report by overriding hooks of the
 * decision-analysis base plugin. The query step adjusts the query date in the parameter map and
 * hands the map to LiquidityIndicatorDetailHelper, which returns one row per organisation plus a
 * total row. Later steps keep only the rows of the selected organisations and drop rows whose
 * indicator values are all null or zero. The amount-field and zero-check field sets each go
 * through the ILiquidityIndicatorDetailInterface extension point, which may replace them.
 */
package kd.tmc.tda.report.liquidity.data;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.util.CollectionUtils;
import kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsDataPlugin;
import kd.tmc.tda.report.liquidity.helper.LiquidityIndicatorDetailHelper;

/**
 * 流动性指标结构表
 */
public class LiquidityIndicatorDetailDataListPlugin extends AbstractDecisionAnlsDataPlugin {

    /**
     * Overwrites "querydate" in the converted parameters with the date from
     * LiquidityDataCheckHelper, so the helper and anything else that reads that key from the map
     * sees the adjusted date.
     */
    @Override
    protected DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        Date realQueryDate = LiquidityDataCheckHelper.getRealQueryDate(paramMap);
        paramMap.put("querydate",realQueryDate);
        return LiquidityIndicatorDetailHelper.getDataSet(paramMap);
    }

    /**
     * The base class uses this column as the organisation key of each row.
     */
    @Override
    protected String orgField() {
        return "orgid";
    }

    /**
     * The default set holds only the due-in-three-months amount. An extension may return a whole
     * replacement set.
     */
    @Override
    protected Set<String> getAmountFields() {
        Set<String> set = new HashSet<>(4);
        set.add("duethreemonthamt");
        return resetGetAmountFields(set);
    }

    /**
     * Uses "suborgids" when present, otherwise "allorgids". If the chosen list is empty, the data
     * set is returned unfiltered.
     */
    @Override
    protected DataSet filterResultDataSet(DataSet sumDataSet, ReportQueryParam queryParam) {
        Map<String, Object> paramMap = this.transQueryParam(queryParam);
        List<Long> filterOrg;
        if(EmptyUtil.isNoEmpty(paramMap.get("suborgids"))){
            filterOrg = (List<Long>) paramMap.get("suborgids");
        }else{
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }
        if(CollectionUtils.isNotEmpty(filterOrg)){
            DynamicObject org= (DynamicObject) paramMap.get("org");
            // The top organisation's id is appended to the list taken from the parameter map. The
            // total row built by the helper keeps that id as its rowid even though its orgid is
            // set to 0, so without this step the total row would be filtered out.
            filterOrg.add((Long) org.getPkValue());

            sumDataSet = sumDataSet.filter("rowid in ("+ TmcBusinessBaseHelper.idListToString(filterOrg)+")");
        }


        return sumDataSet;
    }

    /**
     * Ignores the passed field names and checks the extension-adjusted list from
     * getCountZeroFields instead. A row is kept as soon as one field is non-null and not
     * numerically zero. compareTo treats 0.00 as zero, so a row whose values are all null, 0 or
     * 0.00 is dropped.
     */
    @Override
    protected DataSet removeAllZeroRow(DataSet dataSet, Set<String> fieldNames){
       final Set<String> finalFieldNames = resetIndicatorCountZeroFields(getCountZeroFields());
        return  dataSet.filter(new FilterFunction(){
            @Override
            public boolean test(Row row) {
                for(String fieldName : finalFieldNames){
                    BigDecimal bigDecimal = row.getBigDecimal(fieldName);
                    if(bigDecimal != null && BigDecimal.ZERO.compareTo(bigDecimal) != 0){
                        return true;
                    }
                }
                return false;
            }
        });
    }
    /**
     * Lists the current, year-comparison and month-comparison column for each indicator, matching
     * the columns the helper produces.
     */
    private Set<String> getCountZeroFields(){
        Set<String> fields = new HashSet<>(25);
        fields.add("assetsdebtrate");
        fields.add("intdebtrate");
        fields.add("assetsdebtrateyear");
        fields.add("intdebtrateyear");
        fields.add("quickratio");
        fields.add("quickratioyear");
        fields.add("flowratio");
        fields.add("flowratioyear");
        fields.add("intcoverratio");
        fields.add("intcoverratioyear");
        fields.add("duethreemonthamt");
        fields.add("duethreemonthamtyear");
        fields.add("fundduethreemthratio");
        fields.add("fundduethreemthratioyear");
        fields.add("duethreemonthratio");
        fields.add("duethreemonthratioyear");
        fields.add("assetsdebtratemonth");
        fields.add("intdebtratemonth");
        fields.add("quickratiomonth");
        fields.add("flowratiomonth");
        fields.add("intcoverratiomonth");
        fields.add("duethreemonthamtmonth");
        fields.add("fundduethreemthratiomonth");
        fields.add("duethreemonthratiomonth");
        return fields;
    }
    /**
     * callReplace returns the results of the registered extensions. The first result is used only
     * when it is a non-empty set; otherwise the default set is kept.
     */
    public static Set<String> resetIndicatorCountZeroFields(Set<String> set){
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class,"kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<Set<String>> lists = pluginProxy.callReplace(p -> p.resetIndicatorCountZeroFields(set));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return set;
    }

    public static Set<String> resetGetAmountFields(Set<String> set){
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class,"kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<Set<String>> lists = pluginProxy.callReplace(p -> p.resetGetAmountFields(set));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return set;
    }
}
