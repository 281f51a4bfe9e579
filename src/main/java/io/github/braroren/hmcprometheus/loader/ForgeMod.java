/*
 * Forge entry point; constructing this @Mod class is what passes the loader label "Forge" to
 * HmcPrometheus.
 */
package io.github.braroren.hmcprometheus.loader;

import io.github.braroren.hmcprometheus.HmcPrometheus;

import net.minecraftforge.fml.common.Mod;

@Mod(value = "hmc_prometheus", modid = "hmc_prometheus", name = "HMC-Prometheus")
public class ForgeMod {
    public ForgeMod() {
        HmcPrometheus.onModConstructed("Forge");
    }
}
