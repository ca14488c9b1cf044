/*
 * Stand-in for the host platform's business data service: loads copies of store records
 * (DataStore) as DynamicObjects and makes new empty ones.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** Whole records keyed by id; props is not needed by the in-memory store. */
    @SuppressWarnings("unchecked")
    public static Map<Object, DynamicObject> loadFromCache(String entity, String props, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Map<String, Object> rec : DataStore.find(entity, filters)) {
            out.put(rec.get("id"), new DynamicObject(entity, (Map<String, Object>) DataStore.copy(rec)));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        List<Map<String, Object>> recs = DataStore.find(entity, filters);
        return recs.isEmpty() ? null : new DynamicObject(entity, (Map<String, Object>) DataStore.copy(recs.get(0)));
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }
}
