package io.github.braroren.hmcprometheus.screenshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;

import me.earth.headlessmc.mc.Minecraft;
import me.earth.headlessmc.mc.screenshot.Screenshots;

/**
 * Takes screenshots on Minecraft's main thread as PNG, at most one per
 * interval, so that all viewers share the same screenshot.
 */
public final class ScreenshotCache {
    private final Minecraft mc;
    private final int intervalMs;

    /** Guarded by this, together with the time it was taken. */
    private byte[] png;
    private long taken;

    public ScreenshotCache(Minecraft mc, int intervalMs) {
        this.mc = mc;
        this.intervalMs = intervalMs;
    }

    /**
     * @return Whether a screenshot can be taken, false if the game does not render.
     */
    public boolean isAvailable() {
        return Screenshots.isAvailable();
    }

    public int getIntervalMs() {
        return intervalMs;
    }

    /**
     * @return The current frame as PNG, taken again once it is older than the interval.
     */
    public synchronized byte[] getPng() throws IOException, InterruptedException {
        // System.nanoTime is only used for differences, so changes of the wall clock do not
        // shorten or stretch the interval.
        long now = System.nanoTime();
        // The long factor keeps intervals above about 2147 ms from overflowing int, e.g. 1000 ms
        // is 1,000,000,000 ns.
        if (png == null || now - taken >= intervalMs * 1_000_000L) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // Blocks on the main thread while holding the lock, so concurrent viewers wait for
                // this one screenshot instead of taking their own.
                ImageIO.write(mc.schedule(Screenshots::takeScreenshot).get(), "png", bytes);
            } catch (ExecutionException e) {
                // png and taken stay as they were, so the next call tries again.
                throw new IOException("Failed to take a screenshot", e.getCause());
            }
            png = bytes.toByteArray();
            taken = now;
        }
        return png;
    }
}
