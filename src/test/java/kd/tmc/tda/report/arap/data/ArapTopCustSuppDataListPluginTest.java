/*
 * Tests the top-customer receivable and top-supplier payable list reports against arap-data.json
 * for org view 40 and org 400, queried on 2026-12-15. Each test runs a plug-in through run, checks
 * the ranked columns with columns and checks each org row's amounts with assertRow. The last row
 * is always the 合计 total. Some tests clear tda_arapdata after a first query and query again, which
 * shows the second run is answered from the ranking saved by the first.
 */
package kd.tmc.tda.report.arap.data;

import static kd.tmc.tda.TdaTestHelper.assertAmount;
import static kd.tmc.tda.TdaTestHelper.query;
import static kd.tmc.tda.TdaTestHelper.queryParam;
import static kd.tmc.tda.TdaTestHelper.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.servicehelper.DataStore;
import kd.tmc.tda.TdaTestHelper;
import kd.tmc.tda.report.arap.helper.ArapDataSetHelper;

import org.junit.Before;
import org.junit.Test;

public class ArapTopCustSuppDataListPluginTest {

    @Before
    public void setUp() {
        TdaTestHelper.load("arap-data.json");
    }

    private static List<Map<String, Object>> run(AbstractExtArApTopCustSuppDataListPlugin p, Object... custom) throws Throwable {
        // Custom pairs such as custsupptype and paymentDay go into the report's custom params. The
        // query date stays fixed at 2026-12-15.
        return rows(query(p, queryParam(40, 400, "2026-12-15", custom)));
    }

    // rank=caption of each column; a group's amount child must be a field of the rows
    private static String columns(AbstractExtArApTopCustSuppDataListPlugin p, Map<String, Object> row) throws Throwable {
        StringBuilder s = new StringBuilder();
        // Column order is the rank order, so the result string also checks the ranking. Each group
        // column's first child key must appear in the data row.
        for (AbstractReportColumn c : p.getColumns(new ArrayList<>())) {
            s.append(c.getFieldKey()).append('=').append(c.getCaption()).append(',');
            if (c instanceof ReportColumnGroup) {
                assertTrue(row.containsKey(((ReportColumnGroup) c).getChildren().get(0).getFieldKey()));
            }
        }
        return s.toString();
    }

    // org name, then the listed amount fields
    private static void assertRow(Map<String, Object> row, String name, String prefix, String... fieldValues) {
        assertEquals(name, row.get("orgname"));
        for (int i = 0; i < fieldValues.length; i += 2) {
            // Field names are joined to the prefix, for example "aramount_" + "sub_total" gives
            // "aramount_sub_total". Amounts are compared by value.
            assertAmount(fieldValues[i + 1], row.get(prefix + fieldValues[i]));
        }
    }

