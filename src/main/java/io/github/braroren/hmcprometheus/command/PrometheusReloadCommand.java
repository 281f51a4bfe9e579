/*
 * Rereads the config and restarts the exporter through the shared HmcPrometheus instance, then
 * reports whether metrics are being served.
 */
package io.github.braroren.hmcprometheus.command;

import io.github.braroren.hmcprometheus.HmcPrometheus;

import me.earth.headlessmc.mc.commands.AbstractMinecraftCommand;
import me.earth.headlessmc.mc.commands.CommandException;
import me.earth.headlessmc.mc.commands.MinecraftContext;

import picocli.CommandLine;

@CommandLine.Command(
        name = "reload",
        description = "Reads the config file again and restarts the exporter."
)
public class PrometheusReloadCommand extends AbstractMinecraftCommand {
    public PrometheusReloadCommand(MinecraftContext ctx) {
        super(ctx);
    }

    @Override
    protected void execute() {
        HmcPrometheus prometheus = HmcPrometheus.getInstance();
        try {
            prometheus.reload();
        } catch (Exception e) {
            // A failed reload becomes a command error that keeps both the message and the cause.
            throw new CommandException("Failed to reload: " + e.getMessage(), e);
        }

        // The running state is checked after the reload, because the reloaded config decides
        // whether the exporter runs again.
        ctx.log(prometheus.isRunning()
                ? "Reloaded, serving metrics on " + prometheus.getUrl()
                : "Reloaded, the exporter is disabled.");
    }

}
