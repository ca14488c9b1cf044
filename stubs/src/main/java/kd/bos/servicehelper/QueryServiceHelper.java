/*
 * Stand-in for the host platform's query service: selects records of the in-memory store
 * (DataStore), evaluates the select items as expressions and returns a DataSet or objects.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectItems, QFilter[] filters,
                                       String orderBy) {
        List<Expr.Item> items = Expr.parseItems(selectItems);
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, Object> rec : DataStore.find(entity, filters)) {
            rows.add(eval(items, rec));
        }
        String[] names = new String[items.size()];
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
            types[i] = DataType.StringType;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    types[i] = typeOf(r[i]);
                    break;
                }
            }
        }
        DataSet ds = Algo.create(algoKey).createDataSet(rows, new RowMeta(names, types));
        return orderBy == null || orderBy.trim().isEmpty() ? ds : ds.orderBy(orderBy.trim().split("\\s*,\\s*"));
    }

    private static Object[] eval(List<Expr.Item> items, Map<String, Object> rec) {
        Object[] r = new Object[items.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = items.get(i).expr.eval(n -> DataStore.path(rec, n));
        }
        return r;
    }

    private static DataType typeOf(Object v) {
        return v instanceof Long ? DataType.LongType : v instanceof Integer ? DataType.IntegerType
                : v instanceof BigDecimal ? DataType.BigDecimalType : v instanceof Boolean ? DataType.BooleanType
                : v instanceof Date ? DataType.DateType : DataType.StringType;
    }

    public static DynamicObjectCollection query(String entity, String props, QFilter[] filters) {
        List<Expr.Item> items = Expr.parseItems(props);
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Map<String, Object> rec : DataStore.find(entity, filters)) {
            Object[] r = eval(items, rec);
            DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
            for (int i = 0; i < r.length; i++) {
                o.set(items.get(i).name, r[i]);
            }
            out.add(o);
        }
        return out;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }
}
