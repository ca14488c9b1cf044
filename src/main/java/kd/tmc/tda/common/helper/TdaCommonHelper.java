/*
 * A parameter value wins when `EmptyUtil` finds it non-empty. Otherwise the page cache is read,
 * and a null cache gives null.
 */
package kd.tmc.tda.common.helper;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 决策分析公共方法
 */
public class TdaCommonHelper {

    /**
     * 取选中值：优先取参数中的值，没有时取页面缓存中的值
     */
    public static String getSelectValue(IPageCache pageCache, Map<String, Object> paramMap, String key) {
        Object value = paramMap.get(key);
        if (EmptyUtil.isNoEmpty(value)) {
            return value.toString();
        }
        return pageCache == null ? null : pageCache.get(key);
    }
}
