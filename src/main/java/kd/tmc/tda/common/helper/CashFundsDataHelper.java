/*
 * Reads one business day's fund balances for a list of companies from tda_fundbalance, either
 * directly or through `CacheManager`, and can drop the offset rows.
 */
package kd.tmc.tda.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.tda.common.cache.CacheManager;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 资金余额数据查询
 */
public class CashFundsDataHelper {

    private static final String SELECT_FIELDS = "company.id company, currency.id currency, country.id country, country.name countryname, "
            + "bank.id bank, amount, realvalibalance, realrestrictedamt, rate, isoffset";

    /**
     * 查询组织在查询日期的资金余额
     * @param useCache 是否走缓存
     * @param withOffset 是否包含合并抵消数据
     */
    public static DataSet getFundDataSet(String algoKey, List<Long> orgIds, Date queryDate, Map<String, Object> paramMap,
                                         boolean useCache, boolean withOffset) {
        // Truncating to midnight lets the equality filter match the stored day and keeps the cache
        // key the same for any time on that day.
        Date bizDate = DateUtils.truncate(queryDate, Calendar.DATE);
        QFilter filter = new QFilter("company.id", "in", orgIds).and("bizdate", "=", bizDate);
        Supplier<DataSet> query = () -> QueryServiceHelper.queryDataSet(algoKey, "tda_fundbalance", SELECT_FIELDS, filter.toArray(), null);
        DataSet ds;
        if (useCache) {
            // The cached path needs an "orgview" `DynamicObject` in `paramMap`.
            Long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
            // The key contains the day's millis and the org id list, so different days or org
            // lists never share an entry.
            String cacheKey = "CashFundsDataHelper-" + bizDate.getTime() + "-" + TmcBusinessBaseHelper.idListToString(orgIds);
            ds = CacheManager.getCacheOrElseGet(orgViewId, algoKey, cacheKey, query);
        } else {
            ds = query.get();
        }
        // Without offset data, rows whose isoffset is '1' are filtered out; this runs on the data
        // set returned, so the cached set still holds them.
        return withOffset ? ds : ds.filter("isoffset != '1'");
    }
}
