/*
 * Builds one Prometheus registry per start and serves it over HTTP. The registry holds the HMC
 * metrics collector, optional JVM metrics, an info metric, and callback metrics that read the
 * screenshot cache, the screenshot handler and the Loki pusher on each scrape. start wires these
 * in order: registry, Loki pusher, thread pool, handlers, port binding, then discovery file. A
 * finished Exporter owns the server, executor, pusher and discovery file, and stop releases all
 * four; after a failed bind, start releases the pusher and executor itself.
 */
package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.console.ConsoleHandler;
import io.github.braroren.hmcprometheus.logs.LatestLog;
import io.github.braroren.hmcprometheus.logs.LogCapture;
import io.github.braroren.hmcprometheus.logs.LokiPusher;
import io.github.braroren.hmcprometheus.screenshot.ScreenshotCache;
import io.github.braroren.hmcprometheus.screenshot.ScreenshotHandler;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.core.metrics.Info;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.exporter.httpserver.HTTPServer;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.instrumentation.jvm.JvmMetrics;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.registry.PrometheusRegistry;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.Labels;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.metrics.MetricsService;

/**
 * The HTTP exporter: binds a /metrics server for a Minecraft client, exposes
 * the log push state and the screenshot stream and writes the Prometheus
 * discovery file.
 */
final class Exporter {
    private static final Logger LOGGER = Logger.getLogger(Exporter.class.getName());
    /**
     * Core and maximum pool size are equal and the queue is unbounded, so requests beyond 16
     * concurrent ones wait in the queue instead of creating more threads.
     */
    private static final int HTTP_THREADS = 16;
    /** The backfill should only run once per JVM, restarts must not re-push it. */
    private static final AtomicBoolean BACKFILLED = new AtomicBoolean();

    private final HTTPServer server;
    private final ExecutorService executor;
    private final String client;
    private final String address;
    /**
     * Null when no discovery directory is configured or writing the file failed; stop then skips
     * the deletion.
     */
    private final File discoveryFile;
    /**
     * Null when no Loki URL is set, the URL is rejected, or LogCapture refuses the pusher.
     */
    private final LokiPusher lokiPusher;
    private final boolean screenshots;

    private Exporter(HTTPServer server, ExecutorService executor, String client, String address, File discoveryFile, LokiPusher lokiPusher, boolean screenshots) {
        this.server = server;
        this.executor = executor;
        this.client = client;
        this.address = address;
        this.discoveryFile = discoveryFile;
        this.lokiPusher = lokiPusher;
        this.screenshots = screenshots;
    }

