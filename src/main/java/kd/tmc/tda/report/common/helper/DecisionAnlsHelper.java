/*
 * Shared DataSet utilities for the decision analysis reports. It reads the query date and
 * organization ids from a parameter map and reshapes data sets: row-to-column pivot, tree roll-up
 * by rowid and pid, total rows, rows for absent values and pruning of empty tree rows. The pivot
 * and roll-up read their input rows into Java collections and rebuild a new DataSet through
 * createRow with this class's ALGO_KEY. The tree methods expect rowid and pid columns holding
 * numeric ids.
 */
package kd.tmc.tda.report.common.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 决策分析通用数据处理
 */
public class DecisionAnlsHelper {

    private static final String ALGO_KEY = DecisionAnlsHelper.class.getName();

    /**
     * 查询日期，可为日期或yyyy-MM-dd字符串，为空时取当天
     */
    public static Date getQueryDate(Map<String, Object> paramMap) {
        Object queryDate = paramMap.get("querydate");
        if (queryDate instanceof Date) {
            return (Date) queryDate;
        }
        // A missing or empty value gives the current moment.
        if (EmptyUtil.isEmpty(queryDate)) {
            return new Date();
        }
        // Text must be yyyy-MM-dd; otherwise the parse message is rethrown as a KDBizException.
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(queryDate.toString());
        } catch (ParseException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 所选组织及其所有下级
     */
    public static List<Long> getOrgIds(Map<String, Object> paramMap) {
        // A precomputed allorgids list is returned as is; otherwise orgview and org must be
        // DynamicObjects with ids.
        if (paramMap.get("allorgids") != null) {
            return (List<Long>) paramMap.get("allorgids");
        }
        long orgViewId = ((DynamicObject) paramMap.get("orgview")).getLong("id");
        long orgId = ((DynamicObject) paramMap.get("org")).getLong("id");
        return TmcOrgDataHelper.getAllSubordinateOrgsForCache(orgViewId, Collections.singletonList(orgId), true);
    }

    /**
     * 行转列：colField的每个值成为一列（prefix+值），值取count字段，按rowKeys汇总
     */
    public static DataSet ChangeRowToColDataSet(DataSet ds, String colField, String rowKeys, String prefix) {
        // rowKeys is a comma-separated list, and blanks around each name are trimmed.
        String[] keys = Arrays.stream(rowKeys.split(",")).map(String::trim).toArray(String[]::new);
        Map<List<Object>, Map<String, BigDecimal>> rowMap = new LinkedHashMap<>(16);
        Set<String> colSet = new LinkedHashSet<>(16);
        for (Row row : ds) {
            // The key is the list of all key values, so rows with equal values on every key merge
            // into one output row, kept in first-seen order.
            List<Object> key = new ArrayList<>(keys.length);
            for (String k : keys) {
                key.add(row.get(k));
            }
            Map<String, BigDecimal> cols = rowMap.computeIfAbsent(key, k -> new HashMap<>(16));
            String col = row.getString(colField);
            // A row with a null column value still creates its output row but adds no column.
            if (col != null) {
                colSet.add(prefix + col);
                BigDecimal count = row.getBigDecimal("count");
                // Example: two rows with key A, column value x and counts 2 and 3, with prefix c,
                // give one row A with cx = 5; a null count adds zero.
                cols.merge(prefix + col, count == null ? BigDecimal.ZERO : count, BigDecimal::add);
            }
        }
        List<String> fields = new ArrayList<>(Arrays.asList(keys));
        List<DataType> types = new ArrayList<>(16);
        for (String k : keys) {
            // Key columns keep their source types, and every pivoted column is BigDecimal.
            types.add(ds.getRowMeta().getDataTypes()[ds.getRowMeta().getFieldIndex(k, true)]);
        }
        fields.addAll(colSet);
        colSet.forEach(c -> types.add(DataType.BigDecimalType));
        List<Object[]> rows = new ArrayList<>(rowMap.size());
        for (Map.Entry<List<Object>, Map<String, BigDecimal>> entry : rowMap.entrySet()) {
            List<Object> values = new ArrayList<>(entry.getKey());
            // A key with no value for a column gets null there, not zero.
            colSet.forEach(c -> values.add(entry.getValue().get(c)));
            rows.add(values.toArray());
        }
        return createRow(ALGO_KEY, fields.toArray(new String[0]), types.toArray(new DataType[0]), rows);
    }

    /**
     * 按组织层级（rowid/pid）汇总：每行的汇总字段为本行及其所有下级之和，空值按0计，保留所有列
     */
    public static DataSet getSumDataSetByLevel(DataSet ds, List<String> sumFields, String groupFields) {
        RowMeta meta = ds.getRowMeta();
        int rowIdIdx = meta.getFieldIndex("rowid", true);
        int pidIdx = meta.getFieldIndex("pid", true);
        int[] sumIdx = sumFields.stream().mapToInt(f -> meta.getFieldIndex(f, true)).toArray();
        List<Object[]> rows = toRows(ds);
        Map<Long, Set<Long>> children = new HashMap<>(16);
        Map<Long, BigDecimal[]> own = new HashMap<>(16);
        for (Object[] row : rows) {
            Long rowId = toLong(row[rowIdIdx]);
            Long pid = toLong(row[pidIdx]);
            // A row whose pid is null or equal to its own rowid is treated as a root and is
            // registered under no parent.
            if (pid != null && !pid.equals(rowId)) {
                children.computeIfAbsent(pid, k -> new LinkedHashSet<>(8)).add(rowId);
            }
            // own accumulates by rowid, so duplicate rowids add together; null sum values are
            // written back into the row as zero.
            BigDecimal[] values = own.computeIfAbsent(rowId, k -> zeros(sumIdx.length));
            for (int i = 0; i < sumIdx.length; i++) {
                row[sumIdx[i]] = toDecimal(row[sumIdx[i]]);
                values[i] = values[i].add((BigDecimal) row[sumIdx[i]]);
            }
        }
        Map<Long, BigDecimal[]> totals = new HashMap<>(16);
        // Each row ends with its own value plus the full totals of its direct children. Example:
        // row 1 with 10, its child 2 with 5 and grandchild 3 with 2 end with 17, 7 and 2.
        for (Object[] row : rows) {
            for (Long child : children.getOrDefault(toLong(row[rowIdIdx]), Collections.emptySet())) {
                BigDecimal[] childTotal = levelTotal(child, children, own, totals);
                for (int i = 0; i < sumIdx.length; i++) {
                    row[sumIdx[i]] = ((BigDecimal) row[sumIdx[i]]).add(childTotal[i]);
                }
            }
        }
        // Sum columns become BigDecimal because their values were replaced by BigDecimal above.
        DataType[] types = meta.getDataTypes().clone();
        for (int idx : sumIdx) {
            types[idx] = DataType.BigDecimalType;
        }
        return createRow(ALGO_KEY, meta.getFieldNames(), types, rows);
    }

    /**
     * Returns the own values of one rowid plus those of all its descendants. Results are memoized
     * in totals, so each subtree is summed once even when several rows reach it.
     */
    private static BigDecimal[] levelTotal(Long rowId, Map<Long, Set<Long>> children, Map<Long, BigDecimal[]> own,
                                           Map<Long, BigDecimal[]> totals) {
        BigDecimal[] total = totals.get(rowId);
        if (total == null) {
            // Cloned so that adding the children does not change the own array that other lookups
            // reuse.
            total = own.get(rowId).clone();
            for (Long child : children.getOrDefault(rowId, Collections.emptySet())) {
                BigDecimal[] childTotal = levelTotal(child, children, own, totals);
                for (int i = 0; i < total.length; i++) {
                    total[i] = total[i].add(childTotal[i]);
                }
            }
            totals.put(rowId, total);
        }
        return total;
    }

    /**
     * 合计行：列与ds相同，名称字段为“合计”，其余字段为空
     */
    public static DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, String nameField) {
        return addAllTotalDataSet(ds, sumFields, Collections.emptyList(), nameField);
    }

