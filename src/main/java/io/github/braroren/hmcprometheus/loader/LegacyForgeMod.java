/*
 * Entry point for the older cpw.mods Forge API; its constructor passes the label "Forge 1.7.10" to
 * HmcPrometheus.
 */
package io.github.braroren.hmcprometheus.loader;

import cpw.mods.fml.common.Mod;

import io.github.braroren.hmcprometheus.HmcPrometheus;

@Mod(modid = "hmc_prometheus", name = "HMC-Prometheus")
public class LegacyForgeMod {
    public LegacyForgeMod() {
        HmcPrometheus.onModConstructed("Forge 1.7.10");
    }
}
