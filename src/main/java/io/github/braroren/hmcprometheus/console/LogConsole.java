package io.github.braroren.hmcprometheus.console;

import io.github.braroren.headlessmc.console.Console;
import io.github.braroren.hmcprometheus.logs.LokiPusher;

import me.earth.headlessmc.mc.console.CapturingConsole;

/**
 * The console a command is executed against. Its output is captured through
 * {@link CapturingConsole} so it can be sent to the browser, and pushed to
 * Loki as well if a pusher is set.
 */
final class LogConsole extends CapturingConsole {
    static final String PREFIX = "[Console] ";

    private final LokiPusher pusher;
    private final Console game;

    LogConsole(Console game, LokiPusher pusher) {
        super(game);
        this.game = game;
        this.pusher = pusher;
    }

    void writeCommand(String line) {
        String message = PREFIX + "> " + line;
        // The command echo goes directly to the game console and to Loki, not into the captured
        // output.
        game.write(message);
        push(message);
    }

    @Override
    public void write(String message) {
        // The captured copy has no prefix; only the Loki line is marked as coming from the
        // console.
        super.write(message);
        push(PREFIX + message);
    }

    private void push(String message) {
        if (pusher != null) {
            // Uses the time of writing, not when the command started, at level INFO for every
            // line.
            pusher.add(System.currentTimeMillis(), "INFO", message);
        }
    }
}
