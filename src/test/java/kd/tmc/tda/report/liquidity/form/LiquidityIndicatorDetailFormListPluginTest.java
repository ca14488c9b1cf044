/*
 * Runs processRowData on one row and checks its formatting. Percent fields become two-decimal
 * strings with %, so 12.345 gives "12.35%". Ratios become BigDecimals at scale 2, so 2.005 gives
 * 2.01. Fields left unset come out as zero in their format, and duethreemonthamt 1500.00 becomes
 * the string "1500".
 */
package kd.tmc.tda.report.liquidity.form;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.Test;

public class LiquidityIndicatorDetailFormListPluginTest {

    @Test
    public void processRowData() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("report");
        row.set("assetsdebtrate", new BigDecimal("12.345"));
        row.set("quickratio", new BigDecimal("2.005"));
        row.set("duethreemonthamt", new BigDecimal("1500.00"));
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(row);
        new LiquidityIndicatorDetailFormListPlugin().processRowData("reportlistap", rows, new ReportQueryParam());
        assertEquals("12.35%", row.get("assetsdebtrate"));
        assertEquals("0.00%", row.get("intdebtrateyear"));
        assertEquals(new BigDecimal("2.01"), row.get("quickratio"));
        assertEquals(new BigDecimal("0.00"), row.get("flowratio"));
        assertEquals("1500", row.get("duethreemonthamt"));
    }
}
