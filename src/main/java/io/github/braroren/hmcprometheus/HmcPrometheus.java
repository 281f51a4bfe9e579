package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.command.PrometheusCommand;
import io.github.braroren.hmcprometheus.logs.LokiPusher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.metrics.MetricsService;

/**
 * The HMC-Prometheus plugin, manages the exporter that serves the metrics.
 */
public final class HmcPrometheus {
    public static final String ID = "hmc_prometheus";
    public static final String NAME = "HMC-Prometheus";

    private static final Logger LOGGER = Logger.getLogger(HmcPrometheus.class.getName());
    private static final HmcPrometheus INSTANCE = new HmcPrometheus();

    private volatile String loader = "unknown";
    private volatile Minecraft mc;
    private volatile Exporter exporter;
    private volatile PrometheusConfig config;
    /**
     * Only read and written inside synchronized start, so it needs no volatile.
     */
    private boolean shutdownHookAdded;

    public static HmcPrometheus getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the mod loader and, if the Minecraft instance can be found already,
     * loads the metrics providers with it.
     */
    public static void onModConstructed(String loader) {
        INSTANCE.loader = loader;
        // Loads the providers early only when the instance is already reachable; otherwise init
        // runs later through the provider.
        if (INSTANCE.mc == null) {
            Minecraft mc = findMinecraft();
            if (mc != null) {
                MetricsService.getInstance().loadProviders(mc, HmcPrometheus.class.getClassLoader());
            }
        }
    }

    /**
     * Called from {@link HmcPrometheusProvider}. Loads the config and starts
     * serving when enabled, only the first call has an effect.
     */
    synchronized void init(Minecraft mc) {
        // mc is set before the config is loaded, so a failed config load also blocks further init
        // calls.
        if (this.mc != null) {
            return;
        }
        this.mc = mc;
        if (MinecraftContext.getInstance() != null) {
            MinecraftContext.getInstance().addCommand(PrometheusCommand.class);
        }
        try {
            this.config = PrometheusConfig.load();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Failed to load the " + NAME + " config", e);
            return;
        }
        if (this.config.getBoolean(PrometheusConfig.ENABLED)) {
            try {
                start();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to start " + NAME, e);
            }
        }
    }

    /**
     * Starts serving the metrics, calls {@link #stop()} first.
     *
     * @throws IllegalStateException if {@link #init(Minecraft)} has not been called yet.
     */
    public synchronized void start() throws Exception {
        if (mc == null) {
            throw new IllegalStateException("HMC-Specifics has not been initialized yet");
        }
        // Stopping first frees the port and the log capture before the new exporter claims them.
        stop();
        // Copied into a local, so the start thread uses this config even if reload replaces the
        // field.
        PrometheusConfig config = this.config;
        // The exporter is started on a separate daemon thread.
        this.exporter = runOnDaemonThread(() -> Exporter.start(config, mc, loader, getVersion()));
        // Added once per instance; the hook calls stop, which is a no-op when nothing runs.
        if (!shutdownHookAdded) {
            Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "hmc-prometheus-shutdown"));
            shutdownHookAdded = true;
        }
        LOGGER.info(NAME + " serving metrics of client '" + exporter.getClient() + "' on " + exporter.getUrl());
    }

    /**
     * Stops serving the metrics, deletes the Prometheus discovery file.
     */
    public synchronized void stop() {
        Exporter exporter = this.exporter;
        if (exporter != null) {
            // Cleared before stopping, so isRunning and the getters report not running while the
            // stop is in progress.
            this.exporter = null;
            exporter.stop();
        }
    }

    /**
     * Re-reads the config and starts serving, when enabled. Calls {@link #stop()} first.
     */
    public synchronized void reload() throws Exception {
        // The config is loaded before stopping, so a config that fails to load leaves the running
        // exporter untouched.
        this.config = PrometheusConfig.load();
        stop();
        if (this.config.getBoolean(PrometheusConfig.ENABLED)) {
            start();
        }
    }

    public PrometheusConfig getConfig() {
        return config;
    }

    public String getLoader() {
        return loader;
    }

    public boolean isRunning() {
        return exporter != null;
    }

    /**
     * @return The name of the client used in the {@code client} label, {@code null} when not running.
     */
    public String getClient() {
        Exporter exporter = this.exporter;
        return exporter == null ? null : exporter.getClient();
    }

    /**
     * @return The URL the metrics are served on, {@code null} when not running.
     */
    public String getUrl() {
        Exporter exporter = this.exporter;
        return exporter == null ? null : exporter.getUrl();
    }

    /**
     * @return The base URL of the HTTP server, {@code null} when not running.
     */
    public String getBaseUrl() {
        Exporter exporter = this.exporter;
        return exporter == null ? null : exporter.getBaseUrl();
    }

    /**
     * @return Whether the running exporter has screenshots enabled.
     */
    public boolean isScreenshots() {
        Exporter exporter = this.exporter;
        return exporter != null && exporter.isScreenshots();
    }

    /**
     * @return The Loki log pusher, {@code null} when Loki log pushing is not active.
     */
    public LokiPusher getLokiPusher() {
        Exporter exporter = this.exporter;
        return exporter == null ? null : exporter.getLokiPusher();
    }

    /**
     * @return The Prometheus discovery file, {@code null} when not running or no discovery directory is set.
     */
    public File getDiscoveryFile() {
        Exporter exporter = this.exporter;
        return exporter == null ? null : exporter.getDiscoveryFile();
    }

    /**
     * @return The version of HMC-Prometheus, from the version resource or the package's implementation version.
     */
    public static String getVersion() {
        // The first non-blank line of the resource wins; blank or missing falls back to the
        // package version, then to "unknown".
        try (InputStream is = HmcPrometheus.class.getResourceAsStream('/' + ID + ".version")) {
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String version = reader.readLine();
                if (version != null && !version.trim().isEmpty()) {
                    return version.trim();
                }
            }
        } catch (IOException ignored) {
            // falls back to the package version
        }
        String version = HmcPrometheus.class.getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    /**
     * Runs the callable on a new daemon thread and waits for its result,
     * rethrowing the exception it failed with.
     */
    private static <T> T runOnDaemonThread(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Thread thread = new Thread(task, "hmc-prometheus-start");
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Unwraps the cause so callers see the real exception; an Error cause stays wrapped in
            // the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * Finds the running Minecraft instance in a static field of type
     * {@code net.minecraft.client.Minecraft}, {@code null} if there is none.
     */
    private static Minecraft findMinecraft() {
        try {
            // Loaded without initializing the class, so the lookup triggers no static
            // initializers.
            Class<?> type = Class.forName("net.minecraft.client.Minecraft", false, HmcPrometheus.class.getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                // Only a static field of the class's own type is taken, and only if its value is a
                // Minecraft instance.
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    Object value = field.get(null);
                    if (value instanceof Minecraft) {
                        return (Minecraft) value;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            LOGGER.log(Level.FINE, "Failed to find the Minecraft instance", t);
            return null;
        }
    }
}
