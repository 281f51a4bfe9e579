/*
 * Feeds values straight into MetricsConverter and reads its snapshots back as Prometheus text.
 * Each dotted key becomes an hmc_ metric with underscores in place of dots. Numbers and booleans
 * become gauges, strings become _info metrics with a value label, map keys extend the name, and
 * list elements become labelled series. The converter is a field, so JUnit gives each test a fresh
 * one with the label client="c".
 */
package io.github.braroren.hmcprometheus;

import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.expositionformats.PrometheusTextFormatWriter;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.Labels;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.MetricSnapshot;
import io.github.braroren.hmcprometheus.shadow.io.prometheus.metrics.model.snapshots.MetricSnapshots;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MetricsConverterTest {
    private final MetricsConverter converter = new MetricsConverter(Labels.of("client", "c"));

    @Test
    void valuesBecomeGaugesAndInfos() {
        converter.add("server.tps", "h", 19.5f);
        // true becomes the gauge value 1.0.
        converter.add("game.focused", "h", true);
        converter.add("game.version", "h", "1.21");
        // Nested map keys join along their path, so y then z gives hmc_player_position_y_z; an
        // Integer and a Long both print as gauge values, 1.0 and 2.0.
        Map<String, Object> position = map("x", 1, "y", map("z", 2L));
        converter.add("player.position", "h", position);
        String text = text();
        assertTrue(text.contains("hmc_server_tps{client=\"c\"} 19.5\n"), text);
        assertTrue(text.contains("hmc_game_focused{client=\"c\"} 1.0\n"), text);
        assertTrue(text.contains("hmc_game_version_info{client=\"c\",value=\"1.21\"} 1\n"), text);
        assertTrue(text.contains("hmc_player_position_x{client=\"c\"} 1.0\n"), text);
        assertTrue(text.contains("hmc_player_position_y_z{client=\"c\"} 2.0\n"), text);
    }

    @Test
    void listElementsBecomeLabels() {
        // In each map, the strings become labels and the numbers become separate gauges. A
        // "client" key clashes with the fixed label and is renamed exported_client. The second B,
        // with the same labels, is dropped, so 9.0 never appears. The bare string becomes an info
        // series with a value label and the map with only strings becomes an info series with its
        // labels, while 3 and true produce no plain hmc_server_players series.
        converter.add("server.players", "h", Arrays.asList(
                map("name", "A", "ping", 5, "client", "X"),
                map("name", "B", "ping", 7),
                map("name", "B", "ping", 9),
                3, true, "text", map("name", "C")));
        String text = text();
        assertTrue(text.contains("hmc_server_players_ping{client=\"c\",exported_client=\"X\",name=\"A\"} 5.0\n"), text);
        assertTrue(text.contains("hmc_server_players_ping{client=\"c\",name=\"B\"} 7.0\n"), text);
        assertFalse(text.contains("9.0"), text);
        assertTrue(text.contains("hmc_server_players_info{client=\"c\",value=\"text\"} 1\n"), text);
        assertTrue(text.contains("hmc_server_players_info{client=\"c\",name=\"C\"} 1\n"), text);
        assertFalse(text.contains("hmc_server_players{"), text);
    }

    @Test
    void conflictsAndInvalidNamesAreSkipped() {
        // The first type seen for a name wins: the later string for "a" and the later number for
        // "b" are both skipped.
        converter.add("a", "h", 1);
        converter.add("a", "h", "text");
        converter.add("b", "h", "text");
        converter.add("b", "h", 2);
        // An empty key cannot be a label name, so this element and its v gauge are dropped.
        converter.add("c", "h", Arrays.asList(map("", "x", "v", 3)));
        // gauge takes the full metric name and adds no hmc_ prefix.
        converter.gauge("hmc_collect_success", "h", 1);
        String text = text();
        assertTrue(text.contains("hmc_a{client=\"c\"} 1.0\n"), text);
        assertFalse(text.contains("hmc_a_info"), text);
        assertTrue(text.contains("hmc_b_info{client=\"c\",value=\"text\"} 1\n"), text);
        assertFalse(text.contains("hmc_b{"), text);
        assertFalse(text.contains("hmc_c_v"), text);
        assertTrue(text.contains("hmc_collect_success{client=\"c\"} 1.0\n"), text);
    }

    private String text() {
        return PrometheusTextFormatWriter.create()
                .toDebugString(MetricSnapshots.of(converter.build().toArray(new MetricSnapshot[0])));
    }

    static Map<String, Object> map(Object... entries) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            // The arguments come in key, value pairs, and LinkedHashMap keeps them in the order
            // given.
            map.put((String) entries[i], entries[i + 1]);
        }
        return map;
    }
}
