// Stand-in for HMC-Specifics' command context: parses and runs command lines with picocli.
package me.earth.headlessmc.mc.commands;

import io.github.braroren.headlessmc.console.Console;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import picocli.CommandLine;

/**
 * Runs the game's commands one at a time on the command thread.
 */
public final class MinecraftContext {
    private static volatile MinecraftContext instance;

    private final Map<String, Class<?>> commands = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hmc-command");
        thread.setDaemon(true);
        return thread;
    });
    private final Console console;
    /** The console of the running command, only touched by the command thread. */
    private Console current;

    private MinecraftContext(Console console) {
        this.console = console;
    }

    /**
     * Sets up the context with the game's console, done by the game once at start.
     */
    public static MinecraftContext setUp(Console console) {
        instance = new MinecraftContext(console);
        return instance;
    }

    /**
     * @return The context, {@code null} until HMC-Specifics has set it up.
     */
    public static MinecraftContext getInstance() {
        return instance;
    }

    public Console getConsole() {
        return console;
    }

    /**
     * Registers a top-level command, a class annotated with {@link CommandLine.Command}.
     */
    public void addCommand(Class<?> command) {
        commands.put(command.getAnnotation(CommandLine.Command.class).name(), command);
    }

    /**
     * Writes to the console of the running command, else to the game's console.
     */
    public void log(String message) {
        Console console = current;
        (console == null ? this.console : console).write(message);
    }

    /**
     * Parses and runs the line on the command thread.
     *
     * @return A future that completes when the command is done.
     */
    public Future<?> execute(String line, Console console) {
        return executor.submit(() -> {
            current = console;
            try {
                String[] args = line.trim().split("\\s+");
                Class<?> command = commands.get(args[0]);
                if (command == null) {
                    log("Unknown command '" + args[0] + "'");
                    return;
                }
                CommandLine commandLine = new CommandLine(command, this::create);
                commandLine.setParameterExceptionHandler((e, arguments) -> {
                    log(e.getMessage());
                    return 2;
                });
                commandLine.setExecutionExceptionHandler((e, cl, parseResult) -> {
                    log(e instanceof CommandException ? e.getMessage() : String.valueOf(e));
                    return 1;
                });
                commandLine.execute(Arrays.copyOfRange(args, 1, args.length));
            } finally {
                current = null;
            }
        });
    }

    /**
     * picocli's factory: commands get this context, other classes their no-argument constructor.
     */
    private <K> K create(Class<K> type) throws Exception {
        for (Constructor<?> constructor : type.getConstructors()) {
            if (Arrays.equals(constructor.getParameterTypes(), new Class<?>[]{MinecraftContext.class})) {
                return type.cast(constructor.newInstance(this));
            }
        }
        return CommandLine.defaultFactory().create(type);
    }
}
