/*
 * Gives each player passed to show a boss bar that starts full and green, with a deadline set the
 * login timeout ahead, and tracks it in the active map. A repeating tick, scheduled by start once
 * per 20 ticks, refreshes the progress, the seconds-left name and the colour of every tracked bar.
 * The tick hides and removes a bar once its player is offline, authenticated, or past the
 * deadline. shutdown cancels the tick and hides every remaining bar. When the service is disabled
 * or the timeout is not positive, start and show do nothing.
 */
package dev.syvovio.visual;

import dev.syvovio.SyvoVio;
import dev.syvovio.auth.AuthService;
import dev.syvovio.lib.kyori.adventure.bossbar.BossBar;
import dev.syvovio.lib.kyori.adventure.text.Component;
import dev.syvovio.message.MessageService;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/** A BossBar shown to unauthenticated players that drains over the login timeout. */
public final class BossBarService {

    private final SyvoVio plugin;
    private final MessageService messages;
    private final AuthService authState;
    private final boolean enabled;
    private final int totalSeconds;
    /**
     * One tracked bar per player id; hide is the only path that removes an entry and also takes
     * the bar off the player's screen.
     */
    private final Map<UUID, Bar> active = new ConcurrentHashMap<>();
    private int taskId = -1;

    public BossBarService(SyvoVio plugin, MessageService messages, AuthService authState, boolean enabled, int totalSeconds) {
        this.plugin = plugin;
        this.messages = messages;
        this.authState = authState;
        this.enabled = enabled;
        this.totalSeconds = totalSeconds;
    }

    public void start() {
        if (!enabled || totalSeconds <= 0) return;
        taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this::tick, 20L, 20L);
    }

    public void show(Player player) {
        if (!enabled || totalSeconds <= 0) return;
        BossBar bar = BossBar.bossBar(name(totalSeconds), 1f, BossBar.Color.GREEN, BossBar.Overlay.PROGRESS);
        messages.audiences().player(player).showBossBar(bar);
        // The deadline is fixed when the bar is shown; tick counts down from it and never resets
        // it.
        active.put(player.getUniqueId(), new Bar(bar, player, System.currentTimeMillis() + (totalSeconds * 1000L)));
    }

    public void hide(UUID playerId) {
        Bar bar = active.remove(playerId);
        if (bar != null) {
            messages.audiences().player(bar.player).hideBossBar(bar.bossBar);
        }
    }

    private void tick() {
        long now = System.currentTimeMillis();
        // Iterates over a copy of the keys because hide removes entries during the loop.
        for (UUID id : new ArrayList<>(active.keySet())) {
            Bar bar = active.get(id);
            // The entry may already have been removed by a hide call since the copy was taken.
            if (bar == null) continue;
            if (!bar.player.isOnline() || authState.isAuthenticated(id)) {
                hide(id);
                continue;
            }
            long remainingMs = bar.deadline - now;
            if (remainingMs <= 0) {
                hide(id);
                continue;
            }
            // Example: with totalSeconds 60 and 30000 ms left, progress is 0.5, so the bar is
            // yellow and its name shows 30s.
            float progress = Math.max(0f, Math.min(1f, remainingMs / (totalSeconds * 1000f)));
            bar.bossBar.progress(progress);
            bar.bossBar.name(name((int) Math.ceil(remainingMs / 1000.0)));
            bar.bossBar.color(progress < 0.34f ? BossBar.Color.RED : progress < 0.67f ? BossBar.Color.YELLOW : BossBar.Color.GREEN);
        }
    }

    public void shutdown() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
        // Iterates over a copy of the keys because each hide removes its entry.
        for (UUID id : new ArrayList<>(active.keySet())) {
            hide(id);
        }
    }

    private Component name(int secondsLeft) {
        return messages.component("gui.bossbar.login", MessageService.placeholder("time", secondsLeft + "s"));
    }

    private static final class Bar {
        final BossBar bossBar; final Player player; final long deadline;

        Bar(BossBar bossBar, Player player, long deadline) {
            this.bossBar = bossBar; this.player = player; this.deadline = deadline;
        }
    }
}
