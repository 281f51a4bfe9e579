/*
 * NeoForge entry point; the loader constructing this @Mod class passes "NeoForge" to
 * HmcPrometheus.
 */
package io.github.braroren.hmcprometheus.loader;

import io.github.braroren.hmcprometheus.HmcPrometheus;

import net.neoforged.fml.common.Mod;

@Mod("hmc_prometheus")
public class NeoForgeMod {
    public NeoForgeMod() {
        HmcPrometheus.onModConstructed("NeoForge");
    }
}
