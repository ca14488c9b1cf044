/*
 * Builds a mobile drill-down list of organizations showing each one's available, restricted and
 * total cash. afterCreateNewData reads the page parameters through getParamMap, queries and rolls
 * up fund balances per organization, and stores the rounded results in the static dataMap under
 * the key orgId#mainPageId, also recording that key in a per-user application cache. setFilter
 * then limits the list to the organizations in that entry, and the custom list data provider
 * copies the amounts into spare organization fields for display. listRowClick opens a further list
 * for a clicked group node, and afterMobilePageClose drops this page's entry and writes the parent
 * organization ID back into the page cache.
 */
package kd.tmc.tda.report.cash.mobile;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.AmountTransHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CashFundsDataHelper;
import kd.tmc.tda.common.model.MobileCashOrgDistData;
import kd.tmc.tda.report.common.helper.DecisionAnlsHelper;

/**
 * 资金余额可用及分布移动端实现
 */
public class MobileCashOrgDistributionListPlugin extends AbstractMobListPlugin implements ListRowClickListener {

    private static final Log logger = LogFactory.getLog(MobileCashOrgDistributionListPlugin.class);

    private static final String COMPANY = "company";
    private static final String REALRESTRICTEDAMT = "realrestrictedamt";
    private static final String REALVALIBALANCE = "realvalibalance";
    private static final String TOTAL_CASH = "totalcash";
    private static final String ISOFFSET = "isoffset";

    /**
     * Amount columns that are summed up the organization levels and converted for display in
     * queryOrgCashDataSet.
     */
    private static final List<String> SUM_FIELDS = Arrays.asList(REALVALIBALANCE, REALRESTRICTEDAMT, TOTAL_CASH);

    /**
     * Page cache key holding the parent view's page ID when this list was opened at the root
     * organization, and the ID passed on in the params of a drill-down list; when it is absent the
     * data key uses the text null instead.
     */
    private static final String MAINPAGEID = "mainpageid";

    /**
     * Shared by every instance of this plugin in the JVM, so entries are kept apart by the key
     * orgId#mainPageId, e.g. org 100 opened from parent page abc gives 100#abc, and with no main
     * page ID it gives 100#null.
     */
    protected static Map<String, List<MobileCashOrgDistData>> dataMap = new ConcurrentHashMap<>(64);

