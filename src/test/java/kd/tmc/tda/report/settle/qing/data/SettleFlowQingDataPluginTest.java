/*
 * Checks the settlement chart providers on settle-flow.json for view 80. data() turns getData into
 * sorted text lines after checking the declared columns. click() fires a chart click and returns
 * the one form it opens, and showParam() reads the areaRange that updateShowParam writes. @Before
 * reloads the fixture so that every test starts from it.
 */
package kd.tmc.tda.report.settle.qing.data;

import static kd.tmc.tda.TdaTestHelper.qingParam;
import static kd.tmc.tda.TdaTestHelper.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;
import kd.bos.report.ReportShowParameter;
import kd.tmc.tda.TdaTestHelper;

import org.junit.Before;
import org.junit.Test;

/**
 * Settlement charts on settle-flow.json: view 80, root 800 > 801 A, 802 B > 803 C > 804 D, bigamount 1000.
 */
public class SettleFlowQingDataPluginTest {

    /**
     * The query date of most tests; it is also the click id passed for dateRange.
     */
    private static final String DAY = "2026-06-15";

    @Before
    public void load() {
        TdaTestHelper.load("settle-flow.json");
    }

    @Test
    public void amountFlowChart() {
        // In each line the third number is the first minus the second: 500 - 1000 = -500 and 1110
        // - 220 = 890.
        SettleAmtFlowQingDataPlugin plugin = new SettleAmtFlowQingDataPlugin();
        // day: rows with both amounts or neither, the day before and base currency 2 are left out;
        // summary: month from June 1, year from Jan 1 (month included), both up to and including June 15
        assertEquals(Arrays.asList("境内 currday 500 1000 -500 domestic domestic", "境内 currmonth 10 20 -10 domestic domestic",
                "境内 curryear 1110 220 890 domestic domestic", "境外 currday 0 3400 -3400 overseas overseas",
                "境外 currmonth 88918 0 88918 overseas overseas", "境外 curryear 88918 0 88918 overseas overseas"), data(plugin, 800, DAY, null));
        // Clicking two area ids passes both on as areaRange and opens tda_settleamtflowrpt in a
        // main new tab.
        FormShowParameter shown = click(plugin, "domestic", "overseas");
        assertEquals("tda_settleamtflowrpt", shown.getFormId());
        assertEquals(Arrays.asList("domestic", "overseas"), shown.getCustomParam("areaRange"));
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // A single area string in the click args becomes a one-item list.
        assertEquals(Collections.singletonList("overseas"), showParam(plugin, "{\"areaRange\":\"overseas\"}"));
    }

