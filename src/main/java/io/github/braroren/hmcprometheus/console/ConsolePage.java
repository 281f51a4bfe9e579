package io.github.braroren.hmcprometheus.console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The html page of the console, loaded once from a resource. Only the client
 * name and the enabled flag get inserted into it.
 */
final class ConsolePage {

    /**
     * Volatile so threads see a fully loaded template; two threads may load it at once, which only
     * repeats the same work.
     */
    private static volatile String template;

    private ConsolePage() {
        throw new AssertionError();
    }

    static String render(String client, boolean enabled) throws IOException {
        return getTemplate()
                .replace("{{client}}", escapeJs(client))
                .replace("{{enabled}}", String.valueOf(enabled));
    }

    private static String getTemplate() throws IOException {
        String result = template;
        if (result == null) {
            try (InputStream is = ConsolePage.class
                    .getResourceAsStream("/hmc_prometheus/console.html")) {
                if (is == null) {
                    throw new IOException("Missing resource hmc_prometheus/console.html");
                }

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }

                result = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                template = result;
            }
        }

        return result;
    }

    /**
     * Escapes for use inside a double quoted javascript string, and also
     * escapes {@code <}, {@code >} and {@code &}.
     */
    static String escapeJs(String value) {
        StringBuilder result = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                result.append(String.format("\\u%04x", (int) c));
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }
}
