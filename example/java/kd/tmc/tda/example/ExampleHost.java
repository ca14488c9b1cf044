/*
 * Example host: plays the platform's part so that a plug-in can be run by hand. It loads a data
 * file into the store, builds the query the way the platform would, creates the plug-in by class
 * name, calls its hooks in the platform's order and prints what comes back.
 *
 * Usage: <data.json> <report|qing|mobile> <plug-in class> key=value ... [-- <kind> <class> key=value ...]
 *   report: orgview, org, currency, basecurrency, querydate, unit fill the filter, any other key is
 *           a custom parameter; form=<form plug-in> also runs its processRowData on the rows.
 *   qing:   the same keys fill the dashboard's parameters, other keys are selections;
 *           click=id1,id2 runs fireLinkageInfo, clickArgs=<json> runs updateShowParam.
 *   mobile: orgid, rootorgid, orgviewid, currencyid, basecurrency, querydate open the list;
 *           click=<orgid> clicks a row, close=true closes the page.
 */
package kd.tmc.tda.example;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.PageCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

/**
 * Launches plug-ins outside the platform: `main` splits the arguments into runs, and `runReport`,
 * `runQing` or `runMobile` stands in for the platform around each plug-in. Each run turns its
 * `key=value` options into the parameters that plug-in kind expects, then calls the plug-in's
 * hooks and prints columns, rows and any forms the plug-in asks to show. All runs share the one
 * store loaded at start and the current session, where every view built by `newView` is
 * registered. A mobile run can open a child page through the same plug-in class, so later steps
 * act on whichever page was opened last.
 */
public class ExampleHost {

    /**
     * Option keys whose values are ids of stored objects; `toParamMap` loads these by id from the
     * mapped entity instead of passing the text through.
     */
    private static final Map<String, String> ENTITIES = new HashMap<>();

    static {
        ENTITIES.put("orgview", "fbd_companysysviewsch");
        ENTITIES.put("org", "bos_org");
        ENTITIES.put("currency", "bd_currency");
    }

    public static void main(String[] args) throws Throwable {
        // The store is loaded once, before the loop, so every run separated by "--" reads the same
        // data.
        DataStore.load(args[0]);
        // "--" starts another run on the same store: <kind> <plug-in class> key=value ...
        int start = 1;
        while (start < args.length) {
            // The search begins at `start`, so the position is relative to it. Example: "d.json
            // report A x=1 -- qing B y=2" gives index 3 from start 1, so end becomes 4, and the
            // options are the arguments from index 3 up to 4.
            int end = Arrays.asList(args).subList(start, args.length).indexOf("--");
            end = end < 0 ? args.length : start + end;
            Map<String, String> options = new LinkedHashMap<>();
            // Kind and class take the first two places of a run, so options begin at start + 2.
            // Each option is split at its first '=', so "a=b=c" gives key "a" and value "b=c". An
            // argument without '=' throws StringIndexOutOfBoundsException. A repeated key keeps
            // its first position but takes the last value.
            for (String arg : Arrays.asList(args).subList(start + 2, end)) {
                options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            }
            System.out.println("== " + args[start] + " " + args[start + 1]);
            if ("report".equals(args[start])) {
                runReport((AbstractReportListDataPlugin) Class.forName(args[start + 1]).newInstance(), options);
            } else if ("qing".equals(args[start])) {
                runQing((IQingDataProvider) Class.forName(args[start + 1]).newInstance(), options);
            } else {
                runMobile(args[start + 1], options);
            }
            // Stepping past the "--" itself starts the next run at its kind.
            start = end + 1;
        }
    }

