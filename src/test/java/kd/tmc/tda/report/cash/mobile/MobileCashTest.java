/*
 * Tests the mobile cash pages against cash-data.json: the org distribution list, its drill-down
 * into sub-orgs, and the total-amount chart. open repeats the platform's call order: set the view,
 * call afterCreateNewData, then call setFilter and beforeCreateListDataProvider through show. show
 * renders up to 50 bos_org rows into the list field as text, and page builds the "params" map a
 * page receives. Drill-down data lives in the static dataMap, keyed by org id and main page id,
 * and closing a sub page removes its entry.
 */
package kd.tmc.tda.report.cash.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.tmc.tda.TdaTestHelper;

import org.junit.Before;
import org.junit.Test;

public class MobileCashTest {

    /**
     * The page id "main" shows up in dataMap keys such as "502#main".
     */
    private final FormView main = new FormView("main", new FormShowParameter(), null);

    /**
     * Each call to show overwrites this, so it always holds the most recently shown page.
     */
    private String list;

    @Before
    public void load() {
        TdaTestHelper.load("cash-data.json");
    }

    private static FormShowParameter page(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        FormShowParameter sp = new FormShowParameter();
        // Every value the plug-in reads is nested under the single "params" custom param.
        sp.getCustomParams().put("params", params);
        return sp;
    }

    private static FormShowParameter page(long org) {
        // Defaults used for each page: root org 500, org view 50, currency and base currency 1,
        // and query date 2026-03-10.
        return page("orgid", org, "rootorgid", 500L, "orgviewid", 50L, "currencyid", 1L, "basecurrency", 1L, "querydate", "2026-03-10");
    }

    // opens the list the way the platform does; list holds "id name phone contactphone postcode fyzjimorted" rows
    private MobileCashOrgDistributionListPlugin open(FormShowParameter sp, FormView parent) {
        MobileCashOrgDistributionListPlugin plugin = new MobileCashOrgDistributionListPlugin();
        // The page id extends the parent's with "/list", and the parent is linked so the plug-in
        // can reach the page that opened it.
        plugin.setView(new FormView(parent.getPageId() + "/list", sp, parent));
        // afterCreateNewData runs before any list is built. It throws KDBizException when required
        // params are missing, as missingParamsRaise shows.
        plugin.afterCreateNewData(new EventObject(plugin));
        show(plugin);
        return plugin;
    }

