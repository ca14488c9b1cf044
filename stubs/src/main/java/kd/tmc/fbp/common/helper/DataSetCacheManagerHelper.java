/*
 * Stand-in for the treasury base library: whether a data set cache key is marked not to cache.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.cache.AppCache;

public class DataSetCacheManagerHelper {

    /** True when the tda app cache holds Boolean.TRUE under "nocache_" + key. */
    public static boolean isNoCache(String key) {
        return Boolean.TRUE.equals(AppCache.get("tda").get("nocache_" + key, Boolean.class));
    }
}