    /**
     * Restricts the list to the organization IDs held in dataMap for this page's key. The org ID
     * and main page ID are read from the page cache, which getParamMap fills, so parsing throws
     * NumberFormatException if orgid was never stored there.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Long orgId = Long.parseLong(this.getPageCache().get("orgid"));
        // 这里就考虑单据页面
        String mainPageId = this.getPageCache().get(MAINPAGEID) == null ? "null" : this.getPageCache().get(MAINPAGEID);
        String dataKey = orgId + "#" + mainPageId;
        List<MobileCashOrgDistData> orgDistData = dataMap.getOrDefault(dataKey, Collections.emptyList());
        if (EmptyUtil.isNoEmpty(orgDistData)) {
            // 这里树只过滤当前数据
            QFilter qFilter = new QFilter("id", "in", orgDistData.stream().map(MobileCashOrgDistData::getOrgid).collect(Collectors.toList()));
            e.getQFilters().add(qFilter);
        } else {
            // 放一层缓存判断
            String cacheKey = "MobileCashOrgDistData#" + RequestContext.get().getCurrUserId();
            Set<String> dataCache = AppCache.get("tda").get(cacheKey, Set.class);
            if (EmptyUtil.isNoEmpty(dataCache) && dataCache.contains(dataKey)) {
                logger.info("setFilter loadFromCache cacheKey: " + cacheKey);
                buildDataMap(this.getParamMap(), true);
                orgDistData = dataMap.getOrDefault(dataKey, Collections.emptyList());
                // If the rebuilt query still yields no rows no filter is added here; the data
                // provider below then returns every page empty.
                if (EmptyUtil.isNoEmpty(orgDistData)) {
                    QFilter qFilter = new QFilter("id", "in", orgDistData.stream().map(MobileCashOrgDistData::getOrgid).collect(Collectors.toList()));
                    e.getQFilters().add(qFilter);
                }
            }
            logger.warn("setFilter orgDistData[" + orgId + "#" + mainPageId + "] is empty.");
        }
    }

    /**
     * Loads the parameters, which also stores orgid and possibly mainpageid in the page cache, and
     * builds this page's data. When there are no sub-organizations, or orgid is missing and
     * defaults to 0, it only logs an error, and dataMap gets no entry for this key.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> paramMap = this.getParamMap();
        List<Long> subOrgIds = (List<Long>) paramMap.getOrDefault("suborgids", Collections.emptyList());
        Long orgId = Long.parseLong(String.valueOf(paramMap.getOrDefault("orgid", 0L)));
        if (subOrgIds.isEmpty() || orgId == 0) {
            logger.error("MobileCashOrgDistData cache org info empty.");
            return;
        }
        if (dataMap == null) {
            dataMap = new ConcurrentHashMap<>(64);
        }
        logger.info("MobileCashOrgDistData queryDataSet Start --- orgId: " + orgId + " subOrgIdSize: " + subOrgIds.size() + " querydate: " + paramMap.get("querydate"));
        buildDataMap(paramMap, false);
    }

    /**
     * Installs a list data provider that fetches organization rows as usual and then writes this
     * page's cash figures onto each row. The data key is computed once here from the page cache,
     * so later page cache changes do not affect this provider.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Long parentOrgId = Long.parseLong(this.getPageCache().get("orgid"));
        // 这里就考虑单据页面
        String mainPageId = this.getPageCache().get(MAINPAGEID) == null ? "null" : this.getPageCache().get(MAINPAGEID);
        String dataKey = parentOrgId + "#" + mainPageId;
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int startRow, int pageSize) {
                DynamicObjectCollection dataList = super.getData(startRow, pageSize);
                // With no data for the key every fetched page is returned empty, so the list shows
                // nothing rather than organizations without amounts.
                if (dataList.isEmpty() || EmptyUtil.isEmpty(dataMap) || EmptyUtil.isEmpty(dataMap.get(dataKey))) {
                    logger.warn("beforeCreateListDataProvider orgData[" + dataKey + "] is empty.");
                    dataList.clear();
                    return dataList;
                }
                // Indexed by org ID for per-row lookup; Collectors.toMap requires each org ID to
                // appear only once in the entry.
                Map<Long, MobileCashOrgDistData> orgMap = dataMap.get(dataKey).stream().collect(Collectors.toMap(MobileCashOrgDistData::getOrgid, v -> v));
                for (DynamicObject org : dataList) {
                    long orgId = org.getLong("id");
                    MobileCashOrgDistData distData = orgMap.get(orgId);
                    // Rows for organizations without figures keep their stored field values
                    // unchanged.
                    if (null == distData) {
                        continue;
                    }
                    // Falls back to the full name when the short name is empty, so the row still
                    // has a title to show.
                    if (EmptyUtil.isEmpty(org.getString("simplename"))) {
                        org.set("simplename", org.getString("name"));
                    }
                    // 用phone透传可用
                    org.set("phone", distData.getRealValBalance());
                    // 用contactphone透传受限
                    org.set("contactphone", distData.getRealrestrictedamt());
                    // 用postcode透传总额
                    org.set("postcode", distData.getTotalcash());
                    // 用fyzjimorted透传当前节点类型
                    org.set("fyzjimorted", distData.isGroupNode());
                }
                return dataList;
            }
        });
    }

    /**
     * Drills down only from a group node: the click is cancelled when this page has no data entry,
     * or when the clicked organization is missing from it or is not a group node. Otherwise a
     * floating mobile list is opened, captioned with the row name, with the clicked organization
     * as orgid.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // The row primary key is expected to be a Long organization ID.
        Long orgId = (Long) currentListSelectedRow.getPrimaryKeyValue();
        Long parentOrgId = Long.parseLong(this.getPageCache().get("orgid"));
        // 这里就考虑单据页面
        String mainPageId = this.getPageCache().get(MAINPAGEID) == null ? "null" : this.getPageCache().get(MAINPAGEID);
        String dataKey = parentOrgId + "#" + mainPageId;
        if (EmptyUtil.isEmpty(dataMap) || !dataMap.containsKey(dataKey)) {
            logger.error("MobileCashOrgDistData dataMap miss key: " + dataKey);
            evt.setCancel(true);
            return;
        }
        // Compared by long value because the row key is a boxed Long.
        MobileCashOrgDistData orgDistData = dataMap.get(dataKey).stream().filter(data -> data.getOrgid() == orgId.longValue()).findFirst().orElse(null);
        if (orgDistData == null || !orgDistData.isGroupNode()) {
            evt.setCancel(true);
            return;
        }
        // 给下个页面传递父组织的ID
        String name = currentListSelectedRow.getName();
        MobileListShowParameter listShowParameter = new MobileListShowParameter();
        listShowParameter.setCaption(name);
        listShowParameter.setShowTitle(true);
        listShowParameter.setAppId("tda");
        listShowParameter.setFormId("bos_moblist");
        listShowParameter.setBillFormId("tda_cashorgmore_m");
        listShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        // A copy of this view's custom parameters is passed on with the clicked organization as
        // orgid and this page's main page ID, so the child list gets the new orgid while rootorgid
        // and the other conditions stay unchanged, and this view keeps its own.
        Map<String, Object> customParams = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
        Map<String, Object> paramMap = new HashMap<>((Map<String, Object>) customParams.get("params"));
        paramMap.put("orgid", orgId);
        paramMap.put(MAINPAGEID, mainPageId);
        customParams.put("params", paramMap);
        listShowParameter.setCustomParams(customParams);
        // 打开页面
        this.getView().showForm(listShowParameter);
    }

    /**
     * 处理页面关闭后需要清除数据，清除返回页面组织key
     */
    @Override
    public void afterMobilePageClose(EventObject e) {
        super.afterMobilePageClose(e);
        // The key is built from this page's org ID before the page cache entry is overwritten
        // below, so the entry removed is the one this page built.
        Long orgId = Long.parseLong(this.getPageCache().get("orgid"));
        // 这里就考虑单据页面
        String mainPageId = this.getPageCache().get(MAINPAGEID) == null ? "null" : this.getPageCache().get(MAINPAGEID);
        String dataKey = orgId + "#" + mainPageId;
        IFormView parentView = this.getView().getParentView();
        if (EmptyUtil.isNoEmpty(orgId) && parentView != null) {
            Map<String, Object> customParams = parentView.getFormShowParameter().getCustomParams();
            if (customParams.containsKey("params")) {
                Map<String, Object> paramMap = (Map<String, Object>) customParams.get("params");
                Object parentOrgId = paramMap.getOrDefault("orgid", null);
                // Only when the parent view's params carry an orgid is that ID written into this
                // page cache and this page's dataMap entry released; otherwise the entry stays.
                if (parentOrgId != null) {
                    // 清除中间组织和传递的父组织ID，方便主页面直接读取
                    this.getPageCache().put("orgid", String.valueOf(parentOrgId));
                    dataMap.remove(dataKey);
                    logger.info("MobileCashOrgDistData page close. " + orgId + " data release.");
                }
            }
        }
    }

