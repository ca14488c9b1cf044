/*
 * Formats each report row for display after the base form plugin has processed it. Rate and
 * comparison fields are rounded half-up to two decimals and shown with a "%" suffix. Ratio fields
 * are rounded to two decimals without a suffix, and the due-in-three-months amount is shown
 * without trailing zeros. Both field lists can be replaced through the
 * ILiquidityIndicatorDetailInterface extension point.
 */
package kd.tmc.tda.report.liquidity.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.extplugin.PluginProxy;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LiquidityIndicatorDetailFormListPlugin  extends AbstractReportFormPlugin {

    /**
     * Percentage-style fields. The current quick, flow and interest-cover ratios are not here
     * because they are formatted through BIGFIELDS.
     */
    public final static  String[] SRFIELDS = new String[]{"assetsdebtrate","assetsdebtrateyear","assetsdebtratemonth","intdebtrate","intdebtrateyear","intdebtratemonth","quickratioyear","quickratiomonth","flowratioyear","flowratiomonth","intcoverratioyear","intcoverratiomonth","duethreemonthamtyear","duethreemonthamtmonth","fundduethreemthratioyear","fundduethreemthratiomonth","duethreemonthratio","duethreemonthratioyear","duethreemonthratiomonth"};

    /**
     * Current-period ratios that the helper does not scale by 100, so they are shown as plain
     * numbers.
     */
    public final static  String[] BIGFIELDS = new String[]{"quickratio","flowratio","intcoverratio","fundduethreemthratio"};


    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
        // The extension lists are resolved once per call and then reused for every row.
        String[] srfields = resetIndicatorFieldsSrFormat(SRFIELDS);
        String[] bigfields = resetIndicatorFieldsBigFormat(BIGFIELDS);
        for(DynamicObject row : rowData){
            for(String field : srfields){
                String value = row.getString(field);
                // An empty or missing value is shown as zero. Example: "12.345" becomes "12.35%"
                // and null becomes "0.00%".
                BigDecimal bigvalue = EmptyUtil.isEmpty(value) ? BigDecimal.ZERO :new BigDecimal(value);
                row.set(field,bigvalue.setScale(2,RoundingMode.HALF_UP) + "%");
            }

            for(String field : bigfields){
                String value = row.getString(field);
                BigDecimal bigvalue = EmptyUtil.isEmpty(value) ? BigDecimal.ZERO :new BigDecimal(value);
                // Example: "1.5" becomes 1.50 and "2.005" becomes 2.01.
                row.set(field,bigvalue.setScale(2,RoundingMode.HALF_UP));
            }
            //去掉小数零
            String  value = row.getString("duethreemonthamt");
            BigDecimal bigvalue = EmptyUtil.isEmpty(value) ? BigDecimal.ZERO :new BigDecimal(value);
            // stripTrailingZeros alone would turn 1500.00 into 1.5E+3. toPlainString keeps it as
            // "1500", and 12.50 becomes "12.5".
            row.set("duethreemonthamt",bigvalue.stripTrailingZeros().toPlainString());

        }
    }

    /**
     * Returns the first extension result only when it is a non-empty array; otherwise returns the
     * given default.
     */
    public static String[] resetIndicatorFieldsSrFormat(String[] set){
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class,"kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<String[]> lists = pluginProxy.callReplace(p -> p.resetIndicatorFieldsSrFormat(set));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return set;
    }

    /**
     * Same replacement rule as the percentage list, applied to the plain-number ratio fields.
     */
    public static String[] resetIndicatorFieldsBigFormat(String[] set){
        PluginProxy<ILiquidityIndicatorDetailInterface> pluginProxy = PluginProxy.create(ILiquidityIndicatorDetailInterface.class,"kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface");
        List<String[]> lists = pluginProxy.callReplace(p -> p.resetIndicatorFieldsBigFormat(set));
        if(EmptyUtil.isNoEmpty(lists) && EmptyUtil.isNoEmpty(lists.get(0))){
            return lists.get(0);
        }
        return set;
    }
}
