/*
 * Fabric client entry point: when the loader initializes the client, it passes the label "Fabric"
 * to HmcPrometheus.
 */
package io.github.braroren.hmcprometheus.loader;

import io.github.braroren.hmcprometheus.HmcPrometheus;

import net.fabricmc.api.ClientModInitializer;

public class FabricMod implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        HmcPrometheus.onModConstructed("Fabric");
    }
}