    /**
     * 按分组字段生成合计行：列与ds相同，名称字段为“合计”，分组字段保留原值，其余字段为空
     */
    public static DataSet addAllTotalDataSet(DataSet ds, List<String> sumFields, List<String> groupFields, String nameField) {
        // A copy is grouped, so ds stays usable; empty groupFields give a single grand total row.
        GroupbyDataSet groupDs = ds.copy().groupBy(groupFields.toArray(new String[0]));
        for (String sumField : sumFields) {
            groupDs = groupDs.sum(sumField);
        }
        DataSet totalDs = groupDs.finish();
        String totalName = ResManager.loadKDString("合计", "DecisionAnlsHelper_0", "tmc-tda-report");
        String[] fieldNames = ds.getRowMeta().getFieldNames();
        String[] items = new String[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            String field = fieldNames[i];
            // Field names match regardless of case; the name field gets the localized total label
            // as a string literal.
            if (field.equalsIgnoreCase(nameField)) {
                items[i] = "'" + totalName + "' as " + field;
            } else if (containsIgnoreCase(sumFields, field) || containsIgnoreCase(groupFields, field)) {
                items[i] = field;
            } else {
                // All other columns become null, so the total set keeps the column layout of ds.
                items[i] = "null as " + field;
            }
        }
        return totalDs.select(items);
    }

