/*
 * Loads PrometheusConfig from a separate file under TestGame.DIR, chosen through the FILE_PROPERTY
 * system property and deleted before each test so that the first load writes a fresh one. Values
 * come from the defaults, then the file, then hmc.prometheus.<key> system properties with ${...}
 * expansion. File values that do not parse fall back to the defaults.
 */
package io.github.braroren.hmcprometheus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrometheusConfigTest {
    private final File file = new File(TestGame.DIR, "config-test/test.properties");
    private String previous;

    @BeforeEach
    void useTestFile() throws Exception {
        TestGame.start();
        // setProperty returns the former value, which is kept so it can be put back after the
        // test.
        previous = System.setProperty(PrometheusConfig.FILE_PROPERTY, file.getPath());
        Files.deleteIfExists(file.toPath());
    }

    @AfterEach
    void restore() {
        System.setProperty(PrometheusConfig.FILE_PROPERTY, previous);
        System.clearProperty("hmc.prometheus.grafanaUrl");
    }

    @Test
    void defaultsFileAndSystemProperties() throws Exception {
        PrometheusConfig config = PrometheusConfig.load();
        assertTrue(file.exists());
        assertEquals("http://localhost:3000", config.get(PrometheusConfig.GRAFANA_URL));
        assertEquals(System.getProperty("user.home") + "/.hmc-prometheus/targets",
                PrometheusConfig.expand(PrometheusConfig.DISCOVERY_DIR.getDefaultValue()));

        // portRange=abc is not a number, so getInt returns the default 100, and "yes" is not read
        // as true. Spaces around '=' are accepted, as in Properties files.
        Files.write(file.toPath(), "grafanaUrl = http://grafana:3000\nportRange=abc\nscreenshots=yes\n".getBytes(StandardCharsets.ISO_8859_1));
        config = PrometheusConfig.load();
        assertEquals("http://grafana:3000", config.get(PrometheusConfig.GRAFANA_URL));
        assertEquals(100, config.getInt(PrometheusConfig.PORT_RANGE));
        assertEquals(false, config.getBoolean(PrometheusConfig.SCREENSHOTS));
        assertEquals(true, config.getBoolean(PrometheusConfig.ENABLED));

        System.setProperty("hmc.prometheus.grafanaUrl", "http://${user.name}:${hmc.nope}3000");
        assertEquals("http://" + System.getProperty("user.name") + ":3000", config.get(PrometheusConfig.GRAFANA_URL));
        assertTrue(config.isOverridden(PrometheusConfig.GRAFANA_URL));
        // An unclosed "${" is left as it is.
        assertEquals("a${b", PrometheusConfig.expand("a${b"));
    }

    @Test
    void listsAndUnknownKeys() throws Exception {
        PrometheusConfig config = PrometheusConfig.load();
        assertEquals(Collections.singletonList("jvm"), config.getList(PrometheusConfig.EXCLUDE));
        // Option keys are matched ignoring case. List values are split on commas, trimmed, and the
        // empty entries are dropped.
        config.set("INCLUDE", " server.tps,, game ,");
        assertEquals(Arrays.asList("server.tps", "game"), config.getList(PrometheusConfig.INCLUDE));
        config.set("include", "");
        assertEquals(Collections.emptyList(), config.getList(PrometheusConfig.INCLUDE));
        assertTrue(assertThrows(IllegalArgumentException.class, () -> config.set("nope", "1"))
                .getMessage().startsWith("Unknown option 'nope', options: [enabled, client,"));
    }

    @Test
    void specialCharactersSurviveSaving() throws Exception {
        PrometheusConfig config = PrometheusConfig.load();
        // Characters that Properties files escape (=, :, #, !, backslash and space) and characters
        // outside Latin-1 all survive a save and reload unchanged.
        config.set("client", "a=b:c #d!\\ é☃");
        config.save();
        assertEquals("a=b:c #d!\\ é☃", PrometheusConfig.load().get(PrometheusConfig.CLIENT));
    }
}
