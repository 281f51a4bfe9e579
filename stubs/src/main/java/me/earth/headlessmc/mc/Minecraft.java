// Stand-in for HMC-Specifics' view of the game, implemented by the stand-in net.minecraft.client.Minecraft.
package me.earth.headlessmc.mc;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The running game as HMC-Specifics hands it to its plugins.
 */
public interface Minecraft {
    /**
     * Runs the task on the game's main thread.
     */
    <T> Future<T> schedule(Callable<T> task);

    /**
     * @return The logged-in account.
     */
    McAccount getMcAccount();
}
