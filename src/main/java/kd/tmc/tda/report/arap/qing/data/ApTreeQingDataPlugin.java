/*
 * Plugs bill type ap_finapbill into the inherited tree analysis.
 */
package kd.tmc.tda.report.arap.qing.data;

/**
 * 应付树形分析
 */
public class ApTreeQingDataPlugin extends AbstractArApTreeQingDataPlugin {

    @Override
    protected String getBillType() {
        return "ap_finapbill";
    }
}
