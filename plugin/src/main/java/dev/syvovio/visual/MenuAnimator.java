package dev.syvovio.visual;

import dev.syvovio.SyvoVio;
import dev.syvovio.gui.Menu;

import org.bukkit.entity.Player;

/** Drives the menus' border animation: every few ticks each open {@link Menu} gets the next frame. */
public final class MenuAnimator {

    /** Ticks between frames. */
    private static final long PERIOD_TICKS = 4L;

    private final SyvoVio plugin;
    /** -1 means no repeating task is scheduled. */
    private int taskId = -1;
    private int frame = 0;

    public MenuAnimator(SyvoVio plugin) {
        this.plugin = plugin;
    }

    public void start() {
        taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this::run,
                PERIOD_TICKS, PERIOD_TICKS);
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }

    private void run() {
        frame++;
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu menu) {
                menu.tick(frame);
            }
        }
    }
}
