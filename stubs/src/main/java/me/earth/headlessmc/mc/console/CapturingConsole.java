// Stand-in for HMC-Specifics' capturing console.
package me.earth.headlessmc.mc.console;

import io.github.braroren.headlessmc.console.Console;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each line to the console it wraps and keeps a copy.
 */
public class CapturingConsole implements Console {
    private final List<String> lines = new ArrayList<>();
    private final Console console;

    public CapturingConsole(Console console) {
        this.console = console;
    }

    @Override
    public void write(String message) {
        console.write(message);
        synchronized (lines) {
            lines.add(message);
        }
    }

    /**
     * @return The lines written so far, joined by newlines.
     */
    public String getOutput() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }
}
