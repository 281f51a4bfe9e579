/*
 * Writes one option to the config file, saves the file and reloads the exporter so the new value
 * takes effect. Option names come from the known options, both for completion through OptionNames
 * and when the name is resolved. An IllegalArgumentException from any step becomes a command error
 * carrying only its message.
 */
package io.github.braroren.hmcprometheus.command;

import io.github.braroren.hmcprometheus.HmcPrometheus;
import io.github.braroren.hmcprometheus.PrometheusConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.earth.headlessmc.mc.commands.AbstractMinecraftCommand;
import me.earth.headlessmc.mc.commands.CommandException;
import me.earth.headlessmc.mc.commands.MinecraftContext;

import picocli.CommandLine;

@CommandLine.Command(
        name = "set",
        description = "Sets an option in the config file and reloads the exporter."
)
public class PrometheusSetCommand extends AbstractMinecraftCommand {
    @CommandLine.Parameters(
            index = "0",
            paramLabel = "<option>",
            completionCandidates = OptionNames.class,
            description = "The option to set."
    )
    private String option;

    @CommandLine.Parameters(
            index = "1",
            arity = "0..1",
            paramLabel = "<value>",
            description = "The new value, empty if not specified."
    )
    private String value = "";

    public PrometheusSetCommand(MinecraftContext ctx) {
        super(ctx);
    }

    @Override
    protected void execute() {
        HmcPrometheus prometheus = HmcPrometheus.getInstance();
        PrometheusConfig config = prometheus.getConfig();
        if (config == null) {
            throw new CommandException("HMC-Specifics has not initialized HMC-Prometheus yet.");
        }

        try {
            // This local hides the field, but the catch blocks below see only the field, so their
            // message names the text the user typed.
            PrometheusConfig.Option option = PrometheusConfig.getOption(this.option);
            config.set(option.getKey(), value);
            // The file is saved before the reload so the reload can pick up the new value.
            config.save();
            // A system property takes precedence over the file, so the user is warned while the
            // saved value is still kept.
            if (config.isOverridden(option)) {
                ctx.log("Warning: " + option.getKey()
                        + " is overridden by a system property.");
            }

            prometheus.reload();
            ctx.log("Set " + option.getKey() + " to '" + value + "'"
                    + (prometheus.isRunning()
                    ? ", serving metrics on " + prometheus.getUrl()
                    : ", the exporter is disabled."));
        } catch (IllegalArgumentException e) {
            // Caught before the general case so that argument errors show only their own message,
            // without the "Failed to set" prefix.
            throw new CommandException(e.getMessage());
        } catch (Exception e) {
            throw new CommandException("Failed to set " + option + ": " + e.getMessage(), e);
        }
    }

    /**
     * Supplies the option keys that picocli offers when completing the first argument, and builds
     * a new list on each iteration.
     */
    public static final class OptionNames implements Iterable<String> {
        @Override
        public Iterator<String> iterator() {
            List<String> names = new ArrayList<>();
            for (PrometheusConfig.Option option : PrometheusConfig.getOptions()) {
                names.add(option.getKey());
            }

            return names.iterator();
        }
    }

}
