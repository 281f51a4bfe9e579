// Stand-in for HMC-Specifics' metrics provider, found through ServiceLoader.
package me.earth.headlessmc.mc.metrics;

import me.earth.headlessmc.mc.Minecraft;

/**
 * A plugin of the metrics module, called when the module loads its providers.
 */
public interface MetricsProvider {
    void register(MetricsService service, Minecraft mc);
}
