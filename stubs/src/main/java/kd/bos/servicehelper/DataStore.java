/*
 * Stand-in for the host platform's database: an in-memory store of entity name -> records, loaded
 * from a JSON file. A record is a map of field -> value; a reference is a nested record.
 */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Map<String, List<Map<String, Object>>> DATA = new HashMap<>();

    private DataStore() {
    }

    @SuppressWarnings("unchecked")
    public static void load(String jsonFilePath) {
        String text;
        try {
            text = new String(Files.readAllBytes(Paths.get(jsonFilePath)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + jsonFilePath, e);
        }
        Map<String, Object> root = JSON.parseObject(text, Feature.UseBigDecimal, Feature.OrderedField);
        DATA.clear();
        for (Map.Entry<String, Object> e : root.entrySet()) {
            List<Map<String, Object>> list = records(e.getKey());
            for (Object rec : (List<Object>) e.getValue()) {
                list.add((Map<String, Object>) convert(rec));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                m.put(e.getKey(), convert(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                l.add(convert(o));
            }
            return l;
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
            } catch (ParseException e) {
                return v;
            }
        }
        return v;
    }

    /** Deep copy of maps and lists; nested DynamicObjects become plain maps. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).toRecord();
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                m.put(e.getKey(), copy(e.getValue()));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object o : (List<Object>) v) {
                l.add(copy(o));
            }
            return l;
        }
        return v;
    }

    public static List<Map<String, Object>> records(String entity) {
        return DATA.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static List<Map<String, Object>> find(String entity, QFilter[] filters) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> rec : records(entity)) {
            boolean ok = true;
            for (int i = 0; ok && filters != null && i < filters.length; i++) {
                ok = filters[i] == null || filters[i].test(rec);
            }
            if (ok) {
                out.add(rec);
            }
        }
        return out;
    }

    /** Follows references (field names case-insensitive); a reference used whole gives its id. */
    @SuppressWarnings("unchecked")
    public static Object path(Map<String, Object> record, String dottedName) {
        Object v = record;
        for (String p : dottedName.trim().split("\\.")) {
            if (!(v instanceof Map)) {
                // a reference stored as a bare id still answers ".id"
                return "id".equalsIgnoreCase(p) ? v : null;
            }
            Map<String, Object> m = (Map<String, Object>) v;
            v = m.get(p);
            if (v == null) {
                for (Map.Entry<String, Object> e : m.entrySet()) {
                    if (e.getKey().equalsIgnoreCase(p)) {
                        v = e.getValue();
                    }
                }
            }
        }
        return v instanceof Map ? ((Map<String, Object>) v).get("id") : v;
    }

    public static void clear() {
        DATA.clear();
    }
}