    /**
     * Each metric registered here carries the client label, and every callback metric reads its
     * source lazily at scrape time rather than copying values now.
     */
    static Exporter start(PrometheusConfig config, Minecraft mc, String loader, String version) throws IOException {
        String client = getClientName(config, mc);
        Labels constLabels = Labels.of("client", client);

        PrometheusRegistry registry = new PrometheusRegistry();
        registry.register(new HmcMetricsCollector(MetricsService.getInstance(), mc, constLabels,
                config.getList(PrometheusConfig.INCLUDE),
                config.getList(PrometheusConfig.EXCLUDE),
                config.getInt(PrometheusConfig.COLLECT_TIMEOUT)));
        if (config.getBoolean(PrometheusConfig.JVM_METRICS)) {
            JvmMetrics.builder().constLabels(constLabels).register(registry);
        }

        Info info = Info.builder()
                .name("hmc_prometheus")
                .help("Information about " + HmcPrometheus.NAME + ".")
                .labelNames("loader", "version")
                .constLabels(constLabels)
                .register(registry);
        info.setLabelValues(loader, version);

        boolean screenshots = config.getBoolean(PrometheusConfig.SCREENSHOTS);
        // With screenshots disabled the cache is null, so the gauge below reports 0 and
        // ScreenshotHandler receives null.
        ScreenshotCache screenshotCache = screenshots
                ? new ScreenshotCache(mc, config.getInt(PrometheusConfig.SCREENSHOT_INTERVAL))
                : null;
        GaugeWithCallback.builder()
                .name("hmc_screenshots_available")
                .help("Whether /screenshot.png and /live serve screenshots, the game has to render and screenshots have to be enabled.")
                .constLabels(constLabels)
                .callback(callback -> callback.call(screenshotCache != null && screenshotCache.isAvailable() ? 1 : 0))
                .register(registry);

        // Started before the server exists; the console handler receives a supplier of it, so it
        // gets the pusher as created here, null included.
        LokiPusher lokiPusher = startLoki(config, client, registry, constLabels);

        // Threads are daemons so they never keep the JVM alive, and allowCoreThreadTimeOut lets
        // even core threads exit after 60 idle seconds, so an idle exporter holds no HTTP threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(HTTP_THREADS, HTTP_THREADS, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "hmc-prometheus-http");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.allowCoreThreadTimeOut(true);

        String host = config.get(PrometheusConfig.HOST);
        // The host list holds the bind host and the configured discovery address, which may be
        // empty.
        ConsoleHandler consoleHandler = new ConsoleHandler(config.getBoolean(PrometheusConfig.CONSOLE), client,
                Arrays.asList(host, config.get(PrometheusConfig.DISCOVERY_ADDRESS)), () -> lokiPusher);
        ScreenshotHandler screenshotHandler = new ScreenshotHandler(screenshotCache, client, consoleHandler);
        CounterWithCallback.builder()
                .name("hmc_screenshot_requests")
                .help("Requests of /screenshot.png and /live.")
                .labelNames("endpoint")
                .constLabels(constLabels)
                .callback(c -> {
                    c.call(screenshotHandler.getScreenshotRequests(), "screenshot.png");
                    c.call(screenshotHandler.getLiveRequests(), "live");
                })
                .register(registry);
        GaugeWithCallback.builder()
                .name("hmc_screenshot_live_streams")
                .help("Open /live streams.")
                .constLabels(constLabels)
                .callback(c -> c.call(screenshotHandler.getLiveStreams()))
                .register(registry);

        HTTPServer server;
        try {
            server = bind(registry, executor, screenshotHandler, host, config.getInt(PrometheusConfig.PORT), config.getInt(PrometheusConfig.PORT_RANGE));
        } catch (IOException e) {
            // No Exporter will own the pusher and pool if binding fails, so they are released here
            // before rethrowing, leaving nothing running.
            stopLoki(lokiPusher);
            executor.shutdownNow();
            throw e;
        }

        String address = config.get(PrometheusConfig.DISCOVERY_ADDRESS);
        if (address.isEmpty()) {
            // Wildcard bind addresses are not reachable themselves, fall back to loopback.
            address = "0.0.0.0".equals(host) || "::".equals(host) ? "127.0.0.1" : host;
        }
        File discoveryFile = null;
        String discoveryDir = config.get(PrometheusConfig.DISCOVERY_DIR);
        if (!discoveryDir.isEmpty()) {
            try {
                // Written with server.getPort(), the port actually bound, which may differ from
                // the configured one after range probing; a write failure is only logged and the
                // server keeps serving.
                discoveryFile = new TargetDiscovery(new File(discoveryDir))
                        .write(address, server.getPort(), client);
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to write Prometheus discovery file to " + discoveryDir, e);
            }
        }
        return new Exporter(server, executor, client, address, discoveryFile, lokiPusher, screenshots);
    }

