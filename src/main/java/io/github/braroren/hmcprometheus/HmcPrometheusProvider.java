package io.github.braroren.hmcprometheus;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.metrics.MetricsProvider;
import me.earth.headlessmc.mc.metrics.MetricsService;

/**
 * Metrics provider that initializes HMC-Prometheus with the Minecraft instance.
 */
public class HmcPrometheusProvider implements MetricsProvider {

    @Override
    public void register(MetricsService service, Minecraft mc) {
        // Every provider registration is forwarded, init ignores all but the first.
        HmcPrometheus.getInstance().init(mc);
    }

}
