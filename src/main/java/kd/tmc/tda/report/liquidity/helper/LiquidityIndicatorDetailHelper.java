/*
 * Produces the liquidity indicator rows for one query month. It reads liquidity bill records for
 * the current and previous year and month, optionally from a cache keyed by org view and month. It
 * splits them into three period sets: current month, same month last year, and last month. The
 * current set is left-joined with the other two, the comparison columns are converted to
 * percentage changes, and the result is joined with the org tree. The top organisation's row is
 * then relabelled as a total row. Column lists, the select string and the indicator list can each
 * be replaced through the ILiquidityIndicatorDetailInterface extension point.
 */
package kd.tmc.tda.report.liquidity.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.cache.CacheManager;
import kd.tmc.tda.common.helper.LiquidityDataCheckHelper;
import kd.tmc.tda.common.helper.SysParamHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

public class LiquidityIndicatorDetailHelper {

    private final static String ORGID = "orgid";

    /**
     * Columns and types of the empty result returned when the current period has no data.
     */
    private final static String[] FIELDS = new String[]{"rowid", "pid","duethreemonthamt"};

    /**
     * Columns taken from the current period in the first join.
     */
    private final static String[] dataSets1 = new String[]{"orgid","orgname","assetsdebtrate","intdebtrate","quickratio","flowratio","intcoverratio","duethreemonthamt","fundduethreemthratio","duethreemonthratio"};
    /**
     * Last-year columns, renamed with a "year" suffix so they sit beside the current values.
     */
    private final static String[] dataSetsYear1 = new String[]{"assetsdebtrate assetsdebtrateyear","intdebtrate intdebtrateyear","quickratio quickratioyear","flowratio flowratioyear","intcoverratio intcoverratioyear","duethreemonthamt duethreemonthamtyear","fundduethreemthratio fundduethreemthratioyear","duethreemonthratio duethreemonthratioyear"};
    /**
     * Columns carried over from the first join result into the second join.
     */
    private final static String[] dataSetsYear2 = new String[]{"orgid","orgname","assetsdebtrate","intdebtrate","assetsdebtrateyear","intdebtrateyear","quickratio","quickratioyear","flowratio","flowratioyear","intcoverratio","intcoverratioyear","duethreemonthamt","duethreemonthamtyear","fundduethreemthratio","fundduethreemthratioyear","duethreemonthratio","duethreemonthratioyear"};
    /**
     * Previous-month columns, renamed with a "month" suffix.
     */
    private final static String[] dataSetsMonth2 = new String[]{"assetsdebtrate assetsdebtratemonth","intdebtrate intdebtratemonth","quickratio quickratiomonth","flowratio flowratiomonth","intcoverratio intcoverratiomonth","duethreemonthamt duethreemonthamtmonth","fundduethreemthratio fundduethreemthratiomonth","duethreemonthratio duethreemonthratiomonth"};

