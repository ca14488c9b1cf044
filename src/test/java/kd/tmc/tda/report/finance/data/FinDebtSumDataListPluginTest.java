/*
 * Runs the debt summary report plugin on fin-data.json for view 70 and org 700 as of 2026-12-15.
 * It keys the result rows by org and checks amount fields per org, once with default settings and
 * once with statisticsType currentyear and the unit filter "10".
 */
package kd.tmc.tda.report.finance.data;

import static kd.tmc.tda.TdaTestHelper.assertAmount;
import static kd.tmc.tda.TdaTestHelper.load;
import static kd.tmc.tda.TdaTestHelper.query;
import static kd.tmc.tda.TdaTestHelper.queryParam;
import static kd.tmc.tda.TdaTestHelper.rows;
import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.entity.report.ReportQueryParam;

import org.junit.Test;

public class FinDebtSumDataListPluginTest {

    /**
     * Loads the fixture before each query and adds the unit filter item even when unit is null.
     * The TreeMap keyed by org keeps keySet in ascending order, which the "[701, 702, 704]" string
     * checks rely on; a second row for the same org would replace the first.
     */
    private static Map<Long, Map<String, Object>> report(Object unit, Object... custom) throws Throwable {
        load("fin-data.json");
        ReportQueryParam queryParam = queryParam(70, 700, "2026-12-15", custom);
        queryParam.getFilter().addFilterItem("unit", unit);
        Map<Long, Map<String, Object>> byOrg = new TreeMap<>();
        for (Map<String, Object> row : rows(query(new FinDebtSumDataListPlugin(), queryParam))) {
            byOrg.put(((Number) row.get("org")).longValue(), row);
        }
        return byOrg;
    }

    /**
     * Takes name and expected-amount pairs, so check(row, "bankdebt", "100") asserts that
     * row.get("bankdebt") equals 100; an odd count throws on fieldValues[i + 1].
     */
    private static void check(Map<String, Object> row, String... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            assertAmount(fieldValues[i + 1], row.get(fieldValues[i]));
        }
    }

    @Test
    public void debtSummary() throws Throwable {
        Map<Long, Map<String, Object>> rows = report(null);
        assertEquals("[701, 702, 704]", rows.keySet().toString());
        // expired and other-currency rows left out, the one started 2026-12-01 counted; equity apart
        check(rows.get(701L), "bankdebt", "100", "bonddebt", "300", "otherdebt", "50", "totalequity", "500",
                "outgroupsubtotal", "450", "totaldebt", "450", "totaldebtwithequity", "950");
        // in-group principal + row offset, 703 rolled up into 702
        check(rows.get(702L), "enterdebt", "40", "otherdebt", "30", "settledebt", "180", "finorgdebt", "540",
                "ingroupenterdebt", "200", "leasedebt", "140", "coloffsetsettle", "-5", "coloffsetfinorg", "-10",
                "coloffsetenter", "-2", "coloffsetlease", "-1", "coloffset", "-18", "ingroupsubtotal", "1060",
                "totaldebt", "1130", "totaldebtwithequity", "1130");
        // The expected totals leave the column offsets out. For 701, 100 + 300 + 50 = 450, and
        // adding equity 500 gives 950. For 702, 180 + 540 + 200 + 140 = 1060 in group, and adding
        // 40 + 30 gives 1130 beside coloffset -18. 704 keeps 100 beside -40.
        check(rows.get(704L), "bankdebt", "100", "coloffset", "-40", "totaldebt", "100");
    }

    @Test
    public void currentYearKeepsInterestStartedThisYear() throws Throwable {
        Map<Long, Map<String, Object>> rows = report("10", "statisticsType", "currentyear");
        // 704 has only a 2025 row: all zero, dropped
        assertEquals("[701, 702]", rows.keySet().toString());
        // amounts in the unit 10
        check(rows.get(701L), "bankdebt", "0", "bonddebt", "30", "otherdebt", "5", "totalequity", "0", "totaldebt", "35",
                "listcurrency", "1");
        // The same sums hold at unit 10: 18 + 14 + 0 = 32 in group, and adding 4 outside gives 36;
        // for 701, 30 + 5 = 35.
        check(rows.get(702L), "enterdebt", "4", "settledebt", "18", "leasedebt", "14", "finorgdebt", "0", "coloffset", "-0.6",
                "outgroupsubtotal", "4", "ingroupsubtotal", "32", "totaldebtwithequity", "36");
    }
}