    @Test
    public void amountFlowDiagram() {
        List<String> lines = data(new SettleAmtFlowDiagramDataPlugin(), 800, DAY, null);
        // Of the nine lines, four are checked. The all lines add the domestic and overseas ones:
        // currday 500 + 0 = 500 and 1000 + 3400 = 4400, currmonth 10 + 88918 = 88928, and curryear
        // 1110 + 88918 = 90028.
        assertEquals(9, lines.size());
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("currday 500 4400 -3900 全部 all all",
                "currmonth 88928 20 88908 全部 all all", "curryear 90028 220 89808 全部 all all", "currday 0 3400 -3400 境外 overseas overseas")));
    }

    @Test
    public void countFlowChart() {
        SettleCountFlowQingDataPlugin plugin = new SettleCountFlowQingDataPlugin();
        // Count lines carry two numbers and no difference column.
        assertEquals(Arrays.asList("境内 currday 1 1 domestic domestic", "境内 currmonth 1 2 domestic domestic",
                "境内 curryear 11 7 domestic domestic", "境外 currday 0 2 overseas overseas", "境外 currmonth 11 0 overseas overseas",
                "境外 curryear 11 0 overseas overseas"), data(plugin, 800, DAY, null));
        FormShowParameter shown = click(plugin, "all");
        assertEquals("tda_settlecountflowrpt", shown.getFormId());
        assertEquals(Collections.singletonList("all"), shown.getCustomParam("areaRange"));
    }

    @Test
    public void countFlowDiagram() {
        List<String> lines = data(new SettleCountFlowDiagramDataPlugin(), 800, DAY, null);
        // As with amounts, the all lines add both areas: currday 1 + 0 = 1 and 1 + 2 = 3,
        // currmonth 1 + 11 = 12, and curryear 11 + 11 = 22.
        assertEquals(9, lines.size());
        assertTrue(lines.toString(), lines.containsAll(Arrays.asList("currday 1 3 全部 all all", "currmonth 12 2 全部 all all",
                "curryear 22 7 全部 all all", "currday 0 2 境外 overseas overseas")));
    }

    @Test
    public void bigAmountOutFlowDetail() {
        BigAmountOutFlowDetailPlugin plugin = new BigAmountOutFlowDetailPlugin();
        // 1000 reaches the threshold; 400, 700 (both amounts), the day before and base currency 2 do not count
        assertEquals(Arrays.asList("A A 境内 1000 1000", "B D 境外 3000 3000"),
                data(plugin, 800, DAY, "secondorg,orgname,region,debitamount,reportamount"));
        FormShowParameter shown = click(plugin, DAY);
        assertEquals("tda_bigamtoutflowdetrpt", shown.getFormId());
        assertEquals(DAY, shown.getCustomParam("dateRange"));
    }

    @Test
    public void secondOrgIsTheSelectedOrgsChild() {
        // below 802 the detail of 804 belongs to 803 C; 801 is outside
        assertEquals(Collections.singletonList("C D 3000"),
                data(new BigAmountOutFlowDetailPlugin(), 802, DAY, "secondorg,orgname,reportamount"));
    }

    @Test
    public void zeroRowForMissingPeriodTypeInAmountFlowOnly() {
        // July 1: no detail that day, no summary in July; the year now reaches June 15
        assertEquals(Arrays.asList("境内 currday 0 0 0 domestic domestic", "境内 currmonth 0 0 0 domestic domestic",
                "境内 curryear 1110 220 890 domestic domestic", "境外 curryear 88918 0 88918 overseas overseas"),
                data(new SettleAmtFlowQingDataPlugin(), 800, "2026-07-01", null));
        // The count chart gives only the curryear rows here, while the amount chart above adds
        // zero currday and currmonth rows for domestic but not for overseas.
        assertEquals(Arrays.asList("境内 curryear 11 7 domestic domestic", "境外 curryear 11 0 overseas overseas"),
                data(new SettleCountFlowQingDataPlugin(), 800, "2026-07-01", null));
    }

    @Test
    public void updateShowParamDefaultsToAll() {
        assertEquals(Collections.singletonList("all"), showParam(new SettleAmtFlowQingDataPlugin(), "{}"));
        assertEquals(Collections.singletonList("all"), showParam(new SettleCountFlowQingDataPlugin(), "{}"));
        assertEquals(Collections.singletonList("domestic"), showParam(new SettleCountFlowQingDataPlugin(), "{\"areaRange\":\"domestic\"}"));
    }

    /**
     * The rows (sorted) as the given fields (all when null) joined by blanks, numbers by value;
     * every declared column must be in the data.
     */
    private static List<String> data(IQingDataProvider plugin, long org, String date, String fields) {
        // 80 is the fixture's view; org and date vary per test.
        DataSet ds = plugin.getData(qingParam(80, org, date));
        List<String> names = Arrays.asList(ds.getRowMeta().getFieldNames());
        // Each declared column name, column[0], must appear in the data; extra data fields are
        // allowed.
        for (Object[] column : plugin.getColumns()) {
            assertTrue(column[0] + " missing", names.contains(column[0]));
        }
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : rows(ds)) {
            StringBuilder line = new StringBuilder();
            // The fields string is split on commas without trimming, so callers list names with no
            // spaces.
            for (String field : fields == null ? names : Arrays.asList(fields.split(","))) {
                Object v = row.get(field);
                line.append(line.length() == 0 ? "" : " ")
                        .append(v instanceof Number ? new BigDecimal(v.toString()).stripTrailingZeros().toPlainString() : v);
            }
            lines.add(line.toString());
        }
        // Sorting makes the checks independent of the provider's row order; the expected lists are
        // written in this sorted order.
        Collections.sort(lines);
        return lines;
    }

    private static FormShowParameter click(IQingDataProvider plugin, String... ids) {
        // The same page id, settle80, goes to fireLinkageInfo; the forms the click opens are read
        // from this view, and exactly one is required.
        FormView view = new FormView("settle80", new FormShowParameter(), null);
        SessionManager.getCurrent().addView(view);
        plugin.fireLinkageInfo(Arrays.asList(ids), "settle80", "tda_chart", "tda");
        assertEquals(1, view.getShownForms().size());
        return view.getShownForms().get(0);
    }

    private static Object showParam(IQingDataProvider plugin, String clickArgs) {
        ReportShowParameter param = new ReportShowParameter();
        // Only the click args JSON is given; the other two arguments are null.
        plugin.updateShowParam(param, JSON.parseObject(clickArgs), null, null);
        return param.getCustomParams().get("areaRange");
    }
}
