// Stand-in for HMC-Specifics' metrics module: holds the game's metrics and loads the providers.
package me.earth.headlessmc.mc.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;

import me.earth.headlessmc.mc.Minecraft;

/**
 * The metrics that the game registered, selected by name, group or last part.
 */
public final class MetricsService {
    private static final MetricsService INSTANCE = new MetricsService();

    private final List<Metric<?>> metrics = new CopyOnWriteArrayList<>();

    public static MetricsService getInstance() {
        return INSTANCE;
    }

    public void register(Metric<?> metric) {
        metrics.add(metric);
    }

    public List<Metric<?>> getMetrics() {
        return new ArrayList<>(metrics);
    }

    /**
     * @return The metrics whose full name, group (before the first dot) or last part (after the
     * last dot) equals the query.
     * @throws IllegalArgumentException if no metric matches.
     */
    public List<Metric<?>> select(String query) {
        List<Metric<?>> result = new ArrayList<>();
        for (Metric<?> metric : metrics) {
            String name = metric.getName();
            int dot = name.indexOf('.');
            if (name.equals(query) || name.substring(0, dot < 0 ? name.length() : dot).equals(query)
                    || name.substring(name.lastIndexOf('.') + 1).equals(query)) {
                result.add(metric);
            }
        }
        if (result.isEmpty()) {
            throw new IllegalArgumentException("No metric matches '" + query + "'");
        }
        return result;
    }

    /**
     * Reads each value now, call it on the main thread.
     */
    public Map<String, Object> collect(Collection<Metric<?>> metrics) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Metric<?> metric : metrics) {
            values.put(metric.getName(), metric.read());
        }
        return values;
    }

    /**
     * Calls every {@link MetricsProvider} that the class loader's services name.
     */
    public void loadProviders(Minecraft mc, ClassLoader classLoader) {
        for (MetricsProvider provider : ServiceLoader.load(MetricsProvider.class, classLoader)) {
            provider.register(this, mc);
        }
    }
}
