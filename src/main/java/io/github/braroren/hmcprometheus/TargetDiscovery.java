package io.github.braroren.hmcprometheus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes the Prometheus file based service discovery (file_sd_configs) file of
 * a client, a target list with the address the metrics are served on.
 */
final class TargetDiscovery {
    private final File dir;

    TargetDiscovery(File dir) {
        this.dir = dir;
    }

    /**
     * Writes {@code <client>-<port>.json}, so that two clients on one machine get two files.
     *
     * @return The file that was written.
     */
    File write(String address, int port, String client) throws IOException {
        // Creates the missing parent directories as well, and does nothing if the directory exists
        // already.
        Files.createDirectories(dir.toPath());
        // The client name may hold anything, the file name only safe characters.
        File file = new File(dir, (client + "-" + port).replaceAll("[^A-Za-z0-9_.-]", "_") + ".json");
        // An IPv6 address needs brackets in front of the port.
        String host = address.indexOf(':') >= 0 && !address.startsWith("[") ? "[" + address + "]" : address;
        // The client label is on every metric already, so the target carries no labels.
        String json = "[{\"targets\":[\"" + host + ":" + port + "\"]}]\n";
        // Replaces an earlier file of the same client and port instead of adding a second target.
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
