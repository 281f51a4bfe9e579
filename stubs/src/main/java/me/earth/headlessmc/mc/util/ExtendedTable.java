// Stand-in for HMC-Specifics' table builder.
package me.earth.headlessmc.mc.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Builds rows of text in aligned columns under their titles.
 */
public final class ExtendedTable<T> {
    private final List<String> titles = new ArrayList<>();
    private final List<Function<T, String>> columns = new ArrayList<>();
    private final List<T> rows = new ArrayList<>();

    public ExtendedTable<T> withColumn(String title, Function<T, String> column) {
        titles.add(title);
        columns.add(column);
        return this;
    }

    public ExtendedTable<T> addAll(Collection<T> elements) {
        rows.addAll(elements);
        return this;
    }

    public String build() {
        List<List<String>> cells = new ArrayList<>();
        cells.add(titles);
        for (T row : rows) {
            List<String> line = new ArrayList<>();
            for (Function<T, String> column : columns) {
                line.add(String.valueOf(column.apply(row)));
            }
            cells.add(line);
        }
        int[] widths = new int[titles.size()];
        for (List<String> line : cells) {
            for (int i = 0; i < line.size(); i++) {
                widths[i] = Math.max(widths[i], line.get(i).length());
            }
        }
        StringBuilder result = new StringBuilder();
        for (List<String> line : cells) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < line.size(); i++) {
                text.append(String.format("%-" + (widths[i] + 2) + "s", line.get(i)));
            }
            result.append(text.toString().trim()).append('\n');
        }
        return result.toString().trim();
    }
}