    /**
     * Produces one row per organization of the selected view, with available, restricted and total
     * cash rolled up by level. Rows are limited to the sub-organizations, or to all organizations
     * when there are none, and to non-zero totals, then ordered by sortcode and passed through the
     * amount conversion for the display parameters.
     */
    private DataSet queryOrgCashDataSet(Map<String, Object> paramMap) {
        // 获取查询日期
        Date queryDate = DecisionAnlsHelper.getQueryDate(paramMap);
        String selectStr = String.join(",", COMPANY, REALVALIBALANCE, REALRESTRICTEDAMT, ISOFFSET);
        // 从多组织维度获取
        List<Long> allOrgids = (List<Long>) paramMap.get("allorgids");
        Long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        //如果选择组织就是最低级别，则返回当前组织数据
        if (!EmptyUtil.isEmpty(allOrgids) && allOrgids.size() > 1) {
            allOrgids.remove(orgId);
        }
        DataSet dataSet = CashFundsDataHelper.getFundDataSet(this.getClass().getName(), allOrgids, queryDate, paramMap, false, true).select(selectStr);
        // 按组织和抵消标识汇总余额
        dataSet = dataSet.groupBy(new String[]{COMPANY, ISOFFSET}).sum(REALRESTRICTEDAMT).sum(REALVALIBALANCE).finish().select(selectStr);
        // Total cash is available plus restricted, e.g. 800.00 + 200.00 gives 1000.00.
        dataSet = dataSet.addField(String.join("+", REALVALIBALANCE, REALRESTRICTEDAMT), TOTAL_CASH);
        // 根据查询维度获取组织
        Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        DataSet allOrgDataSet = TmcOrgDataHelper.getOrgDateSet(orgViewId);
        String[] selectFields = DecisionAnlsHelper.getSelectField(SUM_FIELDS);
        // The first select column takes the name from mixorgname; it is set back to plain orgname
        // after the level sum, where the column already carries that name.
        selectFields[0] = "mixorgname as orgname";
        // 汇总所有的组织余额数据
        DataSet allDs = dataSet.groupBy(new String[]{COMPANY}).sum(REALRESTRICTEDAMT).sum(REALVALIBALANCE).sum(TOTAL_CASH).finish();
        // The left join keeps every organization of the view, including those with no balance
        // rows.
        DataSet resultSet = allOrgDataSet.leftJoin(allDs).on("rowid", COMPANY).select(selectFields).finish();
        DataSet sumDataSet = DecisionAnlsHelper.getSumDataSetByLevel(resultSet, SUM_FIELDS, "orgid,orgname,sortcode");
        // If there are no sub-organizations the all-organizations list is used, which by now lacks
        // the selected organization whenever it had more than one entry.
        List<Long> filterOrg = (List<Long>) paramMap.get("suborgids");
        if (EmptyUtil.isEmpty(filterOrg)) {
            filterOrg = (List<Long>) paramMap.get("allorgids");
        }
        if (EmptyUtil.isNoEmpty(filterOrg)) {
            sumDataSet = sumDataSet.filter("orgid in filterorg", Collections.singletonMap("filterorg", filterOrg));
        }
        // 过滤空数据
        sumDataSet = sumDataSet.filter("totalcash != 0 and totalcash != null").orderBy(new String[]{"sortcode"});
        selectFields[0] = "orgname";
        sumDataSet = sumDataSet.select(selectFields);
        sumDataSet = AmountTransHelper.dealRowOtherValue(sumDataSet, paramMap, new HashSet<>(SUM_FIELDS));
        return sumDataSet;
    }