    @Test
    public void topCustomersFreshRankingIsSavedAndReadBack() throws Throwable {
        ExtArTopCustomerDataListPlugin p = new ExtArTopCustomerDataListPlugin();
        // With no custom params, the plug-in uses the defaults: type allside and the period before
        // the query date.
        List<Map<String, Object>> rows = run(p);
        // allside: the supplier-type receivable X ranks 7th; C10-C12 are the other customers
        assertEquals("top1=C1,top2=C2,top3=C3,top4=C4,top5=C5,top6=C6,top7=X,top8=C7,top9=C8,top10=C9,"
                + "other_customer=其他客户,aramount_sub_total=应收账款合计,", columns(p, rows.get(0)));
        // One row for each second-level org, A and B, then the total row.
        assertEquals(3, rows.size());
        assertRow(rows.get(0), "A", "aramount_", "top1", "1200", "top7", "650", "top8", "600", "other_customer", "300", "sub_total", "3650");
        // B includes its subsidiary S
        assertRow(rows.get(1), "B", "aramount_", "top1", "50", "top3", "1000", "top10", "400", "other_customer", "300", "sub_total", "4850");
        // Each total is the sum of A and B: top1 is 1200 + 50 = 1250, other is 300 + 300 = 600,
        // and sub_total is 3650 + 4850 = 8500.
        assertRow(rows.get(2), "合计", "aramount_", "top1", "1250", "top10", "400", "other_customer", "600", "sub_total", "8500");

        // the second query reads the saved record, not the bills, in the saved row order (A has a higher id than B)
        DataStore.records("tda_arapdata").clear();
        // A fresh plug-in instance is used so that nothing held by the first one can answer this
        // query.
        ExtArTopCustomerDataListPlugin again = new ExtArTopCustomerDataListPlugin();
        List<Map<String, Object>> saved = run(again);
        // The columns of the saved run are checked against the first run's rows, so each group's
        // amount field must also exist there.
        assertEquals(columns(p, rows.get(0)), columns(again, saved.get(0)));
        assertEquals(3, saved.size());
        for (int i = 0; i < 3; i++) {
            for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                // Only amount fields are compared, and by value, because the saved amounts may
                // come back with a different scale.
                if (e.getKey().startsWith("aramount_")) {
                    assertAmount(e.getValue().toString(), saved.get(i).get(e.getKey()));
                }
            }
            assertEquals(rows.get(i).get("orgname"), saved.get(i).get("orgname"));
        }
    }

    @Test
    public void topSuppliersOfOnePeriodAndType() throws Throwable {
        ExtApTopSupplierDataListPlugin p = new ExtApTopSupplierDataListPlugin();
        // Selecting type supplier and period 2026-11 narrows the bills to that month and type.
        List<Map<String, Object>> rows = run(p, "custsupptype", "supplier", "paymentDay", "2026-11");
        assertEquals("top1=S1,top2=S2,top3=S3,other_supplier=其他供应商,apamount_sub_total=应付账款合计,", columns(p, rows.get(0)));
        assertRow(rows.get(0), "A", "apamount_", "top1", "500", "sub_total", "500");
        // the customer-type payable of B is not a supplier
        assertRow(rows.get(1), "B", "apamount_", "top2", "300", "top3", "200", "sub_total", "500");
        // Total: top1 is 500 + 0 = 500 and sub_total is 500 + 500 = 1000.
        assertRow(rows.get(2), "合计", "apamount_", "top1", "500", "sub_total", "1000");
    }

    @Test
    public void rankingTakenFromSavedChartRanking() throws Throwable {
        // the data holds a chart ranking C3, C2 for customers of 2026-11; A has none of them
        ExtArTopCustomerDataListPlugin p = new ExtArTopCustomerDataListPlugin();
        List<Map<String, Object>> rows = run(p, "custsupptype", "customer", "paymentDay", "2026-11");
        // Only two ranked columns are shown, because the saved chart ranking lists two customers.
        assertEquals("top1=C3,top2=C2,other_customer=其他客户,aramount_sub_total=应收账款合计,", columns(p, rows.get(0)));
        // A has none of the ranked customers, so its whole 3000 falls into other_customer.
        assertRow(rows.get(0), "A", "aramount_", "top1", "0", "top2", "0", "other_customer", "3000", "sub_total", "3000");
        // 1000 + 1100 + 2750 = 4850, which is B's sub_total.
        assertRow(rows.get(1), "B", "aramount_", "top1", "1000", "top2", "1100", "other_customer", "2750", "sub_total", "4850");
        // Total: top1 is 0 + 1000, other is 3000 + 2750 = 5750, and sub_total is 3000 + 4850 =
        // 7850.
        assertRow(rows.get(2), "合计", "aramount_", "top1", "1000", "other_customer", "5750", "sub_total", "7850");
    }

    @Test
    public void emptyTypeOrPeriodIsSavedUnderTheDefaults() throws Throwable {
        List<Map<String, Object>> first = run(new ExtArTopCustomerDataListPlugin(), "paymentDay", "2026-11");
        // An empty type is stored under allside.
        assertTrue(ArapDataSetHelper.existRecord(40L, 400L, "tda_extartopcustrpt", "2026-11", "allside"));
        // the second query takes the saved record in both steps
        List<Map<String, Object>> second = run(new ExtArTopCustomerDataListPlugin(), "paymentDay", "2026-11");
        assertAmount(first.get(2).get("aramount_sub_total").toString(), second.get(2).get("aramount_sub_total"));

        run(new ExtApTopSupplierDataListPlugin(), "custsupptype", "supplier");
        // No paymentDay is given, yet the record is stored under 2026-11, the month before the
        // query date 2026-12-15.
        assertTrue(ArapDataSetHelper.existRecord(40L, 400L, "tda_extaptopsupprpt", "2026-11", "supplier"));
        // The read-back total matches the 1000 that topSuppliersOfOnePeriodAndType computes from
        // bills for the same type and period.
        assertRow(run(new ExtApTopSupplierDataListPlugin(), "custsupptype", "supplier").get(2), "合计", "apamount_", "sub_total", "1000");
    }
}
