/*
 * Stand-in for the host platform's data engine: an eager in-memory DataSet (field names plus rows
 * as Object[]). Every operation builds a new set; rows are never changed in place, so sets may
 * share them. Field names are matched ignoring case.
 */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class MemDataSet implements DataSet {

    private final String[] names;
    private final DataType[] types; // null: taken from the values
    private final List<Object[]> rows;
    private final Map<String, Integer> index = new HashMap<>();
    private int cursor;

    public MemDataSet(String[] names, DataType[] types, List<Object[]> rows) {
        this.names = names;
        this.types = types;
        this.rows = rows;
        for (int i = names.length - 1; i >= 0; i--) {
            index.put(names[i].toLowerCase(), i);
        }
    }

    private int idx(String name) {
        Integer i = index.get(name.toLowerCase());
        return i == null ? -1 : i;
    }

    private int need(String name) {
        int i = idx(name);
        if (i < 0) {
            throw new IllegalArgumentException("Unknown field '" + name + "', fields: " + Arrays.toString(names));
        }
        return i;
    }

    // a field of the row, else a parameter (exact key, then ignoring case)
    private Expr.Resolver res(Object[] row, Map<String, Object> params) {
        return name -> {
            int i = idx(name);
            if (i >= 0) {
                return row[i];
            }
            if (params != null) {
                if (params.containsKey(name)) {
                    return params.get(name);
                }
                for (Map.Entry<String, Object> e : params.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(name)) {
                        return e.getValue();
                    }
                }
            }
            return row[need(name)];
        };
    }

    private MemDataSet same(List<Object[]> list) {
        return new MemDataSet(names, types, list);
    }

    // given types, else each column's from its values (integers mixed with decimals: BigDecimal)
    @Override
    public RowMeta getRowMeta() {
        if (types != null) {
            return new RowMeta(names.clone(), types.clone());
        }
        DataType[] t = new DataType[names.length];
        for (int c = 0; c < names.length; c++) {
            for (Object[] r : rows) {
                DataType u = typeOf(r[c]);
                if (t[c] == null) {
                    t[c] = u;
                } else if (u != null && u != t[c] && isNum(t[c]) && isNum(u)) {
                    boolean ints = (t[c] == DataType.LongType || t[c] == DataType.IntegerType)
                            && (u == DataType.LongType || u == DataType.IntegerType);
                    t[c] = ints ? DataType.LongType : DataType.BigDecimalType;
                }
            }
            t[c] = t[c] == null ? DataType.StringType : t[c];
        }
        return new RowMeta(names.clone(), t);
    }

    private static boolean isNum(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType || t == DataType.BigDecimalType || t == DataType.DoubleType;
    }

    private static DataType typeOf(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Long) {
            return DataType.LongType;
        }
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return DataType.IntegerType;
        }
        if (o instanceof Double || o instanceof Float) {
            return DataType.DoubleType;
        }
        if (o instanceof Number) {
            return DataType.BigDecimalType;
        }
        return o instanceof Boolean ? DataType.BooleanType : o instanceof Date ? DataType.DateType : DataType.StringType;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet copy() {
        return same(new ArrayList<>(rows));
    }

    @Override
    public DataSet select(String items) {
        return select(Expr.parseItems(items));
    }

    @Override
    public DataSet select(String[] items) {
        List<Expr.Item> list = new ArrayList<>();
        for (String s : items) {
            list.add(Expr.parseItem(s));
        }
        return select(list);
    }

    private DataSet select(List<Expr.Item> items) {
        String[] n = new String[items.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = items.get(i).name;
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = new Object[n.length];
            Expr.Resolver res = res(r, null);
            for (int i = 0; i < n.length; i++) {
                o[i] = items.get(i).expr.eval(res);
            }
            out.add(o);
        }
        return new MemDataSet(n, null, out);
    }

    @Override
    public DataSet addField(String expr, String name) {
        return addFields(new String[] {expr}, new String[] {name});
    }

    // sets each named column (appended when new) from its expression, all seeing the old row
    @Override
    public DataSet addFields(String[] exprs, String[] fields) {
        Expr[] ex = new Expr[exprs.length];
        List<String> n = new ArrayList<>(Arrays.asList(names));
        int[] pos = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            ex[i] = Expr.parseItem(exprs[i]).expr;
            pos[i] = n.size();
            for (int j = 0; j < n.size(); j++) {
                if (n.get(j).equalsIgnoreCase(fields[i])) {
                    pos[i] = j;
                    break;
                }
            }
            if (pos[i] == n.size()) {
                n.add(fields[i]);
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            Object[] o = Arrays.copyOf(r, n.size());
            Expr.Resolver res = res(r, null);
            for (int i = 0; i < ex.length; i++) {
                o[pos[i]] = ex[i].eval(res);
            }
            out.add(o);
        }
        return new MemDataSet(n.toArray(new String[0]), null, out);
    }

    @Override
    public DataSet updateField(String name, String expr) {
        return addFields(new String[] {expr}, new String[] {name});
    }

    @Override
    public DataSet updateFields(String[] fields, String[] exprs) {
        return addFields(exprs, fields);
    }

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        return splitByFilter(new String[] {expr}, params, false)[0];
    }

    @Override
    public DataSet filter(FilterFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows) {
            if (function.test(new MemRow(r))) {
                out.add(r);
            }
        }
        return same(out);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet[] splitByFilter(String[] filters, boolean withRest) {
        return splitByFilter(filters, null, withRest);
    }

    private DataSet[] splitByFilter(String[] filters, Map<String, Object> params, boolean withRest) {
        List<List<Object[]>> parts = new ArrayList<>();
        Expr[] ex = new Expr[filters.length];
        for (int i = 0; i < filters.length; i++) {
            ex[i] = Expr.parse(filters[i]);
            parts.add(new ArrayList<>());
        }
        parts.add(new ArrayList<>());
        for (Object[] r : rows) {
            Expr.Resolver res = res(r, params);
            int k = 0;
            while (k < ex.length && !Expr.truthy(ex[k].eval(res))) {
                k++;
            }
            parts.get(k).add(r);
        }
        DataSet[] out = new DataSet[filters.length + (withRest ? 1 : 0)];
        for (int i = 0; i < out.length; i++) {
            out[i] = same(parts.get(i));
        }
        return out;
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Group(fields);
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new Group(new String[0]);
    }

    // "field [asc|desc]": stable; nulls first ascending, last descending
    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = (x, y) -> 0;
        for (String f : fields) {
            String[] p = f.trim().split("\\s+");
            int c = need(p[0]);
            boolean desc = p.length > 1 && "desc".equalsIgnoreCase(p[1]);
            cmp = cmp.thenComparing((x, y) -> {
                int v = x[c] == null ? (y[c] == null ? 0 : -1) : y[c] == null ? 1 : Expr.compareValues(x[c], y[c]);
                return desc ? -v : v;
            });
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.sort(cmp);
        return same(out);
    }

    @Override
    public DataSet top(int n) {
        return same(new ArrayList<>(rows.subList(0, Math.min(n, rows.size()))));
    }

    @Override
    public DataSet union(DataSet other) {
        // The other set is cast to MemDataSet, so any other DataSet class throws
        // ClassCastException here, as do join and leftJoin; the platform's union and joins accept
        // any DataSet.
        MemDataSet o = (MemDataSet) other;
        if (o.names.length != names.length) {
            throw new IllegalArgumentException("union of " + Arrays.toString(names) + " and " + Arrays.toString(o.names));
        }
        List<Object[]> out = new ArrayList<>(rows);
        out.addAll(o.rows);
        return new MemDataSet(names, null, out);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join((MemDataSet) right, true);
    }

    @Override
    public JoinDataSet join(DataSet right) {
        return new Join((MemDataSet) right, false);
    }

    /**
     * Each call returns a new iterator over the held rows, so a set can be read any number of
     * times and copy() only duplicates the row list; the platform's DataSet is consumed by a
     * single pass and must be copied before it is read twice, so code that rereads a set can work
     * here and fail there.
     */
    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new MemRow(it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(rows.get(cursor++));
    }

    private final class Group implements GroupbyDataSet {
        private final String[] keys;
        private final List<String> sumNames = new ArrayList<>();
        private final List<Expr> sums = new ArrayList<>();

        Group(String[] keys) {
            this.keys = keys;
        }

        @Override
        public GroupbyDataSet sum(String expr) {
            Expr.Item it = Expr.parseItem(expr);
            return sum(it.expr, it.name);
        }

        @Override
        public GroupbyDataSet sum(String expr, String alias) {
            return sum(Expr.parseItem(expr).expr, alias);
        }

        private GroupbyDataSet sum(Expr e, String name) {
            sums.add(e);
            sumNames.add(name);
            return this;
        }

        // groups in first-appearance order; keys equal by value (1 = 1L = 1.0)
        @Override
        public DataSet finish() {
            int[] ki = new int[keys.length];
            for (int i = 0; i < ki.length; i++) {
                ki[i] = need(keys[i]);
            }
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            for (Object[] r : rows) {
                List<Object> key = new ArrayList<>();
                for (int c : ki) {
                    key.add(r[c] instanceof Number ? Expr.num(r[c]).stripTrailingZeros() : r[c]);
                }
                Object[] acc = groups.get(key);
                if (acc == null) {
                    acc = new Object[ki.length + sums.size()];
                    for (int i = 0; i < ki.length; i++) {
                        acc[i] = r[ki[i]];
                    }
                    groups.put(key, acc);
                }
                Expr.Resolver res = res(r, null);
                for (int s = 0; s < sums.size(); s++) {
                    Object v = sums.get(s).eval(res);
                    Object a = acc[ki.length + s];
                    boolean ints = v instanceof Long || v instanceof Integer;
                    if (v == null) {
                        continue;
                    } else if (a == null) {
                        acc[ki.length + s] = ints ? (Object) ((Number) v).longValue() : Expr.num(v);
                    } else if (ints && a instanceof Long) {
                        acc[ki.length + s] = (Long) a + ((Number) v).longValue();
                    } else {
                        acc[ki.length + s] = Expr.num(a).add(Expr.num(v));
                    }
                }
            }
            List<String> n = new ArrayList<>(Arrays.asList(keys));
            n.addAll(sumNames);
            return new MemDataSet(n.toArray(new String[0]), null, new ArrayList<>(groups.values()));
        }
    }

    private final class Join implements JoinDataSet {
        private final MemDataSet right;
        private final boolean left;
        private final List<int[]> ons = new ArrayList<>();
        private final List<Expr.Item> items = new ArrayList<>();
        private final List<Integer> sides = new ArrayList<>(); // 0 left, 1 right, 2 left then right

        Join(MemDataSet right, boolean left) {
            this.right = right;
            this.left = left;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            ons.add(new int[] {need(leftField), right.need(rightField)});
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftItems, String[] rightItems) {
            add(leftItems, 0);
            return add(rightItems, 1);
        }

        @Override
        public JoinDataSet select(String[] both) {
            return add(both, 2);
        }

        private JoinDataSet add(String[] list, int side) {
            for (String s : list) {
                items.add(Expr.parseItem(s));
                sides.add(side);
            }
            return this;
        }

        @Override
        public DataSet finish() {
            if (items.isEmpty()) {
                select(names, right.names);
            }
            String[] n = new String[items.size()];
            for (int i = 0; i < n.length; i++) {
                n[i] = items.get(i).name;
            }
            List<Object[]> out = new ArrayList<>();
            for (Object[] l : rows) {
                boolean matched = false;
                for (Object[] r : right.rows) {
                    boolean ok = true;
                    for (int[] on : ons) {
                        ok &= l[on[0]] != null && Expr.valuesEqual(l[on[0]], r[on[1]]);
                    }
                    if (ok) {
                        matched = true;
                        out.add(row(n.length, l, r));
                    }
                }
                if (!matched && left) {
                    out.add(row(n.length, l, null));
                }
            }
            return new MemDataSet(n, null, out);
        }

        private Object[] row(int size, Object[] l, Object[] r) {
            Expr.Resolver lr = res(l, null);
            Expr.Resolver rr = r != null ? right.res(r, null) : name -> {
                right.need(name);
                return null;
            };
            Expr.Resolver both = name -> idx(name) >= 0 ? lr.get(name) : rr.get(name);
            Object[] o = new Object[size];
            for (int i = 0; i < size; i++) {
                int side = sides.get(i);
                o[i] = items.get(i).expr.eval(side == 0 ? lr : side == 1 ? rr : both);
            }
            return o;
        }
    }

    // a row with converting getters; null stays null
    private final class MemRow implements Row {
        private final Object[] v;

        MemRow(Object[] v) {
            this.v = v;
        }

        @Override
        public Object get(String field) {
            return v[need(field)];
        }

        @Override
        public Object get(int index) {
            return v[index];
        }

        @Override
        public String getString(String field) {
            return getString(need(field));
        }

        @Override
        public String getString(int index) {
            Object o = v[index];
            if (o instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd").format(o);
            }
            return o == null ? null : o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
        }

        @Override
        public Long getLong(String field) {
            return getLong(need(field));
        }

        @Override
        public Long getLong(int index) {
            BigDecimal b = getBigDecimal(index);
            return b == null ? null : b.longValue();
        }

        @Override
        public Integer getInteger(String field) {
            return getInteger(need(field));
        }

        @Override
        public Integer getInteger(int index) {
            BigDecimal b = getBigDecimal(index);
            return b == null ? null : b.intValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return getBigDecimal(need(field));
        }

        @Override
        public BigDecimal getBigDecimal(int index) {
            Object o = v[index];
            return o == null || o.toString().trim().isEmpty() ? null : Expr.num(o);
        }

        @Override
        public Boolean getBoolean(String field) {
            return getBoolean(need(field));
        }

        @Override
        public Boolean getBoolean(int index) {
            return v[index] == null ? null : Expr.truthy(v[index]);
        }

        @Override
        public Date getDate(String field) {
            return getDate(need(field));
        }

        @Override
        public Date getDate(int index) {
            Object o = v[index];
            if (o == null || o instanceof Date) {
                return (Date) o;
            }
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(o.toString());
            } catch (ParseException e) {
                throw new IllegalArgumentException("Not a date: " + o);
            }
        }
    }
}
