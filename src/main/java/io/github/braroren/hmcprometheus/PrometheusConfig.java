/*
 * Holds the exporter's options as strings layered over built-in defaults. Each Option constant
 * registers itself in an ordered static map as the class initializes. load() seeds every default,
 * overlays the recognised keys from the properties file, and writes the file only if it is absent.
 * Reads through get() look for a system property with the hmc.prometheus. prefix first, then the
 * in-memory value, and expand ${name} placeholders at read time. set() changes only memory, and
 * save() rewrites the whole file with descriptions.
 */
package io.github.braroren.hmcprometheus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Configuration of HMC-Prometheus.
 * <p>
 * Every option is a property in {@code config/hmc-prometheus.properties}, or in the file given by the
 * {@code hmc.prometheus.config} system property.
 * System properties prefixed with {@code hmc.prometheus.} take priority over the values of the file.
 * {@code ${...}} within values is expanded using the system properties,
 * so that e.g. {@code ${user.home}/.hmc-prometheus/targets} works in every folder.
 */
public final class PrometheusConfig {

    public static final String FILE_PROPERTY = "hmc.prometheus.config";
    public static final String SYSTEM_PROPERTY_PREFIX = "hmc.prometheus.";

    /**
     * Static fields initialize in textual order, so this map must be declared above the Option
     * constants, or option() would hit a null map. Its insertion order decides the order in the
     * saved file and in getOptions().
     */
    private static final Map<String, Option> OPTIONS = new LinkedHashMap<>();

    public static final Option ENABLED = option("enabled", "true",
            "Whether the exporter is started with the game. Use the 'prometheus start' command to start it later.");
    public static final Option CLIENT = option("client", "",
            "The value of the 'client' label on every metric, identifies this client in Grafana. "
                    + "Defaults to the name of the account.");
    public static final Option HOST = option("host", "127.0.0.1",
            "The address the HTTP server binds to. Use 0.0.0.0 if Prometheus runs on another machine "
                    + "or in a Docker bridge network.");
    public static final Option PORT = option("port", "9400",
            "The first port to try for the HTTP server.");
    public static final Option PORT_RANGE = option("portRange", "100",
            "How many ports after 'port' to try, so that multiple clients can run on the same machine.");
    public static final Option INCLUDE = option("include", "",
            "Comma separated HMC-Specifics metrics to export, by name (server.tps), group (server) "
                    + "or last part (tps). Empty for all.");
    public static final Option EXCLUDE = option("exclude", "jvm",
            "Comma separated HMC-Specifics metrics not to export. The jvm group is covered by the JVM metrics "
                    + "of Prometheus.");
    public static final Option JVM_METRICS = option("jvmMetrics", "true",
            "Whether to export the JVM metrics (memory, GC, threads, CPU) of the Prometheus Java client.");
    public static final Option COLLECT_TIMEOUT = option("collectTimeoutMs", "2000",
            "How long a scrape waits for Minecraft's main thread, after that the previously "
                    + "collected values are served.");
    public static final Option DISCOVERY_DIR = option("discoveryDir", "${user.home}/.hmc-prometheus/targets",
            "Directory for Prometheus file based service discovery (file_sd_configs). Empty to disable.");
    public static final Option DISCOVERY_ADDRESS = option("discoveryAddress", "",
            "The address Prometheus should scrape, written to the discovery file. "
                    + "Defaults to 'host', or 127.0.0.1 if host is 0.0.0.0.");
    public static final Option GRAFANA_URL = option("grafanaUrl", "http://localhost:3000",
            "Base URL of Grafana, used by the 'prometheus' command to print a link to the dashboard "
                    + "of this client. Empty to disable.");
    public static final Option LOKI_URL = option("lokiUrl", "",
            "Base URL of Loki to push the game log to, e.g. http://127.0.0.1:3100. Empty to disable.");
    public static final Option LOKI_BACKFILL = option("lokiBackfill", "true",
            "Whether to also push the lines of logs/latest.log that were logged before HMC-Prometheus started.");
    public static final Option SCREENSHOTS = option("screenshots", "true",
            "Whether to serve screenshots on /screenshot.png and /live. "
                    + "Only works if the game renders, not in HeadlessMc's headless mode.");
    public static final Option CONSOLE = option("console", "false",
            "Whether commands of HMC-Specifics can be executed from the web console on /console, "
                    + "e.g. in Grafana. Anyone who can reach the client can then control the game.");
    public static final Option SCREENSHOT_INTERVAL = option("screenshotIntervalMs", "1000",
            "Minimum time between two screenshots, all viewers share the same screenshot.");

