package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.GaugeSnapshot;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.InfoSnapshot;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.Labels;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.PrometheusNaming;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Translates the metric values of HMC-Specifics into Prometheus metrics.
 * <p>
 * Numbers and booleans become gauges, other values become info metrics.
 * Maps and lists are flattened into separate metrics or labels.
 */
final class MetricsConverter {

    private static final Logger LOGGER = Logger.getLogger(MetricsConverter.class.getName());

    private static final String PREFIX = "hmc_";

    /**
     * Builders are kept per metric name so that every data point for one name lands in a single
     * snapshot; the LinkedHashMap keeps output in first-seen order.
     */
    private final Map<String, GaugeSnapshot.Builder> gauges = new LinkedHashMap<>();
    private final Map<String, InfoSnapshot.Builder> infos = new LinkedHashMap<>();
    /**
     * Records the label sets already used under each name, whether gauge or info, so that a
     * repeated label set is dropped instead of producing a duplicate series.
     */
    private final Map<String, Set<Labels>> dataPoints = new LinkedHashMap<>();
    /**
     * Names that have already logged a failure, so a metric that fails on every scrape warns only
     * once.
     */
    private final Set<String> warned = new HashSet<>();
    private final Labels constLabels;

    MetricsConverter(Labels constLabels) {
        this.constLabels = constLabels;
    }

    /**
     * Exports a value under the sanitized name with the {@code hmc_} prefix.
     */
    void add(String name, String help, Object value) {
        try {
            add(PREFIX + sanitize(name), help, value, Labels.EMPTY);
        } catch (IllegalArgumentException e) {
            // An invalid label name, such as an empty key, skips the rest of this metric only.
            warn(PREFIX + sanitize(name), e);
        }
    }

    /**
     * Exports a single number under the given name.
     */
    void gauge(String name, String help, double value) {
        addGauge(name, help, value, Labels.EMPTY);
    }

    /**
     * Exports a static piece of information as an info metric with the given labels.
     */
    void info(String name, String help, Labels labels) {
        addInfo(name, help, labels);
    }

    /**
     * Gauges come first, then infos, each in insertion order. A name is only ever in one of the
     * two maps, so no name appears twice.
     */
    List<MetricSnapshot> build() {
        List<MetricSnapshot> result = new ArrayList<>();
        for (GaugeSnapshot.Builder builder : gauges.values()) {
            result.add(builder.build());
        }
        for (InfoSnapshot.Builder builder : infos.values()) {
            result.add(builder.build());
        }
        return result;
    }

