/*
 * Stand-in for the host platform: the filter panel values of a report query, by key.
 */
package kd.bos.entity.report;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final Map<String, Object> items = new HashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) items.get(key);
    }

    public Date getDate(String key) {
        return (Date) items.get(key);
    }

    public String getString(String key) {
        Object v = items.get(key);
        return v == null ? null : v.toString();
    }
}