    private void show(MobileCashOrgDistributionListPlugin plugin) {
        SetFilterEvent filterEvent = new SetFilterEvent();
        plugin.setFilter(filterEvent);
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        plugin.beforeCreateListDataProvider(args);
        ListDataProvider provider = args.getListDataProvider();
        // The test sets the entity and filters on the provider, as the platform would after these
        // events.
        provider.setEntityId("bos_org");
        provider.setQFilters(filterEvent.getQFilters());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject org : provider.getData(0, 50)) {
            for (String f : new String[]{"id", "simplename", "phone", "contactphone", "postcode", "fyzjimorted"}) {
                // The phone, contactphone and postcode fields carry the amounts, and fyzjimorted
                // is the last field, so each org ends with ";".
                sb.append(org.get(f)).append(f.equals("fyzjimorted") ? ";" : " ");
            }
        }
        list = sb.toString();
    }

    private static ListRowClickEvent click(MobileCashOrgDistributionListPlugin plugin, long org) {
        ListSelectedRow row = new ListSelectedRow(org);
        // Every click carries the name "B Co", whatever the id, and the shown caption is taken
        // from it.
        row.setName("B Co");
        ListRowClickEvent evt = new ListRowClickEvent(plugin, row);
        plugin.listRowClick(evt);
        return evt;
    }

    @Test
    public void orgList() {
        MobileCashOrgDistributionListPlugin top = open(page(500L), main);
        // offsets count; B Co holds its subsidiary; no simplename shows the name
        assertEquals("501 A Co 440.00 20.00 460.00 false;502 B Co 640.00 100.00 740.00 true;", list);
        assertFalse(click(top, 502).isCancel());
        FormView topView = (FormView) top.getView();
        MobileListShowParameter shown = (MobileListShowParameter) topView.getShownForms().get(0);
        // The drill-down opens tda_cashorgmore_m as a floating page, captioned with the row name
        // and with orgid 502 in its params.
        assertEquals("tda_cashorgmore_m B Co Floating 502", shown.getBillFormId() + " " + shown.getCaption() + " "
                + shown.getOpenStyle().getShowType() + " " + ((Map<?, ?>) shown.getCustomParam("params")).get("orgid"));
        // the child page as the platform opens it: the shown params, under the top page, keyed by the main page
        MobileCashOrgDistributionListPlugin sub = open(shown, topView);
        // 570 + 100 = 670 for the sub-org, listed under its parent B Co.
        assertEquals("503 B Sub 570.00 100.00 670.00 false;", list);
        // The key joins the drilled org with the main page id, not with the top page's
        // "main/list".
        assertTrue(MobileCashOrgDistributionListPlugin.dataMap.containsKey("502#main"));
        sub.afterMobilePageClose(new EventObject(sub));
        // closing releases the page's data and takes the parent's org id
        assertFalse(MobileCashOrgDistributionListPlugin.dataMap.containsKey("502#main"));
        // Besides dropping "502#main", closing puts the parent's org id 500 back into the page
        // cache.
        assertEquals("500", sub.getPageCache().get("orgid"));
    }

    @Test
    public void drillDownsFromTwoMainPagesKeepTheirOwnData() {
        // the same sub-org drilled into from two main pages, the second showing amounts in tens
        FormShowParameter tens = page(500L);
        ((Map<String, Object>) tens.getCustomParam("params")).put("unit", 10L);
        FormShowParameter[] tops = {page(500L), tens};
        MobileCashOrgDistributionListPlugin[] subs = new MobileCashOrgDistributionListPlugin[2];
        for (int i = 0; i < 2; i++) {
            MobileCashOrgDistributionListPlugin top = open(tops[i], new FormView("main" + i, new FormShowParameter(), null));
            click(top, 502);
            FormView topView = (FormView) top.getView();
            subs[i] = open(topView.getShownForms().get(0), topView);
        }
        // list holds the last opened page, the one from the tens main page.
        assertEquals("503 B Sub 57.00 10.00 67.00 false;", list);
        // Showing the first sub page again gives full amounts, because its data is keyed
        // "502#main0" apart from "502#main1".
        show(subs[0]);
        assertEquals("503 B Sub 570.00 100.00 670.00 false;", list);
        subs[1].afterMobilePageClose(new EventObject(subs[1]));
        // Closing the second sub page removes only its own entry.
        assertTrue(MobileCashOrgDistributionListPlugin.dataMap.containsKey("502#main0"));
    }

    @Test
    public void leafOrUnknownClickIsCancelled() {
        MobileCashOrgDistributionListPlugin top = open(page(500L), main);
        // Neither 501 nor 503 can be drilled into from the top page, so both clicks are cancelled
        // and no form opens.
        assertTrue(click(top, 501).isCancel());
        assertTrue(click(top, 503).isCancel());
        assertTrue(((FormView) top.getView()).getShownForms().isEmpty());
    }

    @Test
    public void missingParamsRaise() {
        // Both an empty param set and one missing rootorgid, basecurrency and querydate must raise
        // the same message.
        for (FormShowParameter sp : new FormShowParameter[]{new FormShowParameter(), page("orgid", 500L, "orgviewid", 50L, "currencyid", 1L)}) {
            try {
                open(sp, main);
                // This AssertionError is not a KDBizException, so it escapes the catch and fails
                // the test.
                throw new AssertionError("no KDBizException");
            } catch (KDBizException e) {
                assertEquals("查询条件不能为空，请填写完整。", e.getMessage());
            }
        }
    }

    @Test
    public void totalChart() {
        MobileCashTotalAmtQingDataPlugin plugin = new MobileCashTotalAmtQingDataPlugin();
        assertEquals(6, plugin.getColumns().size());
        List<Map<String, Object>> rows = TdaTestHelper.rows(plugin.getData(TdaTestHelper.qingParam(50, 500, "2026-03-10")));
        assertEquals(1, rows.size());
        Map<String, Object> r = rows.get(0);
        // offsets left out; yield weighted by amount: (100*2+300*1+50*4+200*3)/1100
        for (String[] fv : new String[][]{{"amount", "1100"}, {"valibalance", "980"}, {"realrestrictedamt", "120"},
                {"totalprofit", "1.1818"}, {"currencytype", "4"}}) {
            // 980 + 120 = 1100, and the yield is 1300 / 1100 = 1.181818..., which must come back
            // as exactly 1.1818 because the comparison is by value.
            TdaTestHelper.assertAmount(fv[1], r.get(fv[0]));
        }
        // The chart's label columns are fixed texts, with 全部 as the currency name when all
        // currencies are shown.
        assertEquals("全部 可用资金 受限资金 平均收益率", r.get("currencyname") + " " + r.get("validcolumn") + " "
                + r.get("realrestrictedcolumn") + " " + r.get("totalprofitcolumn"));
    }
}
