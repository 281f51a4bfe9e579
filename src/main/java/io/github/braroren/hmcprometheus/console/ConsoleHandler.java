package io.github.braroren.hmcprometheus.console;

import com.sun.net.httpserver.HttpExchange;

import io.github.braroren.hmcprometheus.logs.LokiPusher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import me.earth.headlessmc.mc.commands.MinecraftContext;

/**
 * Runs console commands sent from the browser through HMC's minecraft context.
 * The command and everything the game answers are sent back in the response.
 * <p>
 * Commands are only accepted if the console is enabled, the request carries
 * the {@link #HEADER} header and its {@code Host} header names this machine.
 */
public final class ConsoleHandler {
    /**
     * The header that a command request must carry.
     */
    public static final String HEADER = "X-HMC-Console";

    /**
     * Whether the output of the command was pushed to Loki as well.
     */
    public static final String LOKI_HEADER = "X-HMC-Loki";

    /**
     * How long a command may run before the browser is answered anyway.
     * The command keeps running, the rest of its output only shows up in the log.
     */
    private static final long TIMEOUT_SECONDS = 30;

    /**
     * Reading the request body stops once this many bytes have been read.
     */
    private static final int MAX_COMMAND_LENGTH = 4096;

    /**
     * Names compared against the Host header, kept in lower case; the loopback names are always
     * allowed.
     */
    private final Set<String> allowedHosts = new HashSet<>();
    private final Supplier<LokiPusher> pusher;
    private final boolean enabled;
    private final String client;

    public ConsoleHandler(
            boolean enabled,
            String client,
            Collection<String> hosts,
            Supplier<LokiPusher> pusher
    ) {
        this.pusher = pusher;
        this.enabled = enabled;
        this.client = client;
        allowedHosts.add("127.0.0.1");
        allowedHosts.add("localhost");
        allowedHosts.add("[::1]");
        for (String host : hosts) {
            // the wildcard addresses stand for every interface, not for a name by which
            // this machine can be reached
            if (host != null && !host.isEmpty()
                    && !"0.0.0.0".equals(host) && !"::".equals(host)) {
                allowedHosts.add(host.toLowerCase(Locale.ROOT));
            }
        }
    }

    public void page(HttpExchange exchange) throws IOException {
        String html = ConsolePage.render(client, enabled);
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    /**
     * Checks run in order: method, enabled, header and host, then the body, so a disabled console
     * never reads the request.
     */
    public void command(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", "POST");
            send(exchange, 405, "text/plain; charset=utf-8", "Use POST\n");
            return;
        }

        if (!enabled) {
            send(exchange, 403, "text/plain; charset=utf-8",
                    "The console is disabled. Enable it in the game with: "
                            + "prometheus set console true\n");
            return;
        }

        // A browser adds a custom header to a cross site request only after a preflight, and
        // checking the Host header rejects pages reached through a foreign host name pointing
        // here.
        if (exchange.getRequestHeaders().getFirst(HEADER) == null
                || !isAllowedHost(exchange.getRequestHeaders().getFirst("Host"))) {
            send(exchange, 403, "text/plain; charset=utf-8", "Forbidden\n");
            return;
        }

        String line = readBody(exchange).trim();
        if (line.isEmpty()) {
            send(exchange, 200, "text/plain; charset=utf-8", "");
            return;
        }

        // Resolved per request because HMC-Specifics may be initialized after the server starts.
        MinecraftContext context = getContext();
        if (context == null) {
            send(exchange, 503, "text/plain; charset=utf-8",
                    "HMC-Specifics has not been initialized yet.\n");
            return;
        }

        LokiPusher pusher = this.pusher.get();
        // The command line is written first so the response and Loki show it before its output.
        LogConsole output = new LogConsole(context.getConsole(), pusher);
        output.writeCommand(line);

        String note = "";
        try {
            context.execute(line, output).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // still running, not a failure, just too slow for an http request
            note = "\n(still running after " + TIMEOUT_SECONDS
                    + "s, later output only appears in the log)";
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the response still carries whatever output was
            // captured.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            // the command failed, its cause is appended to the output
            note = "\n" + e.getCause();
        }

        if (pusher != null) {
            // Flushes so the command's lines reach Loki before the browser is told they were
            // pushed.
            pusher.flush();
        }

        exchange.getResponseHeaders().set(LOKI_HEADER, String.valueOf(pusher != null));
        send(exchange, 200, "text/plain; charset=utf-8", output.getOutput() + note);
    }

    private boolean isAllowedHost(String host) {
        if (host == null) {
            return false;
        }

        String name = host.toLowerCase(Locale.ROOT);
        // An IPv6 literal keeps its brackets and loses the port, so "[::1]:8080" becomes "[::1]".
        if (name.startsWith("[")) {
            int end = name.indexOf(']');
            name = end < 0 ? name : name.substring(0, end + 1);
        } else if (name.indexOf(':') >= 0) {
            // "localhost:9100" becomes "localhost".
            name = name.substring(0, name.indexOf(':'));
        }

        return allowedHosts.contains(name);
    }

    private static MinecraftContext getContext() {
        try {
            // LinkageError covers the HMC classes being absent from the class path.
            return MinecraftContext.getInstance();
        } catch (LinkageError e) {
            // HMC-Specifics is not available
            return null;
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream is = exchange.getRequestBody()) {
            byte[] buffer = new byte[1024];
            int read;
            // The size check runs before each write, so the body can exceed 4096 bytes by up to
            // one buffer of 1024, at most 5120 bytes.
            while ((read = is.read(buffer)) != -1 && body.size() <= MAX_COMMAND_LENGTH) {
                body.write(buffer, 0, read);
            }
        }

        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(
            HttpExchange exchange,
            int code,
            String contentType,
            String body
    ) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // The exact length is sent as the response length; an empty body sends 0.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
