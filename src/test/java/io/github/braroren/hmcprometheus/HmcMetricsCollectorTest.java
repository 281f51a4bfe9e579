/*
 * Checks HmcMetricsCollector's include and exclude filters and how it behaves when the game's main
 * thread does not run the collection. A stub Minecraft either runs each scheduled task at once or
 * holds it in queued until the test runs it, which stands in for a blocked main thread. While a
 * task is held, collect still returns, with hmc_collect_success at 0, the previous values and a
 * growing hmc_data_age_seconds.
 */
package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.expositionformats.PrometheusTextFormatWriter;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.Labels;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.MetricSnapshot;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.earth.headlessmc.mc.McAccount;
import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.metrics.MetricsService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HmcMetricsCollectorTest {
    /** Runs the collection at once, or only when the test runs {@link #queued} while slow. */
    private volatile boolean slow;
    /**
     * Volatile so the test thread sees the task stored by whichever thread called schedule.
     */
    private volatile FutureTask<?> queued;
    private final Minecraft mc = new Minecraft() {
        @Override
        public <T> Future<T> schedule(Callable<T> task) {
            FutureTask<T> future = new FutureTask<>(task);
            // When not slow, the task runs on the calling thread before the future is returned, so
            // get() returns at once.
            if (!slow) {
                future.run();
            }
            // Stored even after running; calling run again on a finished FutureTask does nothing.
            queued = future;
            return future;
        }

        @Override
        public McAccount getMcAccount() {
            return null;
        }
    };

    @Test
    void includeAndExcludeByNameGroupAndLastPart() throws Exception {
        TestGame.start();
        // With no include list and "jvm" excluded, every metric outside the jvm group is kept;
        // "nope" matches nothing and changes nothing.
        assertEquals(set("game_rendering", "game_ticks", "game_version", "player_position_x", "player_position_y",
                "player_position_z", "server_players_ping"), names(list(), list("jvm", "nope")));
        // Include matches a whole group ("game"), a dotted group ("server.players") or a last name
        // part ("used" keeps jvm_memory_used). Exclude "rendering" then removes game_rendering
        // from the included game group.
        assertEquals(set("game_ticks", "game_version", "jvm_memory_used", "server_players_ping"),
                names(list("server.players", "game", "used", "nope"), list("rendering")));
        // An include list that matches nothing leaves none of the converted metrics.
        assertEquals(set(), names(list("nope"), list()));
    }

    @Test
    void slowMainThreadServesTheLastValues() throws Exception {
        TestGame.start();
        HmcMetricsCollector collector = new HmcMetricsCollector(MetricsService.getInstance(), mc,
                Labels.of("client", "c"), list("ticks"), list(), 100);
        String first = text(collector);
        assertEquals("1.0", value(first, "hmc_collect_success"));
        slow = true;
        // The collection is held for 300 ms, so the second collect reports failure, keeps the
        // first tick value and shows a data age of at least 0.3 s.
        Thread.sleep(300);
        String second = text(collector);
        assertEquals("0.0", value(second, "hmc_collect_success"));
        assertEquals(value(first, "hmc_game_ticks"), value(second, "hmc_game_ticks"));
        assertTrue(Double.parseDouble(value(second, "hmc_data_age_seconds")) >= 0.3, second);
        // Running the held task delivers new values. The third collect therefore shows a different
        // tick count and a smaller data age than the second, even though its own scheduled task is
        // held again.
        queued.run();
        String third = text(collector);
        assertTrue(!value(first, "hmc_game_ticks").equals(value(third, "hmc_game_ticks")), third);
        assertTrue(Double.parseDouble(value(third, "hmc_data_age_seconds"))
                < Double.parseDouble(value(second, "hmc_data_age_seconds")), third);
    }

    private Set<String> names(List<String> include, List<String> exclude) {
        Set<String> names = new TreeSet<>();
        for (MetricSnapshot snapshot : new HmcMetricsCollector(MetricsService.getInstance(), mc,
                Labels.of("client", "c"), include, exclude, 2000).collect()) {
            String name = snapshot.getMetadata().getName();
            // The collector's own hmc_collect_*, hmc_main_* and hmc_data_* metrics are dropped,
            // and the 4-character "hmc_" is cut off, so hmc_game_ticks becomes game_ticks.
            if (!name.matches("hmc_(collect|main|data)_.*")) {
                names.add(name.substring(4));
            }
        }
        return names;
    }

    private static String text(HmcMetricsCollector collector) {
        return PrometheusTextFormatWriter.create().toDebugString(collector.collect());
    }

    private static String value(String text, String name) {
        // The newline before the name and the "{" after it anchor a whole line, so a name cannot
        // match another metric whose name merely contains it.
        Matcher matcher = Pattern.compile("\n" + name + "\\{client=\"c\"} (\\S+)\n").matcher(text);
        assertTrue(matcher.find(), text);
        return matcher.group(1);
    }

    private static List<String> list(String... values) {
        return Arrays.asList(values);
    }

    private static Set<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }
}
