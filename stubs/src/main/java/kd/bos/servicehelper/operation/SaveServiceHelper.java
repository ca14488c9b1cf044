/*
 * Stand-in for the host platform's save service: appends objects to their entity in the
 * in-memory store (DataStore), giving a new Long id (max id + 1) to those without one.
 */
package kd.bos.servicehelper.operation;

import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            List<Map<String, Object>> recs = DataStore.records(o.getDynamicObjectType().getName());
            if (o.getPkValue() == null || o.getLong("id") == 0L) {
                long max = 0;
                for (Map<String, Object> r : recs) {
                    Object id = r.get("id");
                    max = id instanceof Number ? Math.max(max, ((Number) id).longValue()) : max;
                }
                o.set("id", max + 1);
            }
            recs.add(o.toRecord());
        }
        return objs;
    }
}
