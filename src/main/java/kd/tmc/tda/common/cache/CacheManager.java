/*
 * Holds data sets in one process-wide map, keyed by org view id and cache key, and gives callers
 * copies of the stored sets.
 */
package kd.tmc.tda.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.tmc.fbp.common.helper.DataSetCacheManagerHelper;
import kd.tmc.tda.common.helper.SysParamHelper;

/**
 * 决策分析数据缓存
 */
public class CacheManager {

    private static final Map<String, DataSet> CACHE = new ConcurrentHashMap<>(16);

    /**
     * 开启查询缓存且未标记不缓存时，返回按组织视图和缓存标识缓存的数据副本，首次由supplier取数；否则直接取数
     */
    public static DataSet getCacheOrElseGet(Long orgViewId, String algoKey, String cacheKey, Supplier<DataSet> supplier) {
        // When the query cache parameter is off or the key is marked no-cache, each call queries
        // afresh and nothing is stored.
        if (!SysParamHelper.getQueryCacheFlag() || DataSetCacheManagerHelper.isNoCache(cacheKey)) {
            return supplier.get();
        }
        // Org view 5 with key "A" gives the entry key "5#A". `computeIfAbsent` runs the supplier
        // only for a missing key, and the copy keeps the stored set unread.
        return CACHE.computeIfAbsent(orgViewId + "#" + cacheKey, k -> supplier.get()).copy();
    }
}
