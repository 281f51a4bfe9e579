/*
 * Runs the whole mod through TestGame and checks the loader each entry point records, the config
 * file and /metrics output it produces, how long the discovery file exists, the in-game prometheus
 * commands, and saving a new port. Each test begins with TestGame.start, which returns the
 * HmcPrometheus instance.
 */
package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.loader.FabricMod;
import io.github.braroren.hmcprometheus.loader.ForgeMod;
import io.github.braroren.hmcprometheus.loader.LegacyForgeMod;
import io.github.braroren.hmcprometheus.loader.NeoForgeMod;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HmcPrometheusTest {
    @Test
    void loaderEntriesRecordTheLoader() throws Exception {
        HmcPrometheus prometheus = TestGame.start();
        try {
            // Constructing a loader's entry class is enough to set the loader name, and each
            // assertion sees the most recent one.
            new ForgeMod();
            assertEquals("Forge", prometheus.getLoader());
            new NeoForgeMod();
            assertEquals("NeoForge", prometheus.getLoader());
            new LegacyForgeMod();
            assertEquals("Forge 1.7.10", prometheus.getLoader());
        } finally {
            // In the finally block so the loader ends as Fabric even if an assertion fails; the
            // "(Fabric)" status text and the loader="Fabric" label checked below expect it.
            new FabricMod().onInitializeClient();
        }
        assertEquals("Fabric", prometheus.getLoader());
        assertTrue(prometheus.isRunning());
    }

    @Test
    void providerStartCreatesTheConfigAndServesTheMetrics() throws Exception {
        TestGame.start();
        // ISO-8859-1 maps each byte to one char, so any file content reads without error, and each
        // option can be found as "\nkey=" at the start of a line.
        String file = new String(Files.readAllBytes(TestGame.CONFIG.toPath()), StandardCharsets.ISO_8859_1);
        for (PrometheusConfig.Option option : PrometheusConfig.getOptions()) {
            assertTrue(file.contains("\n" + option.getKey() + "="), option.getKey());
        }

        String metrics = TestGame.get("/metrics");
        assertTrue(metrics.startsWith("200 "));
        assertTrue(metrics.contains("hmc_game_ticks{client=\"Tester\"}"));
        assertTrue(metrics.contains("hmc_game_rendering{client=\"Tester\"} 1.0"));
        assertTrue(metrics.contains("hmc_game_version_info{client=\"Tester\",value=\"1.21.1\"} 1"));
        assertTrue(metrics.contains("hmc_player_position_y{client=\"Tester\"} 64.0"));
        assertTrue(metrics.contains("hmc_server_players_ping{client=\"Tester\",name=\"Alex\"} 45.0"));
        // jvm is in the default exclude list, so the converted hmc_jvm_* metrics are absent, while
        // the JVM's own jvm_threads_current still carries the client label.
        assertFalse(metrics.contains("hmc_jvm_memory_used"));
        assertTrue(metrics.contains("jvm_threads_current{client=\"Tester\"}"));
        assertTrue(metrics.contains("hmc_collect_success{client=\"Tester\"} 1.0"));
        assertTrue(metrics.contains("hmc_data_age_seconds{client=\"Tester\"}"));
        assertTrue(metrics.contains("hmc_screenshots_available{client=\"Tester\"} 1.0"));
        assertTrue(metrics.contains("hmc_prometheus_info{client=\"Tester\",loader=\"Fabric\",version=\""
                + HmcPrometheus.getVersion() + "\"} 1"));
        assertTrue(HmcPrometheus.getVersion().matches("\\d+\\.\\d+\\.\\d+.*"), HmcPrometheus.getVersion());
    }

    @Test
    void discoveryFileLivesWhileTheExporterRuns() throws Exception {
        HmcPrometheus prometheus = TestGame.start();
        File file = prometheus.getDiscoveryFile();
        int port = Integer.parseInt(prometheus.getBaseUrl().replaceAll(".*:", ""));
        assertEquals(new File(TestGame.DIR, "targets/Tester-" + port + ".json"), file);
        assertEquals("[{\"targets\":[\"127.0.0.1:" + port + "\"]}]",
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        prometheus.stop();
        // Stopping the exporter deletes its discovery file, so the file exists only while metrics
        // are served.
        assertFalse(file.exists());
    }

    @Test
    void commands() throws Exception {
        TestGame.start();
        String status = TestGame.command("prometheus");
        assertTrue(status.startsWith("HMC-Prometheus " + HmcPrometheus.getVersion() + " (Fabric)\nStatus:    running\n"
                + "Client:    Tester\nMetrics:   " + HmcPrometheus.getInstance().getUrl()), status);
        // The dashboard link is the default Grafana URL plus the dashboard path, with the client
        // name passed as var-client.
        assertTrue(status.contains("Dashboard: http://localhost:3000/d/hmc-client/minecraft-client?var-client=Tester"));

        assertEquals("Stopped the exporter.", TestGame.command("prometheus stop"));
        assertEquals("HMC-Prometheus " + HmcPrometheus.getVersion() + " (Fabric)\nStatus:    stopped\nConfig:    "
                + TestGame.CONFIG.getAbsolutePath(), TestGame.command("prometheus"));
        String start = TestGame.command("prometheus start");
        assertEquals("Serving metrics of client 'Tester' on " + HmcPrometheus.getInstance().getUrl(), start);
        String reload = TestGame.command("prometheus reload");
        assertEquals("Reloaded, serving metrics on " + HmcPrometheus.getInstance().getUrl(), reload);

        String config = TestGame.command("prometheus config");
        assertTrue(config.startsWith("option"), config);
        // The config listing shows each option's value and its source; port is 0 here because
        // TestGame sets it as a system property.
        assertTrue(config.matches("(?s).*\nport +0 \\(system property\\) +The first port to try.*"), config);
        assertTrue(config.matches("(?s).*\nportRange +100 +How many ports.*"), config);

        assertTrue(TestGame.command("prometheus set bogus 1")
                .startsWith("Unknown option 'bogus', options: [enabled, client, host, port,"));
    }

    @Test
    void setSavesTheOptionAndServesOnTheNewPort() throws Exception {
        TestGame.start();
        int port;
        // Binding port 0 and then closing the socket finds a port that was free a moment ago, for
        // the exporter to move to.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Cleared because the system property would override the port that the set command saves.
        System.clearProperty("hmc.prometheus.port");
        try {
            assertEquals("Set port to '" + port + "', serving metrics on http://127.0.0.1:" + port + "/metrics",
                    TestGame.command("prometheus set port " + port));
            assertTrue(new String(Files.readAllBytes(TestGame.CONFIG.toPath()), StandardCharsets.ISO_8859_1)
                    .contains("\nport=" + port + "\n"));
            assertTrue(TestGame.get("/metrics").contains("hmc_game_ticks"));
        } finally {
            System.setProperty("hmc.prometheus.port", "0");
        }
    }
}
