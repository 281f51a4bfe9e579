// Stand-in for the game, Minecraft itself: a main thread of 20 ticks a second, a few metrics and
// commands read from standard input. Its main does what a loader and HMC-Specifics do at start.
package net.minecraft.client;

import io.github.braroren.headlessmc.console.Console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.earth.headlessmc.mc.McAccount;
import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.metrics.Metric;
import me.earth.headlessmc.mc.metrics.MetricsService;
import me.earth.headlessmc.mc.screenshot.Screenshots;

import net.fabricmc.api.ClientModInitializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The game that the mod runs in.
 */
public final class Minecraft implements me.earth.headlessmc.mc.Minecraft {
    private static final Logger LOGGER = LogManager.getLogger(Minecraft.class);
    private static final String VERSION = "1.21.1";
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private static Minecraft instance;

    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final McAccount account;
    private volatile long ticks;

    private Minecraft(String username) {
        this.account = new McAccount(username);
    }

    /**
     * Starts the game with the mods named in the arguments and runs the command lines of standard
     * input until {@code quit} or its end.
     */
    public static void main(String[] args) throws Exception {
        start(args);
        MinecraftContext context = MinecraftContext.getInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !"quit".equals(line.trim())) {
            if (!line.trim().isEmpty()) {
                LOGGER.info("Command: " + line);
                context.execute(line, context.getConsole()).get();
            }
        }
        LOGGER.info("Stopping!");
        System.exit(0);
    }

    /**
     * Reads {@code --username NAME}, {@code --headless} and the mods' entry classes, starts the
     * main thread, registers the metrics, sets up the commands, constructs the mods and loads the
     * metrics providers.
     */
    public static Minecraft start(String... args) throws Exception {
        String username = "Player";
        boolean headless = false;
        List<String> mods = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if ("--username".equals(args[i]) && i + 1 < args.length) {
                username = args[++i];
            } else if ("--headless".equals(args[i])) {
                headless = true;
            } else {
                mods.add(args[i]);
            }
        }
        LOGGER.info("Starting Minecraft " + VERSION + " as " + username + (headless ? ", headless" : ""));
        Screenshots.setHeadless(headless);
        Minecraft game = new Minecraft(username);
        instance = game;
        Thread thread = new Thread(game::run, "Render thread");
        thread.setDaemon(true);
        thread.start();
        game.registerMetrics(MetricsService.getInstance());

        Console console = System.out::println;
        MinecraftContext.setUp(console);
        for (String mod : mods) {
            // Each named class is built through its public no-argument constructor and started
            // only if it is a ClientModInitializer, while Fabric Loader finds its entry points in
            // each mod's metadata file instead.
            Object entry = Class.forName(mod).getConstructor().newInstance();
            if (entry instanceof ClientModInitializer) {
                ((ClientModInitializer) entry).onInitializeClient();
            }
        }
        MetricsService.getInstance().loadProviders(game, Minecraft.class.getClassLoader());
        return game;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public long getTicks() {
        return ticks;
    }

    @Override
    public <T> Future<T> schedule(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        tasks.add(future);
        return future;
    }

    @Override
    public McAccount getMcAccount() {
        return account;
    }

    /**
     * Ticks 20 times a second and runs the scheduled tasks between the ticks.
     */
    private void run() {
        // The loop only counts ticks and runs queued tasks while it waits for the next one; the
        // real game's loop also updates the world and renders frames.
        long next = System.nanoTime();
        try {
            while (true) {
                ticks++;
                next += TICK_NANOS;
                for (long wait; (wait = next - System.nanoTime()) > 0; ) {
                    Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                    if (task != null) {
                        task.run();
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void registerMetrics(MetricsService service) {
        Runtime runtime = Runtime.getRuntime();
        service.register(new Metric<>("game.ticks", "Ticks the game has run.", () -> ticks));
        service.register(new Metric<>("game.rendering", "Whether the game renders.", Screenshots::isAvailable));
        service.register(new Metric<>("game.version", "The version of the game.", () -> VERSION));
        service.register(new Metric<>("player.position", "The position of the player.", () -> {
            // the player walks along the x axis, 4 blocks a second
            Map<String, Double> position = new LinkedHashMap<>();
            // The position follows the tick count alone, so 100 ticks give x = 20.0, where the
            // real game takes it from the player entity.
            position.put("x", ticks * 0.2);
            position.put("y", 64.0);
            position.put("z", 0.0);
            return position;
        }));
        service.register(new Metric<>("server.players", "The players on the server.", () -> {
            List<Map<String, Object>> players = new ArrayList<>();
            // The list is fixed: the own account, with a ping that cycles from 20 to 29 by tick,
            // and one more name at 45, not the players actually connected.
            players.add(player(account.getName(), 20 + ticks % 10));
            players.add(player("Alex", 45));
            return players;
        }));
        service.register(new Metric<>("jvm.memory.used", "Used heap memory in bytes.",
                () -> runtime.totalMemory() - runtime.freeMemory()));
    }

    private static Map<String, Object> player(String name, long ping) {
        Map<String, Object> player = new LinkedHashMap<>();
        player.put("name", name);
        player.put("ping", ping);
        return player;
    }
}