    private final Map<String, String> values;
    private final File file;

    private PrometheusConfig(File file, Map<String, String> values) {
        this.file = file;
        this.values = values;
    }

    /**
     * Loads the config file.
     * Creates the file with all default values if it does not exist yet.
     */
    public static PrometheusConfig load() throws IOException {
        // The default path is relative, so it resolves against the process working directory.
        File file = new File(System.getProperty(FILE_PROPERTY, "config" + File.separator + "hmc-prometheus.properties"));

        Map<String, String> values = new LinkedHashMap<>();
        // Defaults go in first so that every registered key has a value even when the file omits
        // it.
        for (Option option : OPTIONS.values()) {
            values.put(option.key, option.defaultValue);
        }
        if (file.exists()) {
            Properties properties = new Properties();
            try (InputStream is = Files.newInputStream(file.toPath())) {
                properties.load(is);
            }
            for (String key : properties.stringPropertyNames()) {
                // Unknown keys in the file are dropped, so a misspelled option is silently ignored
                // rather than kept.
                if (OPTIONS.containsKey(key)) {
                    values.put(key, properties.getProperty(key).trim());
                }
            }
        }

        PrometheusConfig config = new PrometheusConfig(file, values);
        // An existing file is only read, never rewritten on load; only a missing file is created
        // with all defaults.
        if (!file.exists()) {
            config.save();
        }
        return config;
    }

