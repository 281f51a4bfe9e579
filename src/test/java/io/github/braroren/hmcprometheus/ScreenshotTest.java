/*
 * Exercises the exporter's screenshot endpoints over HTTP against the one shared game, which each
 * test starts or restarts through TestGame.start() before it requests anything. The tests cover a
 * single PNG, the multipart live stream, the console page, and the handler's other branches: frame
 * timing, unknown paths, headless mode, the disabled setting and the request counter in /metrics.
 * Each test that changes shared state, the headless flag or the screenshots setting, resets it in
 * a finally block, since every test of the JVM uses the same game.
 */
package io.github.braroren.hmcprometheus;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import me.earth.headlessmc.mc.screenshot.Screenshots;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScreenshotTest {
    /**
     * These four bytes begin every PNG signature, so the tests compare only this prefix of a body.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    @Test
    void screenshotIsAPngOfTheGame() throws Exception {
        TestGame.start();
        HttpURLConnection connection = open("/screenshot.png");
        assertEquals(200, connection.getResponseCode());
        assertEquals("image/png", connection.getContentType());
        try (InputStream is = connection.getInputStream()) {
            // Arrays.copyOf pads a body shorter than four bytes with zeros, so a truncated body
            // fails the comparison instead of throwing.
            assertArrayEquals(PNG, Arrays.copyOf(TestGame.readAll(is), 4));
        }
    }

    @Test
    void liveStreamsFrames() throws Exception {
        TestGame.start();
        HttpURLConnection connection = open("/live");
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentType().startsWith("multipart/x-mixed-replace; boundary="));
        try (DataInputStream is = new DataInputStream(connection.getInputStream())) {
            StringBuilder headers = new StringBuilder();
            // Reads one byte at a time up to the blank line that ends the first part's boundary
            // and headers, so the next byte read is the start of the frame.
            while (!headers.toString().endsWith("\r\n\r\n")) {
                headers.append((char) is.readByte());
            }
            assertTrue(headers.toString().contains("Content-Type: image/png"), headers.toString());
            byte[] start = new byte[4];
            // readFully blocks until four bytes arrive and throws EOFException if the stream ends
            // first.
            is.readFully(start);
            assertArrayEquals(PNG, start);
        }
        connection.disconnect();
    }

    @Test
    void consolePage() throws Exception {
        TestGame.start();
        String page = TestGame.get("/console");
        // TestGame.get puts the status code and a space before the body, hence the "200 " prefix.
        assertTrue(page.startsWith("200 <!DOCTYPE html>"));
        assertTrue(page.contains("var client = \"Tester\";"));
        // The expected flag is read from the live config, so the assertion holds whichever value
        // the console setting has.
        assertTrue(page.contains("var enabled = "
                + HmcPrometheus.getInstance().getConfig().getBoolean(PrometheusConfig.CONSOLE) + ";"));
    }

    @Test
    void handlerBranches() throws Exception {
        TestGame.start();
        // The 1100 ms sleeps space fetches more than a second apart: two fetches back to back must
        // give identical bytes, and a fetch after the second sleep must differ.
        Thread.sleep(1100);
        byte[] frame = screenshot();
        assertArrayEquals(frame, screenshot());
        Thread.sleep(1100);
        assertFalse(Arrays.equals(frame, screenshot()));

        assertTrue(TestGame.get("/nothing").startsWith("404 "));
        // Headless makes Screenshots.isAvailable false, so both image endpoints must answer 503.
        Screenshots.setHeadless(true);
        try {
            assertTrue(TestGame.get("/screenshot.png").startsWith("503 "));
            assertTrue(TestGame.get("/live").startsWith("503 "));
        } finally {
            Screenshots.setHeadless(false);
        }
        // Uses the in-game command, and the finally turns screenshots back on because later tests
        // need them.
        TestGame.command("prometheus set screenshots false");
        try {
            assertTrue(TestGame.get("/screenshot.png").startsWith("404 Screenshots are disabled"));
            assertTrue(TestGame.get("/live").startsWith("404 "));
        } finally {
            TestGame.command("prometheus set screenshots true");
        }
        screenshot();
        String metrics = TestGame.get("/metrics");
        assertTrue(metrics.contains("hmc_screenshot_requests_total{client=\"Tester\",endpoint=\"screenshot.png\"} 1.0"), metrics);
    }

    /**
     * The base URL carries the port the exporter actually bound, since TestGame asks for port 0.
     */
    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(HmcPrometheus.getInstance().getBaseUrl() + path).openConnection();
    }

    private static byte[] screenshot() throws IOException {
        // getInputStream throws an IOException for a status of 400 or more, so a failed fetch
        // fails the calling test.
        try (InputStream is = open("/screenshot.png").getInputStream()) {
            return TestGame.readAll(is);
        }
    }
}
