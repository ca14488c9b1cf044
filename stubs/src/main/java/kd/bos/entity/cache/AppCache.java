/*
 * Stand-in for the host platform: an in-memory cache shared by everything of one app.
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {

    private static final Map<String, AppCache> APPS = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static AppCache get(String app) {
        return APPS.computeIfAbsent(app, k -> new AppCache());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void remove(String key) {
        values.remove(key);
    }
}
