/*
 * Finance statistic types, each holding the lowercase code that `getValue` returns.
 */
package kd.tmc.tda.common.enums;

/**
 * 融资统计类型
 */
public enum FinanceStatisticTypeEnum {

    // 全部
    ALL("all"),
    // 本年起息
    CURRENTYEAR("currentyear");

    private final String value;

    FinanceStatisticTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
