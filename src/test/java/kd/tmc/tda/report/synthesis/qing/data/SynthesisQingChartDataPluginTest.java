/*
 * Runs the twelve-month chart provider for view 70 and org 700 on 2026-12-15 against
 * fin-data.json. It checks that the first row has every declared column, then checks the values of
 * the first, sixth and last rows.
 */
package kd.tmc.tda.report.synthesis.qing.data;

import static kd.tmc.tda.TdaTestHelper.assertAmount;
import static kd.tmc.tda.TdaTestHelper.load;
import static kd.tmc.tda.TdaTestHelper.qingParam;
import static kd.tmc.tda.TdaTestHelper.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SynthesisQingChartDataPluginTest {

    @Test
    public void twelveMonthChart() {
        load("fin-data.json");
        SynthesisQingChartDataPlugin plugin = new SynthesisQingChartDataPlugin();
        List<Map<String, Object>> rows = rows(plugin.getData(qingParam(70, 700, "2026-12-15")));
        assertEquals(12, rows.size());
        for (Object[] column : plugin.getColumns()) {
            assertTrue(rows.get(0).containsKey(column[0]));
        }
        // Rows must come in month order, with index 0 being 2025-12 and index 11 being 2026-11,
        // the month before the query date.
        Map<String, Object> first = rows.get(0), empty = rows.get(5), last = rows.get(11);
        assertEquals("2025-12", first.get("dateCol"));
        assertAmount("100", first.get("intdebtamt"));
        assertAmount("10", first.get("equityamt"));
        assertAmount("50", first.get("assetsdebtrate"));
        assertAmount("30", first.get("intdebtrate"));
        assertAmount("35", first.get("intdebtequityrate"));
        assertEquals("2026-05", empty.get("dateCol"));
        assertAmount("0", empty.get("intdebtamt"));
        // A month without debt still gets a row, and its cordon values match those of the last
        // month.
        assertAmount("70", empty.get("assetscordon"));
        assertAmount("60.5", empty.get("intdebtcordon"));
        // the selected org only: not 701's 999
        assertEquals("2026-11", last.get("dateCol"));
        assertAmount("200", last.get("intdebtamt"));
        assertAmount("60", last.get("assetsdebtrate"));
        assertAmount("60.5", last.get("intdebtcordon"));
    }
}
