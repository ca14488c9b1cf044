/*
 * Stand-in for the host platform's entity object: a map of field -> value with a type (entity
 * name). Nested maps are references and come back as DynamicObjects over the same map.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.servicehelper.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values;

    public DynamicObject(DynamicObjectType type) {
        this(type.getName(), new LinkedHashMap<>());
    }

    public DynamicObject(String entity, Map<String, Object> record) {
        this.type = new DynamicObjectType(entity);
        this.values = record;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @SuppressWarnings("unchecked")
    public Object get(String key) {
        Object v = values.get(key);
        return v instanceof Map ? new DynamicObject(key, (Map<String, Object>) v) : v;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    public long getLong(String key) {
        BigDecimal b = getBigDecimal(key);
        return b == null ? 0L : b.longValue();
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) get(key);
    }

    /**
     * Always reads the key "id", whatever the entity; the platform class reads the primary-key
     * property that its type declares.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    /** A plain deep copy of the fields (nested objects as maps), as the store keeps it. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> toRecord() {
        return (Map<String, Object>) DataStore.copy(values);
    }
}