    /**
     * Writes all options with their description to the config file.
     */
    public void save() throws IOException {
        // A bare relative name like "x.properties" has no parent, but its absolute form does (the
        // working directory), so the directory can still be created.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (OutputStream os = Files.newOutputStream(file.toPath());
             Writer writer = new OutputStreamWriter(os, StandardCharsets.ISO_8859_1)) {
            writer.write("# HMC-Prometheus, a Prometheus exporter for the Minecraft client.\n");
            writer.write("# Every option can be overridden with a system property, e.g. -D" + SYSTEM_PROPERTY_PREFIX + PORT.key + "=9401\n");
            writer.write("# Use the 'prometheus set <option> <value>' command to change options while the game is running.\n");
            for (Option option : OPTIONS.values()) {
                writer.write("\n# " + option.description + "\n");
                writer.write("# Default: " + option.defaultValue + "\n");
                // The stored raw values are written, so placeholders like ${user.home} stay
                // unexpanded and system property overrides are not persisted.
                writer.write(escape(option.key) + "=" + escape(values.get(option.key)) + "\n");
            }
        }
    }

    /**
     * Overrides an option in memory. System properties still have priority.
     */
    public void set(String key, String value) {
        // getOption throws IllegalArgumentException for an unknown key and matches
        // case-insensitively, so the value is stored under the canonical key. The value itself is
        // not validated here; getInt falls back to the default when it cannot be parsed.
        Option option = getOption(key);
        values.put(option.key, value.trim());
    }

    public String get(Option option) {
        // Each read rechecks the system property, so an override set at runtime takes effect
        // immediately and always beats set().
        String value = System.getProperty(SYSTEM_PROPERTY_PREFIX + option.key);
        if (value == null) {
            value = values.get(option.key);
        }
        // Expansion happens on every read, so placeholders resolve against the system properties
        // current at that moment.
        return expand(value == null ? option.defaultValue : value);
    }

    public boolean getBoolean(Option option) {
        // Any text other than a case-insensitive "true" yields false.
        return Boolean.parseBoolean(get(option));
    }

    public int getInt(Option option) {
        try {
            // An unparseable value such as port "abc" falls back to the parsed default, 9400.
            return Integer.parseInt(get(option));
        } catch (NumberFormatException e) {
            return Integer.parseInt(option.defaultValue);
        }
    }

    public List<String> getList(Option option) {
        List<String> result = new ArrayList<>();
        // Blank entries are dropped and entries are trimmed. For example, " a, ,b " gives [a, b],
        // and an empty value gives an empty list.
        for (String entry : get(option).split(",")) {
            if (!entry.trim().isEmpty()) {
                result.add(entry.trim());
            }
        }
        return result;
    }

    /**
     * Whether the option is set by a system property, which takes priority over the configured value.
     */
    public boolean isOverridden(Option option) {
        return System.getProperty(SYSTEM_PROPERTY_PREFIX + option.key) != null;
    }

    public File getFile() {
        return file;
    }

    public static List<Option> getOptions() {
        // Returns a read-only snapshot, so callers cannot register or remove options.
        return Collections.unmodifiableList(new ArrayList<>(OPTIONS.values()));
    }

    public static Option getOption(String key) {
        for (Option option : OPTIONS.values()) {
            // A linear scan is used because the match is case-insensitive. For example, "PORT"
            // finds the option "port".
            if (option.key.equalsIgnoreCase(key)) {
                return option;
            }
        }
        throw new IllegalArgumentException("Unknown option '" + key + "', options: " + Arrays.toString(OPTIONS.keySet().toArray()));
    }

    /**
     * Registers the option in OPTIONS as a side effect. A later call with the same key would
     * replace the earlier map entry.
     */
    private static Option option(String key, String defaultValue, String description) {
        Option option = new Option(key, defaultValue, description);
        OPTIONS.put(key, option);
        return option;
    }

    /**
     * Expands {@code ${name}} with the system property {@code name}.
     * Unknown properties are replaced with an empty string.
     */
    static String expand(String value) {
        StringBuilder result = new StringBuilder();
        int index = 0;
        // Example: "${user.home}/x" with user.home=/h finds start 0 and end 11, appends "" then
        // "/h", and continues at index 12. The next search finds no "${", so "/x" is appended,
        // giving "/h/x".
        while (index < value.length()) {
            int start = value.indexOf("${", index);
            int end = start < 0 ? -1 : value.indexOf('}', start);
            // Covers both no further "${" and an unterminated "${a". In either case the rest is
            // copied literally.
            if (end < 0) {
                result.append(value, index, value.length());
                break;
            }
            String property = System.getProperty(value.substring(start + 2, end));
            // Text between the previous position and "${" is copied first, then the property
            // value, or nothing when the property is unset.
            result.append(value, index, start).append(property == null ? "" : property);
            index = end + 1;
        }
        return result.toString();
    }

    private static String escape(String value) {
        StringBuilder result = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c > '~') {
                result.append(String.format("\\u%04x", (int) c));
            } else {
                // Backslash, the key separators '=' and ':', and the comment markers '#' and '!'
                // are escaped so that Properties.load reads the key and value verbatim.
                if (c == '\\' || c == '=' || c == ':' || c == '#' || c == '!') {
                    result.append('\\');
                }
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * The constructor is private, so Options exist only through option() and are therefore always
     * registered in OPTIONS.
     */
    public static final class Option {
        private final String key;
        private final String defaultValue;
        private final String description;

        private Option(String key, String defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        public String getKey() {
            return key;
        }

        public String getDefaultValue() {
            return defaultValue;
        }

        public String getDescription() {
            return description;
        }

    }

}
