/*
 * Routes each request path by exact match. Two paths serve the game's frame from the shared
 * ScreenshotCache, two pass the exchange to the ConsoleHandler, and any other path gets a
 * plain-text 404. Per-path request counters and the count of open live streams are atomic, so
 * handler threads can update them while the getters read them. handle closes the exchange in its
 * finally block, so the helpers only write the response and never close the exchange.
 */
package io.github.braroren.hmcprometheus.screenshot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import io.github.braroren.hmcprometheus.console.ConsoleHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The HTTP server's default handler: serves {@code /screenshot.png}, the
 * {@code /live} view and the web console, everything but /metrics.
 */
public final class ScreenshotHandler implements HttpHandler {
    /**
     * Each live frame starts with "--frame", and the Content-Type header of the stream must name
     * the same string.
     */
    private static final String BOUNDARY = "frame";

    /**
     * Incremented before isServing, so refused requests are counted as well.
     */
    private final AtomicLong screenshotRequests = new AtomicLong();
    private final AtomicLong liveRequests = new AtomicLong();
    /**
     * Raised when a live stream starts and lowered in its finally block, so it holds the number of
     * streams still open.
     */
    private final AtomicInteger liveStreams = new AtomicInteger();
    /** {@code null} when screenshots are disabled. */
    private final ScreenshotCache cache;
    private final String client;
    private final ConsoleHandler console;

    public ScreenshotHandler(ScreenshotCache cache, String client, ConsoleHandler console) {
        this.cache = cache;
        this.client = client;
        this.console = console;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The path excludes any query string, so "/live?x=1" still matches "/live"; the match
            // is exact, so "/live/" falls to the default branch.
            switch (exchange.getRequestURI().getPath()) {
                case "/screenshot.png":
                    screenshotRequests.incrementAndGet();
                    if (isServing(exchange)) {
                        byte[] png = cache.getPng();
                        exchange.getResponseHeaders().set("Content-Type", "image/png");
                        // Every character outside letters, digits, '_', '.' and '-' becomes '_',
                        // so a client "my client" gives the filename my_client.png.
                        exchange.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + client.replaceAll("[^A-Za-z0-9_.-]", "_") + ".png\"");
                        exchange.getResponseHeaders().set("Cache-Control", "no-store");
                        // The length is known here, so the body goes out with a fixed
                        // Content-Length rather than chunked.
                        exchange.sendResponseHeaders(200, png.length);
                        try (OutputStream os = exchange.getResponseBody()) {
                            os.write(png);
                        }
                    }
                    break;
                case "/live":
                    liveRequests.incrementAndGet();
                    if (isServing(exchange)) {
                        live(exchange);
                    }
                    break;
                case "/console":
                    console.page(exchange);
                    break;
                case "/console/command":
                    console.command(exchange);
                    break;
                default:
                    send(exchange, 404, "Not found, " + client + " serves /metrics, /screenshot.png, /live and /console\n");
            }
        } catch (InterruptedException e) {
            // the exporter is stopping
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every branch, including the 404s, an interrupted live stream and a failed
            // write.
            exchange.close();
        }
    }

    public long getScreenshotRequests() {
        return screenshotRequests.get();
    }

    public long getLiveRequests() {
        return liveRequests.get();
    }

    public int getLiveStreams() {
        return liveStreams.get();
    }

    /**
     * Answers 404 when screenshots are disabled and 503 when the game does not render.
     */
    private boolean isServing(HttpExchange exchange) throws IOException {
        // The cache is null only when screenshots are disabled, and this check comes before
        // isAvailable so a null cache is never dereferenced.
        if (cache == null) {
            send(exchange, 404, "Screenshots are disabled. Enable them in the game with: prometheus set screenshots true\n");
            return false;
        }
        if (!cache.isAvailable()) {
            send(exchange, 503, "No screenshot of " + client + ", the game does not render.\n");
            return false;
        }
        return true;
    }

    /**
     * Streams a new frame each interval until the viewer goes away or the exporter stops.
     */
    private void live(HttpExchange exchange) throws IOException, InterruptedException {
        // With multipart/x-mixed-replace, a browser replaces the shown image with each new part,
        // which turns the repeated PNGs into a moving view.
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // Length 0 tells HttpExchange that the length is unknown, so the body is sent chunked and
        // can go on without end.
        exchange.sendResponseHeaders(200, 0);
        liveStreams.incrementAndGet();
        try (OutputStream os = exchange.getResponseBody()) {
            // The loop ends only on interrupt or when a write throws. getPng returns the cached
            // frame within the interval, so several viewers do not cause several screenshots per
            // interval.
            while (!Thread.currentThread().isInterrupted()) {
                byte[] png = cache.getPng();
                os.write(("--" + BOUNDARY + "\r\nContent-Type: image/png\r\nContent-Length: " + png.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                os.write(png);
                os.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                // Pushes each frame to the viewer at once instead of leaving it in a buffer.
                os.flush();
                // The sleep matches the cache interval, so most passes get a new frame; an
                // interrupt during the sleep leaves through InterruptedException to handle.
                Thread.sleep(cache.getIntervalMs());
            }
        } catch (IOException e) {
            // the viewer went away
        } finally {
            liveStreams.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        // Content-Length is the UTF-8 byte count rather than the character count, so a non-ASCII
        // client name still gets the right length.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
