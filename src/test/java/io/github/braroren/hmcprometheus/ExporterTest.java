/*
 * Starts an Exporter directly from a freshly loaded PrometheusConfig to check how it picks its
 * port and how it names and advertises the client. The port system property is cleared before each
 * load so that the config's own port is used, and it is set to 0 again after each test.
 */
package io.github.braroren.hmcprometheus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExporterTest {
    private PrometheusConfig config;

    @BeforeEach
    void loadConfig() throws Exception {
        TestGame.start();
        // The system property overrides the config file, so without clearing it the ports set
        // through config.set below would have no effect.
        System.clearProperty("hmc.prometheus.port");
        config = PrometheusConfig.load();
    }

    @AfterEach
    void restore() {
        System.setProperty("hmc.prometheus.port", "0");
    }

    @Test
    void takenPortMovesToTheNextInTheRange() throws Exception {
        // The open socket keeps this port taken for the whole test, and a range of 1 lets the
        // exporter try only the next port as well.
        try (ServerSocket taken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            int port = taken.getLocalPort();
            config.set("port", String.valueOf(port));
            config.set("portRange", "1");
            Exporter exporter = Exporter.start(config, Minecraft.getInstance(), "Test", "1");
            try {
                assertEquals("http://127.0.0.1:" + (port + 1) + "/metrics", exporter.getUrl());
            } finally {
                exporter.stop();
            }

            // With range 0 only the taken port is tried, so start fails and the message names the
            // same port at both ends of the range.
            config.set("portRange", "0");
            assertEquals("Failed to bind to any port from " + port + " to " + port + " on 127.0.0.1",
                    assertThrows(IOException.class, () -> Exporter.start(config, Minecraft.getInstance(), "Test", "1"))
                            .getMessage());
        }
    }

    @Test
    void wildcardHostAdvertisesLoopbackAndTheAccountNamesTheClient() throws Exception {
        config.set("port", "0");
        config.set("host", "0.0.0.0");
        config.set("client", "");
        Exporter exporter = Exporter.start(config, Minecraft.getInstance(), "Test", "1");
        try {
            assertEquals("Tester", exporter.getClient());
            assertEquals("http://127.0.0.1:" + exporter.getPort() + "/metrics", exporter.getUrl());
            assertTrue(new String(Files.readAllBytes(exporter.getDiscoveryFile().toPath()), StandardCharsets.UTF_8)
                    .contains("\"127.0.0.1:" + exporter.getPort() + "\""));
        } finally {
            exporter.stop();
        }
    }
}
