/*
 * Tests the receivable and payable chart plug-ins for org view 40 and org 400 on 2026-12-15 with
 * arap-data.json: the top-customer and top-supplier bar charts and the org-tree share charts. data
 * runs a plug-in on a new PageCache with selection pairs, and line and tree flatten the rows into
 * strings that can be compared. The tests also check linkage. A row's param value "type_period" is
 * sent to fireLinkageInfo, and the selections are passed to updateShowParam; each must open the
 * matching list report with custsupptype and paymentDay set.
 */
package kd.tmc.tda.report.arap.qing.data;

import static kd.tmc.tda.TdaTestHelper.qingParam;
import static kd.tmc.tda.TdaTestHelper.rows;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.DataStore;
import kd.tmc.tda.TdaTestHelper;
import kd.tmc.tda.report.common.data.AbstractDecisionAnlsQingDataPlugin;

import org.junit.Before;
import org.junit.Test;

public class ArapQingDataPluginTest {

    @Before
    public void setUp() {
        TdaTestHelper.load("arap-data.json");
    }

    private static List<Map<String, Object>> data(AbstractDecisionAnlsQingDataPlugin p, Object... selections) {
        p.setPageCache(new PageCache());
        // The selection keys use the chart's lower-case "paymentday", not the list report's
        // "paymentDay".
        return rows(p.getData(qingParam(40, 400, "2026-12-15", selections)));
    }

    // name=amount of each row, then the first row's param
    private static String line(List<Map<String, Object>> rows, String nameField) {
        StringBuilder s = new StringBuilder();
        for (Map<String, Object> row : rows) {
            // stripTrailingZeros with toPlainString makes 1250.00 print as "1250". The param is
            // taken from the first row only, and an empty result gives "".
            s.append(row.get(nameField)).append('=').append(new BigDecimal(row.get("amount").toString()).stripTrailingZeros().toPlainString()).append(',');
        }
        return rows.isEmpty() ? "" : s.append(rows.get(0).get("param")).toString();
    }

    private static FormShowParameter click(AbstractExtArApTopCustSuppQingAnlsPlugin p, String param) {
        // The view is added to the current session under page id "arap-chart", the id passed to
        // fireLinkageInfo. The opened form is read from that view's shown forms.
        FormView view = new FormView("arap-chart", new FormShowParameter(), null);
        SessionManager.getCurrent().addView(view);
        p.fireLinkageInfo(Collections.singletonList(param), "arap-chart", "tda_chart", "tda");
        return view.getShownForms().get(0);
    }

    @Test
    public void topCustomersChartIsSavedReadBackAndLinks() {
        ExtArTopCustomerQingAnlsPlugin p = new ExtArTopCustomerQingAnlsPlugin();
        // no selection: allside of 2026-11, the supplier-type receivable X merged in
        List<Map<String, Object>> rows = data(p);
        // Bars are in descending order of amount. C1's 1250 equals the top1 total of A (1200) and
        // B (50) in the list report.
        String expected = "C1=1250,C2=1100,C3=1000,C4=900,C5=800,C6=700,X=650,C7=600,C8=500,C9=400,allside_2026-11";
        assertEquals(expected, line(rows, "customername"));
        // With no selection, the period defaults to 2026-11, the month before 2026-12-15.
        assertEquals("2026-11", rows.get(0).get("paymentday"));
        DataStore.records("tda_arapdata").clear();
        // The bills are cleared, so a fresh plug-in can only produce the same bars from the chart
        // ranking saved by the first call.
        assertEquals(expected, line(data(new ExtArTopCustomerQingAnlsPlugin()), "customername"));

        // The clicked param "allside_2026-11" is split into the report's type and period.
        FormShowParameter shown = click(p, "allside_2026-11");
        assertEquals("tda_extartopcustrpt", shown.getFormId());
        assertEquals("allside", shown.getCustomParam("custsupptype"));
        assertEquals("2026-11", shown.getCustomParam("paymentDay"));

        ReportShowParameter param = new ReportShowParameter();
        // The selected type and period are carried over into the report's custom params, mapping
        // "paymentday" to "paymentDay".
        p.updateShowParam(param, new JSONObject(), new PageCache(), qingParam(40, 400, "2026-12-15", "custsupptype", "customer", "paymentday", "2026-10"));
        assertEquals("tda_extartopcustrpt", param.getFormId());
        assertEquals("customer", param.getCustomParam("custsupptype"));
        assertEquals("2026-10", param.getCustomParam("paymentDay"));
    }

