// Stand-in for Fabric Loader's client entry point type.
package net.fabricmc.api;

/**
 * A mod's client entry point, called by Fabric once the game starts.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
