// Stand-in for HMC-Specifics' picocli command base.
package me.earth.headlessmc.mc.commands;

/**
 * A command of the game's console; picocli runs {@link #execute()}.
 */
public abstract class AbstractMinecraftCommand implements Runnable {
    protected final MinecraftContext ctx;

    protected AbstractMinecraftCommand(MinecraftContext ctx) {
        this.ctx = ctx;
    }

    protected abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