    @Test
    public void topSuppliersChartLinksToSupplierReport() {
        ExtApTopSupplierQingAnlsPlugin p = new ExtApTopSupplierQingAnlsPlugin();
        List<Map<String, Object>> rows = data(p, "custsupptype", "supplier", "paymentday", "2026-11");
        assertEquals("S1=500,S2=300,S3=200,supplier_2026-11", line(rows, "suppliername"));
        // custsupptype holds the display text, 供应商 for supplier.
        assertEquals("供应商", rows.get(0).get("custsupptype"));
        FormShowParameter shown = click(p, "supplier_2026-11");
        assertEquals("tda_extaptopsupprpt", shown.getFormId());
        assertEquals("supplier", shown.getCustomParam("custsupptype"));
    }

    // orgname=amount/count/ratio of each second-level org
    private static String tree(List<Map<String, Object>> rows) {
        StringBuilder s = new StringBuilder();
        for (Map<String, Object> row : rows) {
            s.append(row.get("orgname")).append('=').append(row.get("custsupptype")).append(' ');
            for (String f : new String[]{"amount", "count", "ratio"}) {
                // Values are rounded half up to one decimal. A's share is 3000 / 7850 * 100 =
                // 38.22, shown as 38.2, and B's is 4850 / 7850 * 100 = 61.78, shown as 61.8.
                s.append(new BigDecimal(row.get(f).toString()).setScale(1, BigDecimal.ROUND_HALF_UP)).append('/');
            }
            s.append(row.get("param")).append(',');
        }
        return s.toString();
    }

    @Test
    public void orgTreeChartsShareBySecondLevelOrg() {
        // S is rolled up into B; only bills of the plug-in's type count
        assertEquals("A=客户 3000.0/4.0/38.2/customer_2026-11,B=客户 4850.0/9.0/61.8/customer_2026-11,",
                tree(data(new ArTreeQingDataPlugin(), "custsupptype", "customer", "paymentday", "2026-11")));
        // Each org has 500 of the 1000 total, so each has a 50.0 share.
        assertEquals("A=供应商 500.0/1.0/50.0/supplier_2026-11,B=供应商 500.0/3.0/50.0/supplier_2026-11,",
                tree(data(new ApTreeQingDataPlugin(), "custsupptype", "supplier", "paymentday", "2026-11")));
    }

    @Test
    public void allsideMergesCustomerAndSupplierRows() {
        // With allside, the shares come from the merged amounts: 500 / 1100 = 45.45%, shown as
        // 45.5, and 600 / 1100 = 54.55%, shown as 54.5.
        String allside = "A=全部 500.0/1.0/45.5/allside_2026-11,B=全部 600.0/4.0/54.5/allside_2026-11,";
        assertEquals(allside, tree(data(new ApTreeQingDataPlugin(), "custsupptype", "allside", "paymentday", "2026-11")));
        // no type is taken as allside
        assertEquals(allside, tree(data(new ApTreeQingDataPlugin(), "paymentday", "2026-11")));
        // In allside mode, the supplier chart also ranks customer C1 with its 100.
        assertEquals("S1=500,S2=300,S3=200,C1=100,allside_2026-11",
                line(data(new ExtApTopSupplierQingAnlsPlugin(), "custsupptype", "allside"), "suppliername"));
    }

    @Test
    public void periodOlderThanTwelveMonthsGivesEmptyCharts() {
        // 2025-12 is the oldest of the twelve periods before 2026-12-15; 2025-11 has data but is too old
        assertEquals("C2=77,customer_2025-12", line(data(new ExtArTopCustomerQingAnlsPlugin(), "custsupptype", "customer", "paymentday", "2025-12"), "customername"));
        assertEquals("", line(data(new ExtArTopCustomerQingAnlsPlugin(), "custsupptype", "customer", "paymentday", "2025-11"), "customername"));
        assertEquals("B=客户 77.0/1.0/100.0/customer_2025-12,", tree(data(new ArTreeQingDataPlugin(), "custsupptype", "customer", "paymentday", "2025-12")));
        assertEquals("", tree(data(new ArTreeQingDataPlugin(), "custsupptype", "customer", "paymentday", "2025-11")));
    }
}