    public static DataSet getDataSet(Map<String, Object> paramMap){
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        // The map supplies the keys year, month, lastyear and lastmonth used below.
        Map<String, Integer> periodMap = LiquidityDateHelper.getYearAndMonth(queryDate);

        String algoKey = LiquidityIndicatorDetailHelper.class.getName() + "_queryLiquidityBill";
        // 是否走缓存
        boolean isQueryCache = SysParamHelper.getQueryCacheFlag();
        String cacheKey = getCacheKey(paramMap);
        // The cache is used only when the system parameter allows it and the cache key is not
        // marked as not cached.
        boolean useCache = isQueryCache && !DataSetCacheManagerHelper.isNoCache(cacheKey);

        List<Long> allorgids = (List<Long>) paramMap.get("allorgids");
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        // The cache key carries only the org view and month. So the cached query must cover every
        // organisation of the view, and the user's own selection is applied afterwards by
        // filtering.
        List<Long> orgIds = useCache ? TmcOrgDataHelper.getAllOrgIdsByViewId(orgViewId) : allorgids;

        // queryLiquidityBill supplies the data set when the cache has none under this view and
        // key.
        DataSet periodDataSet = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, () -> {
            return queryLiquidityBill(paramMap, periodMap, orgIds, algoKey);
        });
        if (useCache) {
            // Narrows the view-wide cached rows to the selected organisations.
            periodDataSet = periodDataSet.filter("orgid in allorgids", Collections.singletonMap("allorgids", allorgids));
        }
        // Three period filters, in order: current year and month, the same month last year, and
        // the previous month (its year comes from LiquidityDateHelper.getLastPeriodYear).
        String[] filterExps = new String[]{
                "accountyear = " + periodMap.get("year") + " and accountperiod = "+periodMap.get("month"),
                "accountyear = "+periodMap.get("lastyear")+" and accountperiod = "+periodMap.get("month"),
                "accountyear = "+LiquidityDateHelper.getLastPeriodYear(periodMap)+" and accountperiod = "+periodMap.get("lastmonth")
        };
        // dataSets[i] holds the rows matching filterExps[i]; no remainder set is requested.
        DataSet[] dataSets = periodDataSet.splitByFilter(filterExps,false);
        DataSet curPeriodDataSet = dataSets[0];
        // Without current-period rows there is nothing to compare against, so an empty set with
        // the FIELDS columns is returned.
        if(curPeriodDataSet.isEmpty()){
            DataType[] dataTypes = new DataType[]{DataType.LongType, DataType.LongType, DataType.BigDecimalType};
            return DecisionAnlsHelper.createEmptyDataSet(FIELDS, dataTypes);
        }
        Map<String,List<String>> dataSetMap = new HashMap<>(4);
        Map<String,List<String>> dataSetFieldMap = new HashMap<>(4);
        // The arrays are copied into mutable lists so an extension can add or remove columns.
        dataSetMap.put("dataSets1", new ArrayList(Arrays.asList(dataSets1)));
        dataSetMap.put("dataSetsYear1", new ArrayList(Arrays.asList(dataSetsYear1)));
        dataSetMap.put("dataSetsYear2", new ArrayList(Arrays.asList(dataSetsYear2)));
        dataSetMap.put("dataSetsMonth2", new ArrayList(Arrays.asList(dataSetsMonth2)));

        // An extension may replace the whole map, so it must keep the four keys read by the joins
        // below.
        dataSetFieldMap.putAll(resetIndicatorExpansion(dataSetMap));
        String[] indicatorFields = resetIndicatorFields(LiquidityDataCheckHelper.INDICATOR_FIELDS);
        // Left joins keep every current-period organisation. Comparison columns stay null when an
        // organisation had no row in that period.
        DataSet allDataSet = curPeriodDataSet.leftJoin(dataSets[1]).on("orgid","orgid")
                .select(dataSetFieldMap.get("dataSets1").toArray( new String[0]), dataSetFieldMap.get("dataSetsYear1").toArray(new String[0])).finish();
        allDataSet = allDataSet.leftJoin(dataSets[2]).on("orgid", "orgid")
                .select(dataSetFieldMap.get("dataSetsYear2").toArray(new String[0]), dataSetFieldMap.get("dataSetsMonth2").toArray(new String[0])).finish();

        // Per indicator, the current value is defaulted to 0 when null. The year and month columns
        // are overwritten in place with the percentage change from that earlier value. Example:
        // current 60 and last year 50 give (60 - 50) * 100 / 50 = 20. A zero or negative earlier
        // value yields 0.
        for (String indicator: indicatorFields){
            allDataSet = allDataSet.updateField(indicator, "case when "+indicator+" = null then 0 else "+indicator+" end");
            String yearIndicator = indicator + "year";
            allDataSet = allDataSet.updateField(yearIndicator,"case when "+yearIndicator+" > 0 and "+yearIndicator+" !=null then ("+indicator+"- "+ yearIndicator+" ) * 100 / "+yearIndicator+" else 0 end");
            String monthIndicator = indicator + "month";
            allDataSet = allDataSet.updateField(monthIndicator,"case when "+monthIndicator+" > 0 and "+yearIndicator+" !=null then ("+indicator+"- "+ monthIndicator+" ) * 100 / "+monthIndicator+" else 0 end");
        }
        // The org tree supplies rowid, pid, the display name, the group flag and the level.
        // Joining on rowid = orgid keeps only organisations present in both sets.
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        String[] fieldNames = allDataSet.getRowMeta().getFieldNames();
        allDataSet = orgDateSet.join(allDataSet).on("rowid","orgid")
                .select(new String[]{"rowid","pid","mixorgname","isgroupnode","level"}, fieldNames).finish();
        // Replaces the bill's org name with the name from the org tree.
        allDataSet = allDataSet.updateField("orgname", "mixorgname orgname");