    /**
     * Validates the page params and enriches them in place with the loaded org, org view and
     * currency objects and with organization ID lists. Throws KDBizException when params are
     * missing or orgid, rootorgid, orgviewid or currencyid is null. Also stores orgid, plus
     * mainpageid when rootorgid equals orgid, in the page cache, which every data key lookup in
     * this class reads.
     */
    private Map<String, Object> getParamMap() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Map<String, Object> paramMap = (Map<String, Object>) customParams.get("params");
        if (EmptyUtil.isEmpty(paramMap)) {
            throw new KDBizException(ResManager.loadKDString("查询条件不能为空，请填写完整。",
                    "DecisionAnlsVisualResHomePlugin_4", "tmc-tda-formplugin", new Object[0]));
        }
        Object orgId = paramMap.getOrDefault("orgid", null);
        Object rootOrgId = paramMap.getOrDefault("rootorgid", null);
        Object orgViewId = paramMap.getOrDefault("orgviewid", null);
        Object currencyId = paramMap.getOrDefault("currencyid", null);
        if (orgId == null || orgViewId == null || currencyId == null || rootOrgId == null) {
            throw new KDBizException(ResManager.loadKDString("查询条件不能为空，请填写完整。",
                    "DecisionAnlsVisualResHomePlugin_4", "tmc-tda-formplugin", new Object[0]));
        }
        // Equal IDs mark the top-level list; putting its parent page ID into the data key keeps
        // lists opened from different main pages in separate entries. A drill-down list takes the
        // ID its click passed on.
        if (Objects.equals(rootOrgId, orgId)) {
            // 当前组织就是root组织，则说明从主页面进入，传递唯一標志
            this.getPageCache().put(MAINPAGEID, this.getView().getParentView() == null ? "null" : this.getView().getParentView().getPageId());
        } else {
            this.getPageCache().put(MAINPAGEID, String.valueOf(paramMap.get(MAINPAGEID)));
        }
        // orgviewid and basecurrency are turned into Long through their string forms, so both
        // numbers and numeric strings are accepted.
        orgViewId = Long.valueOf(orgViewId.toString());
        paramMap.put("orgviewid", Long.valueOf(paramMap.get("orgviewid").toString()));
        paramMap.put("basecurrency", Long.valueOf(paramMap.get("basecurrency").toString()));
        //查询条件--共有
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
                new QFilter[]{new QFilter("id", "=", orgId)});
        paramMap.put("org", org);
        // 这里拼接缓存时只返回单据页面的ID
        this.getPageCache().put("orgid", String.valueOf(org.getLong("id")));
        DynamicObject orgView = BusinessDataServiceHelper.loadSingleFromCache("fbd_companysysviewsch",
                new QFilter[]{new QFilter("id", "=", orgViewId)});
        paramMap.put("orgview", orgView);
        DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
                new QFilter[]{new QFilter("id", "=", currencyId)});
        paramMap.put("currency", currency);
        List<Long> allOrgIds = TmcOrgDataHelper.getAllOrgIdsByViewId(orgView.getLong("id"));
        List<Long> allSubOrgsId = TmcOrgDataHelper.getSecondOrgIds((Long) orgViewId, org.getLong("id"), false, true);
        DynamicObjectCollection filterCompany = TmcDataServiceHelper.generateMultiPropValue(org, org.getDynamicObjectType(), "id, name, number", new DynamicObject[0]);
        // 组织全部ID用于CashFundsDataHelper的getFundDataSet取数
        paramMap.put("allorgids", allOrgIds);
        // 下级组织ID用于过滤展示数据
        paramMap.put("suborgids", allSubOrgsId);
        paramMap.put("filter_company", filterCompany);
        return paramMap;
    }

    /**
     * Runs the query and turns each row that has an org ID into a MobileCashOrgDistData whose
     * amounts are rounded to two decimals half-up, e.g. 1234.565 becomes 1234.57. The list is
     * stored in dataMap only when it has rows, so an empty result leaves any earlier entry for the
     * key untouched.
     */
    private void buildDataMap(Map<String, Object> paramMap, boolean fromCache) {
        List<Long> subOrgIds = (List<Long>) paramMap.getOrDefault("suborgids", Collections.emptyList());
        Long orgId = Long.parseLong(String.valueOf(paramMap.getOrDefault("orgid", 0L)));
        // 这里就考虑单据页面
        String mainPageId = this.getPageCache().get(MAINPAGEID) == null ? "null" : this.getPageCache().get(MAINPAGEID);
        DataSet dataset = this.queryOrgCashDataSet(paramMap);
        List<MobileCashOrgDistData> dataList = new ArrayList<>(subOrgIds.size());
        for (Row row : dataset) {
            if (EmptyUtil.isEmpty(row.get("orgid"))) {
                continue;
            }
            MobileCashOrgDistData distData = new MobileCashOrgDistData();
            distData.setOrgid(row.getLong("orgid"));
            distData.setGroupNode(row.getBoolean("isgroupnode"));
            distData.setRealrestrictedamt(row.getBigDecimal(REALRESTRICTEDAMT).setScale(2, RoundingMode.HALF_UP));
            distData.setRealValBalance(row.getBigDecimal(REALVALIBALANCE).setScale(2, RoundingMode.HALF_UP));
            distData.setTotalcash(row.getBigDecimal(TOTAL_CASH).setScale(2, RoundingMode.HALF_UP));
            dataList.add(distData);
        }
        if (!dataList.isEmpty()) {
            String dataKey = orgId + "#" + mainPageId;
            dataMap.put(dataKey, dataList);
            // A fresh build adds the key to the current user's key set in the tda app cache;
            // rebuilds from setFilter pass fromCache true and skip this, since their key is
            // already registered.
            if (!fromCache) {
                String cacheKey = "MobileCashOrgDistData#" + RequestContext.get().getCurrUserId();
                Set<String> dataCache = AppCache.get("tda").get(cacheKey, Set.class);
                if (EmptyUtil.isEmpty(dataCache)) {
                    dataCache = new HashSet<>(16);
                }
                dataCache.add(dataKey);
                AppCache.get("tda").put(cacheKey, dataCache);
                logger.info("afterCreateNewData dataMap put dataKey: " + dataKey);
            }
        }
        logger.info("MobileCashOrgDistData queryDataSet End --- dataListSize: " + dataList.size());
    }

}
