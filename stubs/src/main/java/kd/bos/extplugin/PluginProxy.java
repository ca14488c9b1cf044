/*
 * Stand-in for the host platform: calls the extensions registered for an extension interface.
 * Extensions are found with java.util.ServiceLoader (META-INF/services).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String name) {
        return new PluginProxy<>(type);
    }

    /** Applies fn to each registered extension and returns the results in order. */
    public <R> List<R> callReplace(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type, Thread.currentThread().getContextClassLoader())) {
            results.add(fn.apply(plugin));
        }
        return results;
    }
}
