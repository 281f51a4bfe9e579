package io.github.braroren.hmcprometheus.logs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collects the log messages and pushes them to Grafana Loki through its HTTP push API (JSON format).
 * The messages are added by the logging threads to a queue and pushed to Loki by a dedicated
 * daemon thread, so the logging threads never block on pushing. The oldest entries are dropped
 * once the queue is full.
 */
public final class LokiPusher {
    private static final Logger LOGGER = Logger.getLogger(LokiPusher.class.getName());

    private static final int CAPACITY = 20_000;
    private static final int BATCH_SIZE = 1000;

    private static final long MAX_BACKOFF_MS = 30_000L; // max interval between 2 push attempts

    private final URL url;
    private final String client;

    private final BlockingQueue<Entry> queue = new ArrayBlockingQueue<>(CAPACITY);
    /** Released by {@link #flush()} to end the batching wait early. */
    private final Semaphore flushRequests = new Semaphore(0);

    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong failedPushes = new AtomicLong();

    /** Running counter added to the timestamps to keep entries of the same millisecond apart (see {@link #add}). */
    private final AtomicLong sequence = new AtomicLong();

    private final Thread thread;
    /** Entries drained by the log pusher and currently in the push (zero when the thread is idle). */
    private volatile int inFlight;
    private volatile boolean running = true;
    // Written only by the log-pushing thread
    private volatile boolean lastPushSucceeded = true;
    private volatile String lastError;

