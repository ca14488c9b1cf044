/*
 * Localized domestic and foreign labels, loaded from the tmc-tda-report resources on each call.
 */
package kd.tmc.tda.report.settle.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结算分析常量
 */
public class SettleConst {

    /**
     * 境内
     */
    public static String getDomesticType() {
        return ResManager.loadKDString("境内", "SettleConst_0", "tmc-tda-report");
    }

    /**
     * 境外
     */
    public static String getForeignType() {
        return ResManager.loadKDString("境外", "SettleConst_1", "tmc-tda-report");
    }
}
