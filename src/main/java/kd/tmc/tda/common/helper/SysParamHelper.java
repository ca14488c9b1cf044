/*
 * Reads named parameters from tda_sysparam by number. The query cache flag is on only for "true"
 * in any case or for "1"; a missing record or value counts as off.
 */
package kd.tmc.tda.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 决策分析系统参数
 */
public class SysParamHelper {

    /**
     * 是否走查询缓存
     */
    public static boolean getQueryCacheFlag() {
        String value = getParamValue("querycache");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 参数值，未设置时为空
     */
    public static String getParamValue(String number) {
        DynamicObject param = BusinessDataServiceHelper.loadSingleFromCache("tda_sysparam", new QFilter[]{new QFilter("number", "=", number)});
        return param == null ? null : param.getString("value");
    }
}