    public static DataSet createRow(String algoKey, String[] fields, DataType[] types, Collection<Object[]> rows) {
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(fields, types));
    }

    /**
     * 按字段类型生成一行默认值
     */
    public static DataSet createRowByDefault(String[] fields, DataType[] types) {
        // Types not listed below stay null.
        Object[] row = new Object[fields.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == DataType.StringType) {
                row[i] = "";
            } else if (types[i] == DataType.LongType) {
                row[i] = 0L;
            } else if (types[i] == DataType.IntegerType) {
                row[i] = 0;
            } else if (types[i] == DataType.BigDecimalType || types[i] == DataType.DoubleType) {
                // Double columns also receive BigDecimal.ZERO.
                row[i] = BigDecimal.ZERO;
            } else if (types[i] == DataType.BooleanType) {
                row[i] = Boolean.FALSE;
            }
        }
        return createRow(ALGO_KEY, fields, types, Collections.singletonList(row));
    }

    public static DataSet createEmptyDataSet(RowMeta rowMeta) {
        return createEmptyDataSet(rowMeta.getFieldNames(), rowMeta.getDataTypes());
    }

    public static DataSet createEmptyDataSet(String[] fields, DataType[] types) {
        return createRow(ALGO_KEY, fields, types, Collections.emptyList());
    }

    /**
     * 组织树查询字段，第一个为名称字段
     */
    public static String[] getSelectField(List<String> sumFields) {
        // The org-tree columns come first, with mixorgname aliased as orgname, followed by the sum
        // fields.
        List<String> fields = new ArrayList<>(Arrays.asList("mixorgname as orgname", "orgid", "rowid", "pid", "isgroupnode", "level", "sortcode"));
        fields.addAll(sumFields);
        return fields.toArray(new String[0]);
    }

    /**
     * 去掉汇总字段全为空或零的行；树形数据保留有数据行的上级
     */
    public static DataSet removeNoDataTreeDs(DataSet ds, List<String> fields, boolean isTree) {
        StringBuilder hasData = new StringBuilder();
        for (String field : fields) {
            // Example: fields a and b give (a != null and a != 0) or (b != null and b != 0).
            hasData.append(hasData.length() == 0 ? "" : " or ").append("(").append(field).append(" != null and ").append(field).append(" != 0)");
        }
        if (!isTree) {
            return ds.filter(hasData.toString());
        }
        Set<Object> keepIds = new HashSet<>(16);
        Map<Object, Object> parents = new HashMap<>(16);
        // The parent map is read from a copy, so ds can still be filtered afterwards.
        for (Row row : ds.copy()) {
            parents.put(row.getLong("rowid"), row.getLong("pid"));
        }
        for (Row row : ds.filter(hasData.toString())) {
            Object id = row.getLong("rowid");
            // Walks up from each row with data through its ancestors. The walk stops at a null
            // parent or at an id already kept, so shared ancestors are visited once.
            while (id != null && keepIds.add(id)) {
                id = parents.get(id);
            }
        }
        // Only rows with data and their ancestors remain.
        return ds.filter("rowid in keepIds", Collections.singletonMap("keepIds", keepIds));
    }

    /**
     * 字段值缺失时按模板补行，模板第index个值为缺失的值
     */
    public static DataSet creatAbsentRow(DataSet ds, String field, List<String> values, int index, Supplier<Object[]> template) {
        Set<String> existValues = new HashSet<>(16);
        // Existing values are read from a copy, so ds can still be unioned below.
        for (Row row : ds.copy()) {
            existValues.add(row.getString(field));
        }
        List<Object[]> rows = new ArrayList<>(values.size());
        for (String value : values) {
            if (!existValues.contains(value)) {
                // template must return a new array on each call, because each missing value is
                // written into its own row at index.
                Object[] row = template.get();
                row[index] = value;
                rows.add(row);
            }
        }
        // When no value is missing, ds itself is returned.
        if (rows.isEmpty()) {
            return ds;
        }
        RowMeta meta = ds.getRowMeta();
        // Template rows must follow the column order and types of ds.
        return ds.union(createRow(ALGO_KEY, meta.getFieldNames(), meta.getDataTypes(), rows));
    }

    private static List<Object[]> toRows(DataSet ds) {
        int size = ds.getRowMeta().getFieldNames().length;
        List<Object[]> rows = new ArrayList<>(16);
        for (Row row : ds) {
            Object[] values = new Object[size];
            for (int i = 0; i < size; i++) {
                // Values are read by position, in the field order of the row meta.
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return rows;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        return list.stream().anyMatch(value::equalsIgnoreCase);
    }

    private static BigDecimal[] zeros(int size) {
        BigDecimal[] values = new BigDecimal[size];
        Arrays.fill(values, BigDecimal.ZERO);
        return values;
    }

    private static Long toLong(Object value) {
        // Parsing through BigDecimal accepts any numeric type or numeric text; fractions are
        // truncated.
        return value == null ? null : Long.valueOf(new BigDecimal(value.toString()).longValue());
    }

    private static BigDecimal toDecimal(Object value) {
        // Null counts as zero.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