    /**
     * Returns null in three cases: an empty URL, a rejected URL, or LogCapture refusing the
     * pusher. The Loki metrics are registered only when a pusher is returned.
     */
    private static LokiPusher startLoki(PrometheusConfig config, String client, PrometheusRegistry registry, Labels constLabels) {
        String url = config.get(PrometheusConfig.LOKI_URL);
        if (url.isEmpty()) {
            return null;
        }
        // A relative path, so it resolves against the process's working directory.
        File latestLog = new File("logs", "latest.log");
        // Measured before the pusher changes anything, so nothing is lost
        // between the backfill and the handler installation.
        long size = LatestLog.size(latestLog);
        LokiPusher pusher;
        try {
            pusher = new LokiPusher(url, client);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Invalid Loki URL " + url, e);
            return null;
        }
        // When LogCapture does not accept the pusher, it is closed right away, so it is never left
        // half installed.
        if (!LogCapture.setPusher(pusher)) {
            pusher.close();
            return null;
        }
        // getAndSet sets the flag on the first attempt even if the read later fails, so the
        // backfill is tried at most once per JVM. It runs on its own daemon thread, so reading the
        // log never delays start.
        if (config.getBoolean(PrometheusConfig.LOKI_BACKFILL) && !BACKFILLED.getAndSet(true)) {
            Thread thread = new Thread(() -> {
                try {
                    LatestLog.push(latestLog, size, pusher);
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Failed to read " + latestLog, e);
                }
            }, "hmc-prometheus-backfill");
            thread.setDaemon(true);
            thread.start();
        }

        CounterWithCallback.builder()
                .name("hmc_loki_sent_lines")
                .help("Log lines pushed to Loki.")
                .constLabels(constLabels)
                .callback(c -> c.call(pusher.getSent()))
                .register(registry);
        CounterWithCallback.builder()
                .name("hmc_loki_dropped_lines")
                .help("Log lines dropped, because Loki was not reachable or rejected them.")
                .constLabels(constLabels)
                .callback(c -> c.call(pusher.getDropped()))
                .register(registry);
        CounterWithCallback.builder()
                .name("hmc_loki_failed_pushes")
                .help("Failed attempts to push to Loki.")
                .constLabels(constLabels)
                .callback(c -> c.call(pusher.getFailedPushes()))
                .register(registry);
        GaugeWithCallback.builder()
                .name("hmc_loki_queued_lines")
                .help("Log lines waiting to be pushed to Loki.")
                .constLabels(constLabels)
                .callback(c -> c.call(pusher.getQueued()))
                .register(registry);
        return pusher;
    }

    /**
     * Detaches the pusher from LogCapture before closing it; null is accepted so both the bind
     * failure path and stop can call it unconditionally.
     */
    private static void stopLoki(LokiPusher pusher) {
        if (pusher != null) {
            LogCapture.setPusher(null);
            pusher.close();
        }
    }

    /**
     * The discovery file is deleted first, before the server closes. The executor is shut down
     * only after the server is closed, and the pusher is stopped last.
     */
    void stop() {
        if (discoveryFile != null) {
            try {
                Files.deleteIfExists(discoveryFile.toPath());
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Failed to delete " + discoveryFile, e);
            }
        }
        server.close();
        executor.shutdownNow();
        stopLoki(lokiPusher);
    }

    LokiPusher getLokiPusher() {
        return lokiPusher;
    }

    /**
     * Uses the discovery address, not the bind host, so a wildcard bind still yields a reachable
     * URL.
     */
    String getBaseUrl() {
        return "http://" + address + ":" + server.getPort();
    }

    boolean isScreenshots() {
        return screenshots;
    }

    String getClient() {
        return client;
    }

    int getPort() {
        return server.getPort();
    }

    String getUrl() {
        return "http://" + address + ":" + server.getPort() + "/metrics";
    }

    File getDiscoveryFile() {
        return discoveryFile;
    }

    /**
     * Tries ports port through port + range inclusive and returns the first that starts; a
     * negative range is treated as 0. For example, port 9400 with range 2 tries 9400, 9401 and
     * 9402. Only the last bind failure is kept as the cause.
     */
    private static HTTPServer bind(PrometheusRegistry registry, ExecutorService executor, ScreenshotHandler screenshotHandler,
                                   String host, int port, int range) throws IOException {
        IOException exception = null;
        for (int i = 0; i <= Math.max(0, range); i++) {
            try {
                return HTTPServer.builder()
                        .registry(registry)
                        .executorService(executor)
                        .defaultHandler(screenshotHandler)
                        .hostname(host)
                        .port(port + i)
                        .buildAndStart();
            } catch (IOException e) {
                exception = e;
            }
        }
        throw new IOException("Failed to bind to any port from " + port + " to " + (port + range) + " on " + host, exception);
    }

    /**
     * Order of choice: the configured client, then the account name, then "minecraft". Any
     * Throwable from the account lookup is logged and ignored, so a failing account never stops
     * startup. An empty account name also ends as "minecraft".
     */
    private static String getClientName(PrometheusConfig config, Minecraft mc) {
        String client = config.get(PrometheusConfig.CLIENT);
        if (client.isEmpty()) {
            try {
                if (mc.getMcAccount() != null && mc.getMcAccount().getName() != null) {
                    client = mc.getMcAccount().getName();
                }
            } catch (Throwable t) {
                LOGGER.log(Level.WARNING, "Failed to get the account name", t);
            }
        }
        return client.isEmpty() ? "minecraft" : client;
    }

}
