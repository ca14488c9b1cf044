/*
 * Runs the liquidity indicator detail plugin on liq-data.json and checks which org rows it
 * returns, the total row, the year and month change fields, and how far the query date moves back.
 * It also covers the querycache setting and an extension that replaces the indicator list. Each
 * test loads the fixture first. The static extOn is shared by Ext and the extension test, which
 * resets it in a finally block so other tests get null from Ext.
 */
package kd.tmc.tda.report.liquidity.data;

import static kd.tmc.tda.TdaTestHelper.assertAmount;
import static kd.tmc.tda.TdaTestHelper.load;
import static kd.tmc.tda.TdaTestHelper.query;
import static kd.tmc.tda.TdaTestHelper.queryParam;
import static kd.tmc.tda.TdaTestHelper.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.tmc.tda.extpoint.liquidity.ILiquidityIndicatorDetailInterface;

import org.junit.Test;

public class LiquidityIndicatorDetailDataListPluginTest {

    static boolean extOn;

    /** Registered in META-INF/services; inert unless extOn. */
    public static class Ext implements ILiquidityIndicatorDetailInterface {
        @Override
        public String[] resetIndicatorFiles(String[] fields) {
            // With extOn false, null comes back and indicatorReport expects flowratio 0; with it
            // on, only assetsdebtrate is named and the extension test expects flowratio null.
            return extOn ? new String[]{"assetsdebtrate"} : null;
        }
    }

    /**
     * Rows come back in the plugin's order, not sorted, so the tests pick rows by index.
     */
    private static List<Map<String, Object>> report(long view, long org, String date) throws Throwable {
        return rows(query(new LiquidityIndicatorDetailDataListPlugin(), queryParam(view, org, date)));
    }

    @Test
    public void indicatorReport() throws Throwable {
        load("liq-data.json");
        List<Map<String, Object>> rows = report(60, 600, "2026-06-15");
        // 602 is all zero, 603 is third level: the second-level 601, then the total row
        assertEquals(2, rows.size());
        Map<String, Object> east = rows.get(0), total = rows.get(1);
        assertAmount("601", east.get("orgid"));
        assertAmount("0", east.get("sumlevel"));
        assertAmount("70", east.get("assetsdebtrate"));
        assertAmount("0", east.get("assetsdebtrateyear")); // earlier value 0
        assertAmount("0", east.get("assetsdebtratemonth")); // no earlier bill
        assertEquals("LG-合计", total.get("orgname"));
        assertAmount("0", total.get("orgid"));
        assertAmount("600", total.get("rowid"));
        assertAmount("1", total.get("sumlevel"));
        assertAmount("202605", total.get("date"));
        // 60 against 50 a year ago and 48 a month ago; 30 against 40; 1.2 against 1
        assertAmount("60", total.get("assetsdebtrate"));
        // Each change is (current - earlier) / earlier × 100: (60 - 50) / 50 × 100 = 20, (60 - 48)
        // / 48 × 100 = 25, (30 - 40) / 40 × 100 = -25, and (1.2 - 1) / 1 × 100 = 20.
        assertAmount("20", total.get("assetsdebtrateyear"));
        assertAmount("25", total.get("assetsdebtratemonth"));
        assertAmount("-25", total.get("intdebtrateyear"));
        assertAmount("0", total.get("intdebtratemonth"));
        assertAmount("20", total.get("quickratiomonth"));
        assertAmount("0", total.get("quickratioyear"));
        assertAmount("0", total.get("flowratio"));
        assertAmount("25", total.get("duethreemonthamtyear"));
    }

    @Test
    public void monthChangeAcrossYearEnd() throws Throwable {
        load("liq-data.json");
        // January 2026 against December 2025
        assertAmount("20", report(60, 600, "2026-02-15").get(0).get("assetsdebtratemonth"));
    }

    @Test
    public void queryDateMovedBackAtMostTwelveMonths() throws Throwable {
        load("liq-data.json");
        // Counting from the month before the query date, 2027-06-15 starts at 202705 and finds
        // 202605 twelve months back. 2027-07-15 starts at 202706 and can reach back only to
        // 202606, so it returns no rows.
        List<Map<String, Object>> rows = report(60, 600, "2027-06-15");
        assertEquals(2, rows.size());
        assertAmount("202605", rows.get(1).get("date"));
        assertTrue(report(60, 600, "2027-07-15").isEmpty());
    }

    @Test
    public void queryCacheKeepsSelectedOrgs() throws Throwable {
        load("liq-data.json");
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("tda_sysparam");
        param.set("number", "querycache");
        param.set("value", "true");
        // Saving querycache = "true" before the first query lets that query for view 61 fill the
        // cache that is read below.
        SaveServiceHelper.save(new DynamicObject[]{param});
        assertEquals(3, report(61, 600, "2026-06-15").size());
        // Clearing the bills proves that the next query reads the cached month, not the store.
        DataStore.records("tda_liquiditybill").clear();
        // another selection reads the cached month of view 61 and keeps only 602 and below
        List<Map<String, Object>> rows = report(61, 602, "2026-06-15");
        assertEquals(2, rows.size());
        assertAmount("603", rows.get(0).get("orgid"));
        assertAmount("40", rows.get(0).get("assetsdebtrate"));
        assertEquals("L West-合计", rows.get(1).get("orgname"));
        // Setting this nocache key, named for view 61 and 202606, in the tda AppCache makes the
        // same query return no rows now that the bills are cleared.
        AppCache.get("tda").put("nocache_LiquidityIndicatorDetailHelper-cachekey-61-202606", true);
        assertTrue(report(61, 602, "2026-06-15").isEmpty());
    }

    @Test
    public void extensionReplacesIndicatorList() throws Throwable {
        load("liq-data.json");
        extOn = true;
        try {
            // Compared with the default run, assetsdebtrateyear stays 20, intdebtrateyear turns
            // from -25 to 40, and flowratio turns from 0 to null.
            Map<String, Object> total = report(60, 600, "2026-06-15").get(1);
            assertAmount("20", total.get("assetsdebtrateyear"));
            assertAmount("40", total.get("intdebtrateyear"));
            assertNull(total.get("flowratio"));
        } finally {
            extOn = false;
        }
    }
}