    /**
     * Filter keys from `isQueryKey` become filter items and the other keys become custom
     * parameters. "form" is kept out of both, because it names a second plug-in rather than a
     * query value.
     */
    public static void runReport(AbstractReportListDataPlugin plugin, Map<String, String> options) throws Throwable {
        ReportQueryParam queryParam = new ReportQueryParam();
        Map<String, Object> paramMap = toParamMap(options);
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            if (isQueryKey(entry.getKey())) {
                queryParam.getFilter().addFilterItem(entry.getKey(), entry.getValue());
            } else if (!"form".equals(entry.getKey())) {
                queryParam.getCustomParam().put(entry.getKey(), entry.getValue());
            }
        }
        // The plug-in gets its query parameters before `query` is called, so code inside `query`
        // that reads them back sees the filled values.
        plugin.setQueryParam(queryParam);
        DataSet ds = plugin.query(queryParam, null);
        System.out.println("columns:");
        printColumns(plugin.getColumns(new ArrayList<>()), "  ");
        // Only a copy is printed, so `ds` stays unread for the row conversion below.
        printDataSet(ds.copy());
        if (options.containsKey("form")) {
            // Each data set row becomes a "report" object with one property per data set column,
            // which is the row shape `processRowData` receives.
            DynamicObjectCollection rowData = new DynamicObjectCollection();
            String[] fields = ds.getRowMeta().getFieldNames();
            for (Row row : ds) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("report");
                for (String field : fields) {
                    obj.set(field, row.get(field));
                }
                rowData.add(obj);
            }
            ((AbstractReportFormPlugin) Class.forName(options.get("form")).newInstance()).processRowData("reportlistap", rowData, queryParam);
            System.out.println("rows after " + options.get("form") + ":");
            for (DynamicObject obj : rowData) {
                StringBuilder line = new StringBuilder();
                for (String field : fields) {
                    line.append(line.length() == 0 ? "" : " | ").append(format(obj.get(field)));
                }
                System.out.println(line);
            }
        }
    }

    public static void runQing(IQingDataProvider plugin, Map<String, String> options) {
        Map<String, Object> paramMap = toParamMap(options);
        // The same page cache object goes to the plug-in here and to `updateShowParam` below, so
        // values the plug-in caches during `getData` are visible there.
        PageCache pageCache = new PageCache();
        plugin.setPageCache(pageCache);
        System.out.println("columns:");
        for (Object[] column : plugin.getColumns()) {
            System.out.println("  " + column[0] + ": " + column[1]);
        }
        // The full map, selections included, goes to `getData`, while the filter keys have already
        // been turned into loaded objects or dates.
        printDataSet(plugin.getData(paramMap));
        if (options.containsKey("click")) {
            // A fresh view collects the forms that `fireLinkageInfo` asks to show, so
            // `printShownForms` can list them afterwards.
            FormView view = newView("chartpage", new FormShowParameter(), null);
            // The click ids are split on commas: "a,b" passes the list [a, b].
            plugin.fireLinkageInfo(Arrays.asList(options.get("click").split(",")), view.getPageId(), "tda_chart", "tda");
            printShownForms(view);
        }
        if (options.containsKey("clickArgs")) {
            ReportShowParameter param = new ReportShowParameter();
            // `clickArgs` is parsed as a JSON object and the plug-in fills `param`, whose form id
            // and custom parameters are then printed.
            plugin.updateShowParam(param, JSON.parseObject(options.get("clickArgs")), pageCache, paramMap);
            System.out.println("show parameter: " + param.getFormId() + " " + param.getCustomParams());
        }
    }

    public static void runMobile(String pluginClass, Map<String, String> options) throws Exception {
        // The mobile page gets its values as raw options rather than through `toParamMap`:
        // all-digit text becomes a Long ("100" gives 100L) and anything else stays a String, so
        // querydate arrives as text. "click" and "close" are steps, not parameters.
        Map<String, Object> params = new HashMap<>();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            if (!"click".equals(entry.getKey()) && !"close".equals(entry.getKey())) {
                params.put(entry.getKey(), entry.getValue().matches("\\d+") ? (Object) Long.valueOf(entry.getValue()) : entry.getValue());
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_moblist");
        // The opening values travel as one map under the custom parameter "params".
        showParameter.getCustomParams().put("params", params);
        // The list page is opened under a "mainpage" view, so its page id becomes "mainpage/list".
        AbstractMobListPlugin plugin = openMobilePage(pluginClass, showParameter, newView("mainpage", new FormShowParameter(), null));
        if (options.containsKey("click")) {
            Long orgId = Long.valueOf(options.get("click"));
            ListSelectedRow row = new ListSelectedRow(orgId);
            // The clicked row carries the org's name, loaded from bos_org, as the platform row
            // would.
            row.setName(BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter("id", "=", orgId).toArray()).getString("name"));
            ListRowClickEvent clickEvent = new ListRowClickEvent(plugin, row);
            plugin.listRowClick(clickEvent);
            // The event can be cancelled by the plug-in, and the printout shows that.
            System.out.println("click " + orgId + (clickEvent.isCancel() ? ": cancelled" : ""));
            // Only the first form the click asked to show is followed, and it is expected to be a
            // mobile list parameter.
            List<FormShowParameter> shownForms = ((FormView) plugin.getView()).getShownForms();
            if (!shownForms.isEmpty()) {
                MobileListShowParameter child = (MobileListShowParameter) shownForms.get(0);
                System.out.println("show form: " + child.getBillFormId() + " " + child.getOpenStyle().getShowType() + " " + child.getCaption());
                // The child page is opened with the same plug-in class under the current page, so
                // `plugin` now refers to the child, and a later close acts on it.
                plugin = openMobilePage(pluginClass, child, (FormView) plugin.getView());
            }
        }
        // Closing acts on the last page opened, and the printout shows what the plug-in left under
        // "orgid" in that page's cache.
        if (options.containsKey("close")) {
            plugin.afterMobilePageClose(new EventObject(plugin.getView()));
            System.out.println("closed " + plugin.getView().getPageId() + ", page cache orgid: " + plugin.getPageCache().get("orgid"));
        }
    }

    /**
     * Opens a mobile list page: creates the plug-in, runs its hooks and prints the list.
     */
    private static AbstractMobListPlugin openMobilePage(String pluginClass, FormShowParameter showParameter, FormView parent) throws Exception {
        // The hooks run in this order: view, then `afterCreateNewData`, then `setFilter`, then
        // `beforeCreateListDataProvider`. The filters and the provider the plug-in sets are
        // applied to the list query after the hooks run.
        AbstractMobListPlugin plugin = (AbstractMobListPlugin) Class.forName(pluginClass).newInstance();
        // Each nested page appends "/list" to its parent's id, for example "mainpage/list" and
        // then "mainpage/list/list".
        plugin.setView(newView(parent.getPageId() + "/list", showParameter, parent));
        plugin.afterCreateNewData(new EventObject(plugin.getView()));
        SetFilterEvent filterEvent = new SetFilterEvent();
        plugin.setFilter(filterEvent);
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs();
        providerArgs.setListDataProvider(new ListDataProvider());
        plugin.beforeCreateListDataProvider(providerArgs);
        // The provider is read back from the args because the hook may replace it; the entity and
        // filters are set on whichever provider results.
        ListDataProvider provider = providerArgs.getListDataProvider();
        provider.setEntityId("bos_org");
        provider.setQFilters(filterEvent.getQFilters());
        System.out.println(plugin.getView().getPageId() + ": id | simplename | phone | contactphone | postcode | fyzjimorted");
        // Only the first 50 orgs are listed.
        for (DynamicObject org : provider.getData(0, 50)) {
            System.out.println(org.getPkValue() + " | " + org.get("simplename") + " | " + format(org.get("phone")) + " | "
                    + format(org.get("contactphone")) + " | " + format(org.get("postcode")) + " | " + org.get("fyzjimorted"));
        }
        return plugin;
    }

    /**
     * orgview, org and currency as loaded objects, basecurrency as id, querydate as date, others as given.
     */
    private static Map<String, Object> toParamMap(Map<String, String> options) {
        // Example: "org=100" gives the bos_org object with id 100, and "querydate=<yyyy-MM-dd>"
        // gives a Date. Non-numeric text for an id key or for basecurrency throws
        // NumberFormatException.
        Map<String, Object> paramMap = new HashMap<>();
        for (Map.Entry<String, String> entry : options.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (ENTITIES.containsKey(key)) {
                value = BusinessDataServiceHelper.loadSingleFromCache(ENTITIES.get(key), new QFilter("id", "=", Long.valueOf(entry.getValue())).toArray());
            } else if ("basecurrency".equals(key)) {
                value = Long.valueOf(entry.getValue());
            } else if ("querydate".equals(key)) {
                value = parseDate(entry.getValue());
            }
            paramMap.put(key, value);
        }
        return paramMap;
    }

    private static boolean isQueryKey(String key) {
        // "unit" counts as a filter key but is not converted by `toParamMap`, so it reaches the
        // filter as text.
        return Arrays.asList("orgview", "org", "currency", "basecurrency", "querydate", "unit").contains(key);
    }

    private static FormView newView(String pageId, FormShowParameter param, FormView parent) {
        FormView view = new FormView(pageId, param, parent);
        // Each view is added to the current session, so it is there for whatever looks views up by
        // page id.
        SessionManager.getCurrent().addView(view);
        return view;
    }

    /**
     * Column groups are walked recursively, two more spaces of indent per level.
     */
    private static void printColumns(List<AbstractReportColumn> columns, String indent) {
        for (AbstractReportColumn column : columns) {
            System.out.println(indent + column.getFieldKey() + ": " + column.getCaption());
            if (column instanceof ReportColumnGroup) {
                printColumns(((ReportColumnGroup) column).getChildren(), indent + "  ");
            }
        }
    }

    private static void printShownForms(FormView view) {
        for (FormShowParameter param : view.getShownForms()) {
            System.out.println("show form: " + param.getFormId() + " " + param.getOpenStyle().getShowType() + " " + param.getCustomParams());
        }
    }

    /**
     * Prints a header of field names, then one line per row. This reads `ds` through, so callers
     * pass a copy when they need the rows again.
     */
    private static void printDataSet(DataSet ds) {
        String[] fields = ds.getRowMeta().getFieldNames();
        System.out.println(String.join(" | ", fields));
        for (Row row : ds) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                line.append(i == 0 ? "" : " | ").append(format(row.get(i)));
            }
            System.out.println(line);
        }
    }

    /**
     * `toPlainString` keeps amounts out of exponent form: BigDecimal 1E+3 prints as "1000". Dates
     * print as yyyy-MM-dd and null prints as "null".
     */
    private static String format(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : String.valueOf(value);
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            // A parse failure is rethrown unchecked with the bad text as its message.
            throw new IllegalArgumentException(text, e);
        }
    }
}
