/*
 * Stand-in for the host platform's query filter: prop cp value conditions joined with and/or,
 * evaluated left to right on the records of the in-memory store (DataStore).
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import kd.bos.algo.impl.Expr;
import kd.bos.servicehelper.DataStore;

public class QFilter {

    private final String prop;
    private final String cp;
    private final Object value;
    private final List<QFilter> nexts = new ArrayList<>();
    private final List<Boolean> ands = new ArrayList<>();

    public QFilter(String prop, String cp, Object value) {
        this.prop = prop;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter and(String prop, String cp, Object value) {
        return and(new QFilter(prop, cp, value));
    }

    public QFilter and(QFilter f) {
        nexts.add(f);
        ands.add(true);
        return this;
    }

    public QFilter or(String prop, String cp, Object value) {
        return or(new QFilter(prop, cp, value));
    }

    public QFilter or(QFilter f) {
        nexts.add(f);
        ands.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean test(Map<String, Object> record) {
        boolean r = testOne(record);
        for (int i = 0; i < nexts.size(); i++) {
            r = ands.get(i) ? r && nexts.get(i).test(record) : r || nexts.get(i).test(record);
        }
        return r;
    }

    private boolean testOne(Map<String, Object> record) {
        Object v = DataStore.path(record, prop);
        Integer c;
        switch (cp) {
            case "=":
                return Expr.valuesEqual(v, value);
            case "!=":
            case "<>":
                return !Expr.valuesEqual(v, value);
            case "is null":
                return v == null;
            case "is not null":
                return v != null;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            default:
                c = Expr.compareValues(v, value);
        }
        if (c == null) {
            return false;
        }
        switch (cp) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private boolean in(Object v) {
        Collection<?> vals = value instanceof Collection ? (Collection<?>) value : null;
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
            vals = l;
        }
        for (Object o : vals == null ? Collections.singleton(value) : vals) {
            if (Expr.valuesEqual(v, o)) {
                return true;
            }
        }
        return false;
    }
}
