/*
 * Prints a status report built from the shared HmcPrometheus instance and its config, and groups
 * the start, stop, reload, config and set subcommands under this command. The report opens with
 * the name, version and loader, and ends there if no config has been loaded yet. The client,
 * metrics url, discovery file, live view, Loki counters and Grafana link are added only while the
 * exporter is running. A loaded config always closes the report with its file path.
 */
package io.github.braroren.hmcprometheus.command;

import io.github.braroren.hmcprometheus.HmcPrometheus;
import io.github.braroren.hmcprometheus.PrometheusConfig;
import io.github.braroren.hmcprometheus.logs.LokiPusher;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.earth.headlessmc.mc.commands.AbstractMinecraftCommand;
import me.earth.headlessmc.mc.commands.MinecraftContext;
import me.earth.headlessmc.mc.screenshot.Screenshots;

import picocli.CommandLine;

@CommandLine.Command(
        name = "prometheus",
        description = "Shows the status of the HMC-Prometheus exporter.",
        subcommands = {
                PrometheusStartCommand.class,
                PrometheusStopCommand.class,
                PrometheusReloadCommand.class,
                PrometheusConfigCommand.class,
                PrometheusSetCommand.class,
        }
)
public class PrometheusCommand extends AbstractMinecraftCommand {
    // Comes after the Grafana base url once its trailing slash is trimmed, and the encoded client
    // name follows it, so a client "my bot" ends the link with var-client=my%20bot.
    public static final String DASHBOARD_PATH = "/d/hmc-client/minecraft-client?var-client=";

    public PrometheusCommand(MinecraftContext ctx) {
        super(ctx);
    }

    @Override
    protected void execute() {
        HmcPrometheus prometheus = HmcPrometheus.getInstance();
        PrometheusConfig config = prometheus.getConfig();
        StringBuilder sb = new StringBuilder();
        sb.append(HmcPrometheus.NAME).append(' ').append(HmcPrometheus.getVersion())
          .append(" (").append(prometheus.getLoader()).append(")\n");

        // A null config means the exporter has not been set up yet, so the report is only the
        // header line plus this notice, with no status or config path.
        if (config == null) {
            sb.append("HMC-Specifics has not initialized HMC-Prometheus yet.");
            ctx.log(sb.toString());
            return;
        }

        sb.append("Status:    ").append(prometheus.isRunning() ? "running" : "stopped").append('\n');
        if (prometheus.isRunning()) {
            sb.append("Client:    ").append(prometheus.getClient()).append('\n');
            sb.append("Metrics:   ").append(prometheus.getUrl()).append('\n');
            // The discovery file is optional, and its line is left out when there is none.
            if (prometheus.getDiscoveryFile() != null) {
                sb.append("Discovery: ").append(prometheus.getDiscoveryFile().getAbsolutePath()).append('\n');
            }

            // The live view url is still shown when screenshots cannot be taken, with a note that
            // the game does not render.
            if (prometheus.isScreenshots()) {
                sb.append("Live view: ").append(prometheus.getBaseUrl()).append("/live")
                        .append(Screenshots.isAvailable()
                                ? "" : " (unavailable, the game does not render)").append('\n');
            }

            LokiPusher loki = prometheus.getLokiPusher();
            if (loki != null) {
                sb.append("Loki:      ").append(loki.getUrl())
                        .append(", ").append(loki.getSent()).append(" lines sent")
                        .append(", ").append(loki.getQueued()).append(" queued")
                        .append(", ").append(loki.getDropped()).append(" dropped");
                // Only a failed last push adds the error text, so a working pusher shows just its
                // counters.
                if (!loki.isLastPushSucceeded()) {
                    sb.append(", failing: ").append(loki.getLastError());
                }
                sb.append('\n');
            }

            String grafana = config.get(PrometheusConfig.GRAFANA_URL);
            // An empty Grafana url turns the dashboard line off.
            if (!grafana.isEmpty()) {
                sb.append("Dashboard: ").append(trimSlash(grafana)).append(DASHBOARD_PATH)
                  .append(encode(prometheus.getClient())).append('\n');
            }
        }

        sb.append("Config:    ").append(config.getFile().getAbsolutePath());
        ctx.log(sb.toString());
    }

    // Drops one trailing slash so the path does not start with a doubled slash, e.g. "g/" becomes
    // "g" and then "g/d/...".
    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String encode(String value) {
        try {
            // URLEncoder uses form encoding, where a space becomes '+', so every '+' in the result
            // stands for a space (a literal plus is already %2B); swapping it for %20 turns "my
            // bot" into "my%20bot".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

}
