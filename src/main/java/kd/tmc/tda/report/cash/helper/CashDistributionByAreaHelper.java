/*
 * Builds the by-area cash distribution report data. query loads fund balances per company,
 * currency, country and bank, then updateCountry fills in missing countries with a default and
 * getFinorgInfoProvince attaches a province by bank. processDataSet sums balances per org and
 * country, turns countries into area_ columns, joins them onto the org view tree and rolls amounts
 * up its levels. filterResultDataSet then trims the rows to the requested orgs. getCountFields is
 * shared by these steps to find the area_ columns, and the two top-N getters read an extension
 * point with a fallback of 15.
 */
package kd.tmc.tda.report.cash.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sdk.tmc.tda.extpoint.cash.ICashDistributionByAreaTopNumInterface;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 现金分布（按地区）的服务
 */
public class CashDistributionByAreaHelper {
    private static final Log logger = LogFactory.getLog(CashDistributionByAreaHelper.class);



    /**
     * Algorithm key passed to CashFundsDataHelper.getFundDataSet for this report's query.
     */
    private static String ALGO_KEY = "FundDistributionByArea";
    private static String ORG="org";
    private static String MIX_ORGNAME="mixorgname";
    private static String ROWID="rowid";
    private static String PID="pid";
    private static String ISGROUPNODE="isgroupnode";
    private static String LEVEL="level";
    private static String COUNTRY="country";//国家id
    private static String COUNTRY_NAME="countryname";//国家名称
    public static String BALANCE="balance";
    /**
     * Prefix of the per-country columns built in processDataSet; getCountFields selects columns by
     * it, so changing it changes which columns are rolled up.
     */
    public static String AREA_PREFIX="area_";

    public static String IS_OFFSET = "isoffset";

    public static DataSet query(Map<String, Object> paramMap){
       // The list is taken from paramMap itself, so the removal below also changes the caller's
       // list.
       List<Long> orgIds = (List)paramMap.get("allorgids");
       Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
       // With more than one id, the selected org's own id is removed if present; a single-id list
       // is kept as it is, so the query is not left without orgs.
       if(!EmptyUtil.isEmpty(orgIds)&&orgIds.size()>1){
           orgIds.remove(orgId);
       }
       // Renames company to org and amount to balance, the names later steps group and sum by;
       // bank is kept for the province join.
       DataSet balanceDataSet=CashFundsDataHelper.getFundDataSet(ALGO_KEY, orgIds, DecisionAnlsHelper.getQueryDate(paramMap), paramMap,false,true)
               .select(new String[]{"company org","currency",COUNTRY,COUNTRY_NAME,"amount balance", IS_OFFSET,"bank"});
       return  updateCountry(balanceDataSet);
    }

    /**
     * 更新国家id及其国家名称
     */
    public static DataSet updateCountry(DataSet ds){
        // Rows with a null or zero country get the fixed id 1000001L; rows with that id, including
        // those just filled, take the localized label from getChinaMainlandName as their name.
        String countryExpr = "case when country = null or country = 0 then 1000001L else country end";
        String countryNameExpr="case when country = null or country = 0 or country = 1000001 then '"+getChinaMainlandName()+"' else countryname end";//中国大陆
        ds = ds.updateFields(new String[]{COUNTRY, COUNTRY_NAME}, new String[]{countryExpr, countryNameExpr});

        //财务组织去获取省份的名称
        ds = getFinorgInfoProvince(ds);
        return ds;
    }

    /**
     * 银行所在国家为空或为中国大陆时取省份
     */
    public static DataSet getFinorgInfoProvince(DataSet ds) {
        // Only finance-org info records whose country is zero, 1000001L or null are loaded, so
        // banks elsewhere find no match in the join.
        QFilter qFilter = new QFilter("country", "=", 0L).or("country", "=", 1000001L)
                .or("country", "is null", null);
        DataSet finorgInfoProvince = QueryServiceHelper.queryDataSet("CashDistributionByAreaHelper-getFinorgInfoProvince", "bd_finorginfo",
                "id,province,province.name provincename",
                new QFilter[]{qFilter}, null);
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        // Joins the bank column to bd_finorginfo id; every input row is kept, and unmatched rows
        // get null province fields.
        ds = ds.leftJoin(finorgInfoProvince).on("bank", "id")
                .select(fieldNames, new String[]{"province","provincename"}).finish();

        // Null or zero provinces become 999999L with the label from getUnknowProvince, so every
        // row carries a province id and name.
        String provinceExpr = "case when province = null or province = 0 then 999999L else province end";
        String provinceNameExpr="case when province = null or province = 0  then '"+getUnknowProvince()+"' else provincename end";
        ds = ds.updateFields(new String[]{"province", "provincename"}, new String[]{provinceExpr, provinceNameExpr});
        return ds;
    }
    private static String getChinaMainlandName(){
       return ResManager.loadKDString("中国大陆", "CashDistributionByAreaDataListPlugin_2", "tmc-tda-report", new Object[0]);
    }