    public LokiPusher(String baseUrl, String client) throws IOException {
        this.url = new URL(trimSlash(baseUrl) + "/loki/api/v1/push");
        this.client = client;

        this.thread = new Thread(this::run, "hmc-prometheus-loki");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /**
     * Queues a formatted log line, dropping the oldest entries when the queue is full. The
     * nanosecond timestamp is the millisecond timestamp plus a running counter (modulo one
     * million), so that entries of the same millisecond stay apart.
     */
    public void add(long timeMillis, String level, String line) {
        // The counter adds at most 999,999 ns, less than a millisecond, so ordering across
        // milliseconds holds. For example, 1000 ms with sequence 5 gives 1,000,000,005 ns.
        long nanos = TimeUnit.MILLISECONDS.toNanos(timeMillis) + sequence.getAndIncrement() % 1_000_000L;
        // Rewrites the short ANSI reset "ESC[m" to its explicit form "ESC[0m".
        Entry entry = new Entry(nanos, level.toLowerCase(Locale.ROOT), line.replace("\u001B[m", "\u001B[0m"));
        // Another thread may fill the freed slot first, so the loop repeats until the offer
        // succeeds; a drop is counted only when an entry was really removed.
        while (!queue.offer(entry)) {
            if (queue.poll() != null) {
                dropped.incrementAndGet();
            }
        }
    }

    /**
     * Asks for a log flush: the pusher thread stops waiting for more entries and pushes its batch.
     */
    public void flush() {
        flushRequests.release();
    }

    /**
     * Stops the log pusher, waiting up to five seconds for the remaining entries to be pushed.
     * This method is blocking.
     */
    public void close() {
        running = false;
        // The interrupt wakes the pusher from a poll, wait or backoff sleep. Since running is
        // already false, run() keeps draining instead of exiting.
        thread.interrupt();
        try {
            thread.join(TimeUnit.SECONDS.toMillis(5));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public long getSent() {
        return sent.get();
    }

    public long getDropped() {
        return dropped.get();
    }

    public long getFailedPushes() {
        return failedPushes.get();
    }

    /** Entries waiting in the queue, of which some may be currently in the push. */
    public int getQueued() {
        // Drained entries leave the queue, so inFlight keeps them counted until their push ends.
        return queue.size() + inFlight;
    }

    public boolean isLastPushSucceeded() {
        return lastPushSucceeded;
    }

    public String getLastError() {
        return lastError;
    }

    public String getUrl() {
        return url.toString();
    }

    private void run() {
        List<Entry> batch = new ArrayList<>();
        long backoff = 1000L;

        // After close(), keeps going until both the batch and the queue are empty, unless a push
        // fails.
        while (running || !batch.isEmpty() || !queue.isEmpty()) {
            try {
                if (batch.isEmpty()) {
                    // Waits up to a second for the first entry while running
                    Entry first = running ? queue.poll(1, TimeUnit.SECONDS) : queue.poll();
                    if (first == null) {
                        continue;
                    }
                    batch.add(first);

                    if (running) {
                        // Collects more entries for up to a second unless a flush is requested
                        flushRequests.tryAcquire(1, TimeUnit.SECONDS);
                        // Extra flush requests are cleared so they don't cut short the next
                        // batch's wait.
                        flushRequests.drainPermits();
                    }
                    // Minus one because the first entry is already in the batch, keeping it at
                    // BATCH_SIZE (1000) at most.
                    queue.drainTo(batch, BATCH_SIZE - 1);

                    inFlight = batch.size();
                }

                // A failed batch is kept and retried as-is; new entries keep filling the queue
                // meanwhile.
                if (push(batch)) {
                    batch.clear();
                    inFlight = 0;
                    backoff = 1000L;
                } else if (running) {
                    Thread.sleep(backoff);
                    // Doubles from 1 s up to 30 s: 1, 2, 4, 8, 16, 30, 30, ...
                    backoff = Math.min(MAX_BACKOFF_MS, backoff * 2L);
                } else {
                    return; // Gives up on the remaining entries once stopped
                }
            } catch (InterruptedException e) {
                // An interrupt while running did not come from close(), so the thread stops. After
                // close() it is ignored and draining goes on.
                if (running) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Pushes a batch.
     *
     * @return true if the batch should be deleted from the memory (sent or definitely dropped)
     */
    private boolean push(List<Entry> batch) {
        HttpURLConnection connection = null;
        try {
            byte[] body = toJson(batch).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(body);
            }

            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                sent.addAndGet(batch.size());
                onResult(true, null);
                return true;
            }

            String error = "HTTP " + code + ": " + readError(connection);
            onResult(false, error);
            // A 4xx other than 429 would fail again with the same body, so the batch is dropped.
            // 429 and 5xx are retried.
            if (code / 100 == 4 && code != 429) {
                // Client errors other than 429 are not retried
                dropped.addAndGet(batch.size());
                return true;
            }
            return false;
        } catch (IOException e) {
            onResult(false, e.toString());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void onResult(boolean success, String error) {
        if (!success) {
            failedPushes.incrementAndGet();
            // Checked before lastPushSucceeded is updated below, so only the first failure after a
            // success is logged.
            if (lastPushSucceeded) {
                // Reported only once per failing period (rather than once per push attempt)
                LOGGER.log(Level.WARNING, "Failed to push logs to " + url + ": " + error);
            }
            lastError = error;
        } else if (!lastPushSucceeded) {
            LOGGER.info("Pushing logs to " + url + " again");
        }
        lastPushSucceeded = success;
    }

    /** Builds the JSON push request body, batching the log lines by log level. */
    private String toJson(List<Entry> batch) {
        // LinkedHashMap keeps the streams in the order their levels first appear in the batch.
        Map<String, List<Entry>> byLevel = new LinkedHashMap<>();
        for (Entry entry : batch) {
            byLevel.computeIfAbsent(entry.level, k -> new ArrayList<>()).add(entry);
        }

        StringBuilder json = new StringBuilder("{\"streams\":[");
        boolean firstStream = true;
        for (Map.Entry<String, List<Entry>> stream : byLevel.entrySet()) {
            if (!firstStream) {
                json.append(',');
            }
            firstStream = false;

            // The labels job, client and level form the Loki stream. Each level becomes its own
            // stream in one request.
            json.append("{\"stream\":{\"job\":\"minecraft\",\"client\":");
            appendString(json, client);
            json.append(",\"level\":");
            appendString(json, stream.getKey());
            json.append("},\"values\":[");

            boolean firstValue = true;
            for (Entry entry : stream.getValue()) {
                if (!firstValue) {
                    json.append(',');
                }
                firstValue = false;
                // Loki wants the nanosecond timestamp as a string, hence the quotes.
                json.append("[\"").append(entry.nanos).append("\",");
                appendString(json, entry.line);
                json.append(']');
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    /** Appends a double-quoted and escaped JSON string. */
    static void appendString(StringBuilder json, String value) {
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': json.append("\\\""); break;
                case '\\': json.append("\\\\"); break;
                case '\n': json.append("\\n"); break;
                case '\r': json.append("\\r"); break;
                case '\t': json.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        json.append(String.format("\\u%04x", (int) c));
                    } else {
                        json.append(c);
                    }
            }
        }
        json.append('"');
    }

    private static String readError(HttpURLConnection connection) {
        try (InputStream is = connection.getErrorStream()) {
            if (is == null) {
                return "";
            }
            // Only the first 512 bytes of the error body are read, to keep log messages short. A
            // multibyte character cut at the end may decode badly.
            byte[] buffer = new byte[512];
            int read = is.read(buffer);
            return read <= 0 ? "" : new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return e.toString();
        }
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static final class Entry {
        private final long nanos;
        // Lowercase
        private final String level;
        private final String line;

        private Entry(long nanos, String level, String line) {
            this.nanos = nanos;
            this.level = level;
            this.line = line;
        }
    }
}
