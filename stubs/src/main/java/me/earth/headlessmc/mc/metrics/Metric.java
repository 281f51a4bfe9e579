// Stand-in for HMC-Specifics' metric: a dotted name, a description and how its value is read.
package me.earth.headlessmc.mc.metrics;

import java.util.function.Supplier;

/**
 * A value of the game, read on the main thread when the metrics are collected.
 */
public final class Metric<T> {
    private final String name;
    private final String description;
    private final Supplier<T> reader;

    public Metric(String name, String description, Supplier<T> reader) {
        this.name = name;
        this.description = description;
        this.reader = reader;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    T read() {
        return reader.get();
    }
}
