package io.github.braroren.hmcprometheus.logs;

import com.sun.net.httpserver.HttpServer;

import io.github.braroren.hmcprometheus.TestGame;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LokiTest {
    /** Push bodies that the Loki of the test received. */
    private final BlockingQueue<String> bodies = new LinkedBlockingQueue<>();
    private volatile int status = 204;
    private HttpServer loki;
    private String url;

    @BeforeEach
    void startLoki() throws Exception {
        loki = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        loki.createContext("/loki/api/v1/push", exchange -> {
            int code = status;
            bodies.add(new String(TestGame.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        loki.start();
        url = "http://127.0.0.1:" + loki.getAddress().getPort() + "/";
    }

    @AfterEach
    void stopLoki() {
        loki.stop(0);
    }

    @Test
    void gameLogReachesLoki() throws Exception {
        TestGame.start();
        TestGame.command("prometheus set lokiUrl " + url);
        try {
            LogManager.getLogger("test.Loki").warn("hello loki");
            String body = next("hello loki");
            assertTrue(body.contains("{\"stream\":{\"job\":\"minecraft\",\"client\":\"Tester\",\"level\":\"warn\"},\"values\":[[\""), body);
            assertTrue(body.contains("\"[main/WARN] [Loki]: hello loki\"]"), body);
            Thread.sleep(200);
            String metrics = TestGame.get("/metrics");
            assertFalse(metrics.contains("hmc_loki_sent_lines_total{client=\"Tester\"} 0.0"), metrics);
            assertTrue(TestGame.command("prometheus").contains("\nLoki:      " + url + "loki/api/v1/push, "));
        } finally {
            TestGame.command("prometheus set lokiUrl");
        }
    }

    /**
     * @return The next push body that contains the text, within ten seconds.
     */
    private String next(String text) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        for (String body; (body = bodies.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (body.contains(text)) {
                return body;
            }
        }
        throw new AssertionError("No push with " + text);
    }

    @Test
    void pushesOneStreamPerLevelAndCountsSent() throws Exception {
        LokiPusher pusher = new LokiPusher(url, "a\"b");
        pusher.add(1000, "INFO", "one\n\"two\"\t\\");
        pusher.add(1000, "ERROR", "three\u0001");
        pusher.add(1000, "INFO", "four");
        pusher.flush();
        assertEquals("{\"streams\":["
                + "{\"stream\":{\"job\":\"minecraft\",\"client\":\"a\\\"b\",\"level\":\"info\"},"
                + "\"values\":[[\"1000000000\",\"one\\n\\\"two\\\"\\t\\\\\"],[\"1000000002\",\"four\"]]},"
                + "{\"stream\":{\"job\":\"minecraft\",\"client\":\"a\\\"b\",\"level\":\"error\"},"
                + "\"values\":[[\"1000000001\",\"three\\u0001\"]]}]}", bodies.poll(5, TimeUnit.SECONDS));
        pusher.close();
        assertEquals(3, pusher.getSent());
        assertEquals(0, pusher.getQueued());
        assertTrue(pusher.isLastPushSucceeded());
    }

    @Test
    void clientErrorDropsTheBatch() throws Exception {
        status = 400;
        LokiPusher pusher = new LokiPusher(url, "c");
        pusher.add(1, "INFO", "x");
        pusher.add(1, "INFO", "y");
        pusher.flush();
        assertNotNull(bodies.poll(5, TimeUnit.SECONDS));
        pusher.close();
        assertEquals(2, pusher.getDropped());
        assertEquals(0, pusher.getSent());
        assertEquals(1, pusher.getFailedPushes());
        assertNull(bodies.poll());
    }

    @Test
    void serverErrorIsRetried() throws Exception {
        status = 503;
        LokiPusher pusher = new LokiPusher(url, "c");
        pusher.add(1, "INFO", "x");
        pusher.flush();
        String first = bodies.poll(5, TimeUnit.SECONDS);
        assertEquals(first, bodies.poll(5, TimeUnit.SECONDS));
        assertFalse(pusher.isLastPushSucceeded());
        assertTrue(pusher.getLastError().startsWith("HTTP 503"), pusher.getLastError());
        assertEquals(1, pusher.getQueued());
        status = 204;
        assertEquals(first, bodies.poll(5, TimeUnit.SECONDS));
        pusher.close();
        assertEquals(1, pusher.getSent());
        assertEquals(0, pusher.getDropped());
    }

    @Test
    void backfillPushesTheLogBeforeTheStart() throws Exception {
        File log = new File(TestGame.DIR, "latest.log");
        String before = "[12:00:01] [Render thread/WARN]: x\n"
                + "[12:00:02] [main/ERROR]: boom\njava.lang.Exception: boom\n\tat a.b(c)\n"
                + "[12:00:03] [main/INFO]: last\n";
        Files.write(log.toPath(), (before + "[12:00:04] [main/INFO]: after\n").getBytes(StandardCharsets.UTF_8));
        LokiPusher pusher = new LokiPusher(url, "c");
        LatestLog.push(log, before.length(), pusher);
        pusher.flush();
        String body = bodies.poll(5, TimeUnit.SECONDS);
        pusher.close();
        long nanos = LocalDate.now().atTime(12, 0, 1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() * 1_000_000;
        assertTrue(body.contains("\"level\":\"warn\"},\"values\":[[\"" + nanos + "\",\"[12:00:01] [Render thread/WARN]: x\"]"), body);
        assertTrue(body.contains("\"level\":\"error\"},\"values\":[[\""), body);
        assertTrue(body.contains("\",\"[12:00:02] [main/ERROR]: boom\\njava.lang.Exception: boom\\n\\tat a.b(c)\"]"), body);
        assertTrue(body.indexOf("12:00:01") < body.indexOf("12:00:02") && body.indexOf("12:00:02") < body.indexOf("12:00:03"));
        assertFalse(body.contains("after"));
        assertEquals(3, pusher.getSent());
    }

    @Test
    void formatsAnEventAsTheGameLogs() {
        Exception thrown = new IllegalStateException("bad");
        String line = LogCapture.format(Log4jLogEvent.newBuilder()
                .setLoggerName("net.minecraft.client.Minecraft")
                .setThreadName("Render thread")
                .setLevel(Level.ERROR)
                .setMessage(new SimpleMessage("failed"))
                .setThrown(thrown)
                .build());
        String[] lines = line.split("\n");
        assertEquals("[Render thread/ERROR] [Minecraft]: failed", lines[0]);
        assertEquals("java.lang.IllegalStateException: bad", lines[1]);
        assertTrue(lines[2].startsWith("\tat " + LokiTest.class.getName()), Arrays.toString(lines));
    }
}
