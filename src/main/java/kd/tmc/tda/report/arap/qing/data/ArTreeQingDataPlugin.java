/*
 * Plugs bill type ar_finarbill into the inherited tree analysis.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * 应收树形分析
 */
public class ArTreeQingDataPlugin extends AbstractArApTreeQingDataPlugin {

    @Override
    protected String getBillType() {
        return "ar_finarbill";
    }
}
