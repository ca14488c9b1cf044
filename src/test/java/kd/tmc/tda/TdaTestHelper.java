/*
 * Test support that loads fixture JSON into the in-memory DataStore and builds the inputs the
 * plug-ins under test receive. Those inputs are a ReportQueryParam for list reports or a plain map
 * for chart plug-ins, made from an org view id, an org id and a "yyyy-MM-dd" date. The ids are
 * resolved to DynamicObjects through object, so load has to run first. Results come back as
 * DataSets; rows turns them into ordered maps, and assertAmount compares the numbers by value.
 */
package kd.tmc.tda;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

import org.junit.Assert;

/**
 * Loads test data and builds the queries the platform would hand to the plug-ins.
 */
public final class TdaTestHelper {

    /**
     * Every query built here carries this id under the basecurrency key.
     */
    public static final long BASE_CURRENCY = 1L;

    public static void load(String resource) {
        // The path is relative to the working directory, so tests must run from the module root.
        DataStore.load("src/test/resources/" + resource);
    }

    public static DynamicObject object(String entity, long id) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter("id", "=", id).toArray());
    }

    public static Date date(String text) {
        try {
            // A new formatter is created on each call, and SimpleDateFormat is lenient by default,
            // so an out-of-range day such as "2026-02-30" rolls over instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            // The rethrow keeps the bad text as the message and the parse error as the cause.
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * A list report query of the org view and org on the date; extra entries are custom params.
     */
    public static ReportQueryParam queryParam(long orgViewId, long orgId, String queryDate, Object... customKeyValues) {
        ReportQueryParam queryParam = new ReportQueryParam();
        // These four filter keys match the map keys that qingParam uses, so list and chart
        // plug-ins see the same query.
        queryParam.getFilter().addFilterItem("orgview", object("fbd_companysysviewsch", orgViewId));
        queryParam.getFilter().addFilterItem("org", object("bos_org", orgId));
        queryParam.getFilter().addFilterItem("basecurrency", BASE_CURRENCY);
        queryParam.getFilter().addFilterItem("querydate", date(queryDate));
        // Arguments are read as key/value pairs. An odd count fails with
        // ArrayIndexOutOfBoundsException at i + 1, and a non-String key throws ClassCastException.
        for (int i = 0; i < customKeyValues.length; i += 2) {
            queryParam.getCustomParam().put((String) customKeyValues[i], customKeyValues[i + 1]);
        }
        return queryParam;
    }

    public static DataSet query(AbstractReportListDataPlugin plugin, ReportQueryParam queryParam) throws Throwable {
        // The param is set on the plug-in as well as passed in, so that later calls on the same
        // instance, such as getColumns in the tests, see this query.
        plugin.setQueryParam(queryParam);
        return plugin.query(queryParam, null);
    }

    /**
     * The parameters a dashboard hands to a chart plug-in; extra entries are selections.
     */
    public static Map<String, Object> qingParam(long orgViewId, long orgId, String queryDate, Object... selectionKeyValues) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("orgview", object("fbd_companysysviewsch", orgViewId));
        paramMap.put("org", object("bos_org", orgId));
        paramMap.put("basecurrency", BASE_CURRENCY);
        paramMap.put("querydate", date(queryDate));
        // Selections are put after the four base entries, so a selection with the same key
        // replaces the base value.
        for (int i = 0; i < selectionKeyValues.length; i += 2) {
            paramMap.put((String) selectionKeyValues[i], selectionKeyValues[i + 1]);
        }
        return paramMap;
    }

    public static List<Map<String, Object>> rows(DataSet ds) {
        // Field names come from the row meta in column order. The LinkedHashMap below keeps that
        // order, so iterating a row map follows the DataSet's columns.
        String[] fields = ds.getRowMeta().getFieldNames();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : ds) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                values.put(fields[i], row.get(i));
            }
            rows.add(values);
        }
        return rows;
    }

    /**
     * Compares amounts by value, so 25.00 equals 25; a null expectation wants null.
     */
    public static void assertAmount(String expected, Object actual) {
        // A null expectation passes only when the actual value is null.
        if (expected == null) {
            Assert.assertNull(actual);
            return;
        }
        Assert.assertNotNull("expected " + expected, actual);
        // compareTo ignores scale, so 25.00 matches 25. The actual value goes through toString, so
        // an Integer 4 matches "4", and any non-numeric value throws NumberFormatException.
        Assert.assertEquals("expected " + expected + " but was " + actual, 0,
                new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())));
    }
}
