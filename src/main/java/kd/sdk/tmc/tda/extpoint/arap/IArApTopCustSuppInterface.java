package kd.sdk.tmc.tda.extpoint.arap;

import kd.bos.algo.FilterFunction;

/**
 * 前十客户及供应商扩展接口
 */
public interface IArApTopCustSuppInterface {

    /**
     * 客商行的过滤规则，返回空时保留所有行
     * @param propertyName 客商名称字段
     */
    FilterFunction buildExtendFilter(String propertyName);
}
