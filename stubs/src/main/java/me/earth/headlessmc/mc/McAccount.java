// Stand-in for HMC-Specifics' account of the logged-in player.
package me.earth.headlessmc.mc;

/**
 * The account the game is logged in with.
 */
public final class McAccount {
    private final String name;

    public McAccount(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