    private void add(String name, String help, Object value, Labels labels) {
        if (value == null) {
            return;
        }
        if (value instanceof Number) {
            addGauge(name, help, ((Number) value).doubleValue(), labels);
        } else if (value instanceof Boolean) {
            addGauge(name, help, (Boolean) value ? 1 : 0, labels);
        } else if (value instanceof Map) {
            // every entry becomes a metric with the key appended to the name
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Nested maps give chained names, e.g. key "a.b" under hmc_x becomes hmc_x_a_b.
                // Two keys that sanitize the same way collide, and only the first one counts.
                add(name + "_" + sanitize(String.valueOf(entry.getKey())), help, entry.getValue(), labels);
            }
        } else if (value instanceof List) {
            // A list adds no name suffix, so its elements have to differ by labels, or every
            // element after the first is dropped.
            for (Object element : (List<?>) value) {
                addListElement(name, help, element, labels);
            }
        } else {
            // Any other type, strings included, becomes an info metric whose value is carried in
            // the "value" label.
            addInfo(name, help, labels.add("value", value.toString()));
        }
    }

    private void addListElement(String name, String help, Object element, Labels labels) {
        if (element instanceof Map) {
            // plain entries become labels, numeric and nested entries become metrics carrying these labels
            Map<?, ?> map = (Map<?, ?>) element;
            Labels elementLabels = labels;
            Map<String, Object> values = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = sanitizeLabel(String.valueOf(entry.getKey()));
                Object entryValue = entry.getValue();
                // Numbers, booleans and containers still need a metric of their own, and
                // everything else identifies the element as a label. Null becomes an empty label
                // value.
                if (entryValue instanceof Number || entryValue instanceof Boolean
                        || entryValue instanceof Map || entryValue instanceof List) {
                    values.put(key, entryValue);
                } else {
                    elementLabels = elementLabels.add(key, entryValue == null ? "" : entryValue.toString());
                }
            }
            // An element made only of plain entries, e.g. {name: "x"}, becomes one info data point
            // holding all of its labels.
            if (values.isEmpty()) {
                addInfo(name, help, elementLabels);
            } else {
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    // Each numeric entry carries the element's labels, so {name: "x", hp: 20}
                    // gives name_hp{name="x"} 20.
                    add(name + "_" + entry.getKey(), help, entry.getValue(), elementLabels);
                }
            }
        } else if (element != null && !(element instanceof Number) && !(element instanceof Boolean)) {
            // bare numbers and booleans in a list are skipped
            addInfo(name, help, labels.add("value", element.toString()));
        }
    }

    private void addGauge(String name, String help, double value, Labels labels) {
        // The first kind that claims a name wins; a later value of the other kind under the same
        // name is silently dropped. The data point check runs only after that, so a rejected gauge
        // does not reserve its labels.
        if (infos.containsKey(name) || !isNewDataPoint(name, labels)) {
            return;
        }
        try {
            GaugeSnapshot.Builder gauge = gauges.get(name);
            if (gauge == null) {
                gauge = GaugeSnapshot.builder().name(name).help(help);
                gauges.put(name, gauge);
            }
            gauge.dataPoint(GaugeSnapshot.GaugeDataPointSnapshot.builder()
                                        .value(value)
                                        .labels(constLabels.merge(labels))
                                        .build());
        } catch (IllegalArgumentException e) {
            // The client library rejects invalid names or labels with IllegalArgumentException;
            // one bad metric must not break the whole scrape.
            warn(name, e);
        }
    }

    private void addInfo(String name, String help, Labels labels) {
        if (gauges.containsKey(name) || !isNewDataPoint(name, labels)) {
            return;
        }
        try {
            InfoSnapshot.Builder info = infos.get(name);
            if (info == null) {
                info = InfoSnapshot.builder().name(name).help(help);
                infos.put(name, info);
            }
            info.dataPoint(InfoSnapshot.InfoDataPointSnapshot.builder()
                                   .labels(constLabels.merge(labels))
                                   .build());
        } catch (IllegalArgumentException e) {
            warn(name, e);
        }
    }

    private boolean isNewDataPoint(String name, Labels labels) {
        // Prometheus does not allow two data points with the same labels.
        Set<Labels> set = dataPoints.get(name);
        if (set == null) {
            set = new HashSet<>();
            dataPoints.put(name, set);
        }
        // Returns false when the label set was already recorded. The set is also filled when the
        // later builder call fails.
        return set.add(labels);
    }

    private void warn(String name, Exception e) {
        // Logs only the first failure per name.
        if (warned.add(name)) {
            LOGGER.log(Level.WARNING, "Failed to export metric " + name, e);
        }
    }

    /**
     * Replaces all characters that are not allowed in Prometheus metric and label names.
     */
    static String sanitize(String name) {
        StringBuilder result = new StringBuilder();
        for (char c : name.toCharArray()) {
            // Only ASCII letters, digits and underscore are kept. Every other char, including
            // non-ASCII ones, becomes one underscore, e.g. "server.tps" becomes "server_tps".
            result.append((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_'
                    ? c : '_');
        }
        return result.toString();
    }

    private String sanitizeLabel(String name) {
        String label = PrometheusNaming.sanitizeLabelName(sanitize(name));
        // Labels clashing with the const labels get the exported_ prefix.
        return constLabels.contains(label) ? "exported_" + label : label;
    }

}
