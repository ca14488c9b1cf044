package kd.tmc.tda.common.helper;

/**
 * 决策分析表达式公共方法
 */
public class DecisionCommonHelper {

    /**
     * 文本转为表达式中的字符串常量，如 可用资金 转为 '可用资金'
     */
    public static String stringFormat(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
