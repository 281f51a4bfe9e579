// Stand-in for HMC-Specifics' screenshots. The renderer is not rebuilt: a frame is a plain image
// with the game's tick count drawn on it.
package me.earth.headlessmc.mc.screenshot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;

/**
 * Takes frames of the game's window.
 */
public final class Screenshots {
    private static volatile boolean headless;

    private Screenshots() {
        throw new AssertionError();
    }

    /**
     * @return Whether the game renders, false when it runs headless.
     */
    public static boolean isAvailable() {
        return !headless;
    }

    /**
     * Set by the game at start.
     */
    public static void setHeadless(boolean headless) {
        Screenshots.headless = headless;
    }

    /**
     * @return The current frame, call it on the game's main thread.
     */
    public static BufferedImage takeScreenshot() {
        BufferedImage image = new BufferedImage(854, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x6C9A3A));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.WHITE);
        Minecraft game = Minecraft.getInstance();
        graphics.drawString("Tick " + (game == null ? 0 : game.getTicks()), 20, 30);
        graphics.dispose();
        return image;
    }
}