        DynamicObject org = (DynamicObject) paramMap.get("org");
        String simpleName = org.getString("simplename");
        // Falls back to the full name when the organisation has no simple name.
        if(StringUtils.isBlank(simpleName)){
            simpleName = org.getString("name");
        }
        String topName = simpleName + "-";
        // With the remainder flag set, [0] holds the top organisation's row and [1] holds all
        // other rows.
        DataSet[] parentDataSets = allDataSet.splitByFilter(new String[]{"orgid = "+ org.getPkValue()},true);
        String totalName = ResManager.loadKDString("合计", "LiquidityIndicatorDetailHelper_0", "tmc-tda-report");
        // The top organisation's row becomes the total row. Its name is, for example, "HQ-合计", its
        // orgid is 0, its group flag is '0' and its sumlevel is 1. Ordinary rows get sumlevel 0.
        DataSet sumOrgDataSet = parentDataSets[0].updateFields(new String[]{"orgname","orgid","isgroupnode"},new String[]{"'"+topName+totalName+"'","0","'0'"}).addField("1","sumlevel");
        DataSet resultDataSet = parentDataSets[1].addField("0","sumlevel").union(sumOrgDataSet);
        // Adds a yyyyMM "date" column taken from DateUtils.getLastDateOfAnyMonth with offset -1
        // applied to the query date.
        resultDataSet = resultDataSet.addField(DateUtils.formatString(DateUtils.getLastDateOfAnyMonth(queryDate, -1), "yyyyMM"),"date");

        return resultDataSet;

    }

    /**
     * Fetches every combination of {year, lastyear} and {month, lastmonth}, which is a superset of
     * the three periods that getDataSet later splits out. The debt rates and the due ratio are
     * multiplied by 100 to become percentages, while the quick, flow and interest-cover ratios
     * stay raw. An extension may rewrite the whole select string.
     */
    private static DataSet queryLiquidityBill(Map<String, Object> paramMap, Map<String, Integer> periodMap, List<Long> orgIds, String algoKey) {
        QFilter filter = getFilter(paramMap, orgIds);
        filter = filter.and("accountyear", "in", Arrays.asList(new Integer[]{periodMap.get("year"),periodMap.get("lastyear")}))
        .and("accountperiod", "in", Arrays.asList(new Integer[]{periodMap.get("month"),periodMap.get("lastmonth")}));
        String props = "org.name as orgname, org.id as orgid, accountyear, accountperiod, assetsdebtrate*100 assetsdebtrate,intdebtrate*100 intdebtrate,quickratio,flowratio,intcoverratio,duethreemonthamt,fundduethreemthratio,duethreemonthratio*100 duethreemonthratio";

        props = resetIndicatorStr(props);
        return QueryServiceHelper.queryDataSet(
                algoKey,
                "tda_liquiditybill", props,
                filter.toArray(),"accountyear,accountperiod");
    }


    /**
     * Restricts rows to the selected org view and to the given organisation ids.
     */
    private static QFilter getFilter(Map<String, Object> paramMap, List<Long> orgIds) {
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        QFilter qFilter = new QFilter("orgview.id", "=", orgViewId);
        qFilter.and("org.id", "in", orgIds);

        return qFilter;
    }



    /**
     * The key combines the org view id with the query month in yyyyMM form. Different organisation
     * selections in the same view and month therefore share one cache entry.
     */
    public static String getCacheKey (Map<String, Object> paramMap) {
        Long orgViewId = ((DynamicObject)paramMap.get("orgview")).getLong("id");
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        return "LiquidityIndicatorDetailHelper-cachekey-" + orgViewId + "-" + DateUtils.formatString(queryDate, "yyyyMM");
    }


    /**
     * Returns the first extension result when it is a non-empty map; otherwise returns the given
     * map.
     */
    public static Map<String, List<String>> resetIndicatorExpansion(Map<String, List<String>> liquidityList){
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class,"kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<Map<String,List<String>>> lists = pluginProxy.callReplace(p -> p.resetIndicatorExpansion(liquidityList));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return liquidityList;
    }

    /**
     * Lets an extension replace the select string of the bill query. An empty result keeps the
     * default.
     */
    public static String resetIndicatorStr(String selectStr){
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class,"kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<String> lists = pluginProxy.callReplace(p -> p.resetIndicatorStr(selectStr));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return selectStr;
    }

    /**
     * Lets an extension replace the indicator list used for the percentage-change step. An empty
     * result keeps LiquidityDataCheckHelper's list.
     */
    public static String[] resetIndicatorFields(String[] fields){
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class,"kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<String[]> lists = pluginProxy.callReplace(p -> p.resetIndicatorFiles(fields));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return fields;
    }
}