    public static String getUnknowProvince(){
        return ResManager.loadKDString("未知", "CashDistributionByAreaDataListPlugin_5", "tmc-tda-report", new Object[0]);
    }


    /**
     * 获取开放拓展控制显示topn
     */
    public static int getCountryExtTopNum() {
        PluginProxy<ICashDistributionByAreaTopNumInterface> pluginProxy = PluginProxy.create(ICashDistributionByAreaTopNumInterface.class, "kd.sdk.tmc.tda.extpoint.cash.ICashDistributionByAreaTopNumInterface");
        // callReplace collects the extension results and only the first is used; with no result,
        // or a null first result, the count falls back to 15.
        List<Integer> resultList = pluginProxy.callReplace(t -> t.getTopCountryNum());
        if(EmptyUtil.isNoEmpty(resultList)&&EmptyUtil.isNoEmpty(resultList.get(0))){
            logger.info("ICashDistributionByAreaTopNumInterface  扩展不为空："+resultList.get(0));
            return resultList.get(0);
        }
        logger.info("ICashDistributionByAreaTopNumInterface拓展返回为空");
        return 15;
    }

    /**
     * Same lookup as getCountryExtTopNum, but reads getTopProvinceNum, also falling back to 15.
     */
    public static int getProvinceExtTopNum() {
        PluginProxy<ICashDistributionByAreaTopNumInterface> pluginProxy = PluginProxy.create(ICashDistributionByAreaTopNumInterface.class, "kd.sdk.tmc.tda.extpoint.cash.ICashDistributionByAreaTopNumInterface");
        List<Integer> resultList = pluginProxy.callReplace(t -> t.getTopProvinceNum());
        if(EmptyUtil.isNoEmpty(resultList)&&EmptyUtil.isNoEmpty(resultList.get(0))){
            logger.info("ICashDistributionByAreaTopNumInterface  扩展不为空："+resultList.get(0));
            return resultList.get(0);
        }
        logger.info("ICashDistributionByAreaTopNumInterface拓展返回为空");
        return 15;
    }


    public static DataSet processDataSet(DataSet dataSet, Map<String, Object> reportQueryMap) {
        DataSet groupds = dataSet.groupBy(new String[]{ORG,COUNTRY})
                .sum(BALANCE)
                .finish();
        // Adds a count column that holds a copy of each summed balance.
        groupds=groupds.addField("case when true then balance end", "count");
        // Passes COUNTRY, ORG and AREA_PREFIX to turn the country rows into per-org columns; the
        // later steps find those columns by the area_ prefix.
        groupds = DecisionAnlsHelper.ChangeRowToColDataSet(groupds, COUNTRY,ORG,AREA_PREFIX);
        Long orgViewId = ((DynamicObject) reportQueryMap.get("orgview")).getLong("id");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);

        // Starting from the org view's tree keeps every org of the view, including orgs with no
        // balances, whose area_ columns stay null.
        DataSet leftJoinSet = orgDateSet.leftJoin(groupds).on(ORG, ORG)
                .select(new String[]{ORG, ROWID, PID, ISGROUPNODE,  LEVEL, MIX_ORGNAME, "sortcode"}, getCountFields(groupds).toArray(new String[0]))
                .finish();
        // sumlevel starts at 0 on every row before the level roll-up.
        leftJoinSet = leftJoinSet.addField("0", "sumlevel");
        //按组织层级逐级汇总各地区金额
        return DecisionAnlsHelper.getSumDataSetByLevel(leftJoinSet, getCountFields(leftJoinSet), TmcBusinessBaseHelper.listToString(Arrays.asList(ORG, MIX_ORGNAME, "sortcode")));
    }



    public static DataSet filterResultDataSet(DataSet sumResultSet, Map<String, Object> paramMap) {
        //设置结果集根据打开报表的行范围过滤一下，只取对应财务组织的信息
        List<Long> subOrgIds;
        // suborgids is used when present; otherwise allorgids is used.
        if (EmptyUtil.isNoEmpty(paramMap.get("suborgids"))) {
            subOrgIds = (List<Long>)paramMap.get("suborgids");
        } else {
            subOrgIds = (List<Long>)paramMap.get("allorgids");
        }
        // With an empty or missing id list no filter is applied and all rows are returned.
        if (CollectionUtils.isNotEmpty(subOrgIds)) {
            sumResultSet = sumResultSet.where("org in (" + TmcBusinessBaseHelper.idListToString(subOrgIds) + ")");
        }
        return sumResultSet;
    }


    public static List<String> getCountFields(DataSet dataSet){
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> countFields = new ArrayList<>();
        // Keeps the area_ columns in row-meta order; a data set with none yields an empty list.
        Arrays.stream(fieldNames).forEach(name -> {
            if(name.startsWith(AREA_PREFIX)){
                countFields.add(name);
            }
        });
        return countFields;
    }




}
