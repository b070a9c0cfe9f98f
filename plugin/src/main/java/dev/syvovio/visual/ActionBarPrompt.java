/*
 * Draws the action bar for every online player who is not authenticated, on a repeating task that
 * start schedules and stop cancels. Each run first drops deadlines for players no longer on the
 * server, then clears the deadline of anyone now authenticated. Everyone else gets either a
 * countdown or a pulse. With a positive timeout, a player's deadline is fixed the first time they
 * are drawn and is then reused, so the bar keeps draining instead of restarting. With no positive
 * timeout, a two-colour pulse around the label is shown, driven by the shared pulse counter.
 */
package dev.syvovio.visual;

import dev.syvovio.SyvoVio;
import dev.syvovio.auth.AuthService;
import dev.syvovio.lib.kyori.adventure.text.Component;
import dev.syvovio.lib.kyori.adventure.text.format.NamedTextColor;
import dev.syvovio.lib.kyori.adventure.text.format.TextColor;
import dev.syvovio.message.MessageService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Action-bar drawer. When a countdown is configured, the filled portion of a segmented bar drains
 * in real time and the numeric seconds-left is rewritten in the same line; otherwise a pulsing
 * prompt is shown. */
public final class ActionBarPrompt {

    /** Segment glyphs in the bar. */
    private static final int SEGMENTS = 24;
    private static final TextColor GREEN = TextColor.color(0x55FF55);
    private static final TextColor BRIGHT = TextColor.color(0x88FF88);
    private static final TextColor AMBER = TextColor.color(0xFFD23F);
    private static final TextColor RED = TextColor.color(0xFF5555);

    private final SyvoVio plugin;
    private final MessageService messages;
    private final AuthService authState;
    private final boolean enabled;
    /**
     * Zero when the timeout is not positive; run reads zero as "show the pulse", which also keeps
     * countdown from dividing by zero.
     */
    private final long totalMs;
    /**
     * Per-player deadline, set the first time the player is drawn unauthenticated. It is removed
     * once they authenticate or leave.
     */
    private final Map<UUID, Long> deadlines = new ConcurrentHashMap<>();
    /**
     * -1 means no repeating task is scheduled, so stop does nothing.
     */
    private int taskId = -1;
    /**
     * Raised once per run; only its parity is used, so the pulse colour flips every 10 ticks.
     */
    private int pulse = 0;

    public ActionBarPrompt(SyvoVio plugin, MessageService messages, AuthService authState, boolean enabled, int timeoutSeconds) {
        this.plugin = plugin;
        this.messages = messages;
        this.authState = authState;
        this.enabled = enabled;
        this.totalMs = timeoutSeconds > 0 ? timeoutSeconds * 1000L : 0L;
    }

    public void start() {
        if (!enabled) return;
        // First draw after 20 ticks, then every 10 ticks.
        taskId = plugin.getServer().getScheduler().scheduleSyncRepeatingTask(plugin, this::run, 20L, 10L);
    }

    private void run() {
        pulse++;
        long now = System.currentTimeMillis();
        // Removes the entries of players who left, so a player who rejoins starts a fresh
        // countdown.
        deadlines.keySet().removeIf(id -> plugin.getServer().getPlayer(id) == null);
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            if (authState.isAuthenticated(id)) {
                deadlines.remove(id);
                continue;
            }
            Component bar;
            if (totalMs > 0) {
                // computeIfAbsent keeps the first deadline; later runs only read it.
                long deadline = deadlines.computeIfAbsent(id, k -> now + totalMs);
                bar = countdown(now, deadline);
            } else {
                bar = pulse();
            }
            messages.actionBar(player, bar);
        }
    }

    /** A draining segmented bar + live seconds-left. Colour steps green → amber → red as time runs out. */
    private Component countdown(long now, long deadline) {
        long remainingMs = Math.max(0, deadline - now);
        double frac = Math.max(0.0, Math.min(1.0, remainingMs / (double) totalMs));
        // Example: with totalMs 60000 and 20000 ms left, frac is about 0.333, so round(24 * 0.333)
        // = 8 segments are filled, drawn in amber.
        int filled = (int) Math.round(SEGMENTS * frac);
        TextColor color = frac > 0.5 ? GREEN : frac > 0.25 ? AMBER : RED;
        // Rounds up, so 19001 ms shows as 20s and only exactly 0 ms shows 0s.
        long seconds = (remainingMs + 999) / 1000;
        return label()
                .append(Component.text("  "))
                .append(Component.text("▰".repeat(filled), color))
                .append(Component.text("▱".repeat(SEGMENTS - filled), NamedTextColor.DARK_GRAY))
                .append(Component.text("  " + seconds + "s", NamedTextColor.WHITE));
    }

    private Component pulse() {
        TextColor color = (pulse % 2 == 0) ? GREEN : BRIGHT;
        return Component.text("❮ ", color).append(label()).append(Component.text(" ❯", color));
    }

    private Component label() {
        return messages.component("auth.action-bar.label");
    }

    public void stop() {
        if (taskId != -1) {
            plugin.getServer().getScheduler().cancelTask(taskId);
            taskId = -1;
        }
    }
}
