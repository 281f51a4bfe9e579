package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.registry.MultiCollector;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.Labels;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.MetricSnapshots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.metrics.Metric;
import me.earth.headlessmc.mc.metrics.MetricsService;

/**
 * A {@link MultiCollector} that bridges HMC's metrics module into Prometheus.
 *
 * <p>The metrics are collected on Minecraft's main thread through {@link Minecraft#schedule},
 * while {@link #collect()} runs on the HTTP server's threads. At most one collection is pending
 * at a time and a scrape waits for it only {@code collect_timeout} long. If the collection takes
 * longer, the values of the last finished collection are served instead (reflected in
 * {@code hmc_data_age_seconds}) and a later scrape picks up the fresh values.
 */
final class HmcMetricsCollector implements MultiCollector {
    private static final Logger LOGGER = Logger.getLogger(HmcMetricsCollector.class.getName());

    private final MetricsService service;
    private final Minecraft mc;
    private final Labels constLabels;
    private final List<String> include;
    private final List<String> exclude;
    private final long timeoutMs;

    /**
     * Written by the collection on the main thread and read by scrapes, hence volatile.
     */
    private volatile Map<String, Object> lastValues = Collections.emptyMap();
    /**
     * -1 marks that no collection has finished yet; the timing gauges are left out until then.
     */
    private volatile long lastCollected = -1;
    private volatile double lastLatency;
    private volatile double lastDuration;
    /**
     * Guarded by the lock of collectOnMainThread, only touched there.
     */
    private Future<Map<String, Object>> pending;

    HmcMetricsCollector(MetricsService service, Minecraft mc, Labels constLabels,
                        List<String> include, List<String> exclude, long timeoutMs) {
        this.service = service;
        this.mc = mc;
        this.constLabels = constLabels;
        this.include = include;
        this.exclude = exclude;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public MetricSnapshots collect() {
        // The selection is recomputed on every scrape, so metrics registered later are picked up.
        List<Metric<?>> metrics = select();

        boolean success = collectOnMainThread(metrics);
        // Read before the values, which the collection stores first, so the age is never too low.
        long collected = lastCollected;

        // Read once, so all metrics of one scrape come from the same collection even if another
        // collection replaces lastValues meanwhile.
        Map<String, Object> values = lastValues;
        MetricsConverter converter = new MetricsConverter(constLabels);
        for (Metric<?> metric : metrics) {
            // A metric missing from the collected values is passed on as null.
            converter.add(metric.getName(), metric.getDescription(), values.get(metric.getName()));
        }

        converter.gauge("hmc_collect_success",
                "Whether the last scrape could collect the metrics on Minecraft's main thread in time.",
                success ? 1 : 0);

        if (collected != -1) {
            converter.gauge("hmc_main_thread_latency_seconds",
                    "Time until Minecraft's main thread started collecting the metrics.",
                    lastLatency);
            converter.gauge("hmc_collect_duration_seconds",
                    "Time it took to collect the metrics on Minecraft's main thread.",
                    lastDuration);
            converter.gauge("hmc_data_age_seconds",
                    "Age of the served metrics, greater than 0 if the main thread did not collect them in time.",
                    (System.nanoTime() - collected) / 1_000_000_000d);
        }

        return MetricSnapshots.of(converter.build().toArray(new MetricSnapshot[0]));
    }

    /**
     * Makes sure at most one collection is running at a time and waits at most
     * {@link #timeoutMs} for it, never forever. Synchronized, so that concurrent
     * scrapes never schedule two collections at once.
     *
     * @return Whether the collection was done within {@link #timeoutMs}.
     */
    private synchronized boolean collectOnMainThread(List<Metric<?>> metrics) {
        // A pending collection that has not finished is reused instead of scheduling another, so a
        // slow main thread never piles up tasks.
        if (pending == null || pending.isDone()) {
            long scheduled = System.nanoTime();
            pending = mc.schedule(() -> {
                long start = System.nanoTime();
                Map<String, Object> values = service.collect(metrics);
                // Timings are measured on the main thread.
                lastDuration = (System.nanoTime() - start) / 1_000_000_000d;
                // Latency is how long the task waited in the main thread's queue before it
                // started.
                lastLatency = (start - scheduled) / 1_000_000_000d;
                // Stored here, so values that finish after the scrape timed out are served too.
                // A null result is stored as an empty map, so later lookups never hit null.
                lastValues = values == null ? Collections.emptyMap() : values;
                lastCollected = System.nanoTime();
                return values;
            });
        }
        try {
            pending.get(timeoutMs, TimeUnit.MILLISECONDS);
            return true;
        } catch (TimeoutException e) {
            // Never block a scrape on the main thread, HTTPServer's executor is limited and the
            // main thread is very busy. The values from the last collection keep getting served,
            // a later scrape gets the fresh values once pending finishes.
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which executor shutdown relies on to end the thread.
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException e) {
            LOGGER.log(Level.WARNING, "Failed to collect metrics", e);
            return false;
        }
    }

    private List<Metric<?>> select() {
        // Keyed by name, so a metric matched by several queries is kept once, in first-match
        // order.
        Map<String, Metric<?>> result = new LinkedHashMap<>();
        // An empty include list selects all metrics; exclude is applied afterwards in either case.
        if (include.isEmpty()) {
            for (Metric<?> metric : service.getMetrics()) {
                result.put(metric.getName(), metric);
            }
        } else {
            for (String query : include) {
                for (Metric<?> metric : select(query)) {
                    result.put(metric.getName(), metric);
                }
            }
        }
        for (String query : exclude) {
            for (Metric<?> metric : select(query)) {
                result.remove(metric.getName());
            }
        }
        return new ArrayList<>(result.values());
    }

    private List<Metric<?>> select(String query) {
        try {
            return service.select(query);
        } catch (IllegalArgumentException e) {
            // A query the service rejects selects nothing.
            return Collections.emptyList();
        }
    }

}
