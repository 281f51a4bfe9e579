package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.loader.FabricMod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.console.CapturingConsole;

import net.minecraft.client.Minecraft;

/**
 * The stand-in game with HMC-Prometheus, started once for all tests of the JVM, as the loader
 * and HMC-Specifics start it. Its config file and discovery folder lie in a temporary folder,
 * and it binds port 0.
 */
public final class TestGame {
    /**
     * A fresh temporary folder for each JVM. Other tests also write files here, such as
     * latest.log.
     */
    public static final File DIR;
    public static final File CONFIG;

    static {
        try {
            DIR = Files.createTempDirectory("hmc-prometheus").toFile();
        } catch (IOException e) {
            // A checked exception cannot leave a static initializer. Wrapping it makes the class
            // fail to load.
            throw new ExceptionInInitializerError(e);
        }
        // Only a path. The file is not created here.
        CONFIG = new File(DIR, "config/hmc-prometheus.properties");
    }

    /**
     * Only read and written while holding the class lock taken by start.
     */
    private static boolean started;

    private TestGame() {
        // Blocks instances, including ones made through reflection.
        throw new AssertionError();
    }

    /**
     * Starts the game once, then (re)starts the exporter when a test left it stopped.
     */
    public static synchronized HmcPrometheus start() throws Exception {
        if (!started) {
            // Set before the game starts, pointing the config, discovery folder and port at the
            // values named in the class comment.
            System.setProperty(PrometheusConfig.FILE_PROPERTY, CONFIG.getPath());
            System.setProperty("hmc.prometheus.discoveryDir", new File(DIR, "targets").getPath());
            // Port 0 lets the system choose a free port, so separate test JVMs do not clash.
            System.setProperty("hmc.prometheus.port", "0");
            Minecraft.start("--username", "Tester", FabricMod.class.getName());
            // Set only after Minecraft.start returns, so a failed start is tried again on the next
            // call.
            started = true;
        }
        HmcPrometheus prometheus = HmcPrometheus.getInstance();
        if (!prometheus.isRunning()) {
            prometheus.start();
        }
        return prometheus;
    }

    /**
     * Runs a command line as typed in the game, returning what it wrote.
     */
    public static String command(String line) throws Exception {
        // The wrapped console drops every line. The captured copy is what gets returned.
        CapturingConsole console = new CapturingConsole(message -> { });
        // Waiting on the future means the command thread has finished the line, so the output is
        // complete.
        MinecraftContext.getInstance().execute(line, console).get();
        return console.getOutput();
    }

    /**
     * @return The body of a GET of the running exporter's path.
     */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(HmcPrometheus.getInstance().getBaseUrl() + path).openConnection();
        // getInputStream throws for a status of 400 or more, so error bodies are read from
        // getErrorStream.
        try (InputStream is = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // Gives, for example, "404 Screenshots are disabled" for a disabled endpoint.
            return connection.getResponseCode() + " " + new String(readAll(is), StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends a raw HTTP/1.0 request to the running exporter, so that any Host header can be sent.
     *
     * @return The whole response, status line and headers included.
     */
    public static String request(String request) throws IOException {
        URL url = new URL(HmcPrometheus.getInstance().getBaseUrl());
        // Reads until the server closes the socket, which an HTTP/1.0 response without keep-alive
        // ends with.
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            OutputStream os = socket.getOutputStream();
            os.write(request.getBytes(StandardCharsets.UTF_8));
            os.flush();
            return new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads to the end of the stream but leaves it open. The caller owns it and closes it.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = is.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, read);
        }
        return bytes.toByteArray();
    }
}
