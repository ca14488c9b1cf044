/*
 * Hooks that let an extension replace the indicator field arrays, field sets, expansion map or
 * select string of the liquidity indicator table. Every default returns null, which keeps the
 * value passed in, so an extension overrides only the methods it needs.
 */
package kd.sdk.tmc.tda.extpoint.liquidity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 流动性指标结构表扩展接口，各方法返回空时使用传入的默认值
 */
public interface ILiquidityIndicatorDetailInterface {

    default String[] resetIndicatorFieldsSrFormat(String[] fields) {
        return null;
    }

    default String[] resetIndicatorFieldsBigFormat(String[] fields) {
        return null;
    }

    default Set<String> resetIndicatorCountZeroFields(Set<String> fields) {
        return null;
    }

    default Set<String> resetGetAmountFields(Set<String> fields) {
        return null;
    }

    default Map<String, List<String>> resetIndicatorExpansion(Map<String, List<String>> fieldMap) {
        return null;
    }

    default String resetIndicatorStr(String selectStr) {
        return null;
    }

    default String[] resetIndicatorFiles(String[] fields) {
        return null;
    }
}
