package dev.syvovio.tour;

import dev.syvovio.SyvoVio;
import dev.syvovio.gui.AccountMenu;
import dev.syvovio.gui.AdminMenu;
import dev.syvovio.gui.Menu;
import dev.syvovio.gui.PlayerListMenu;
import dev.syvovio.lib.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import dev.syvovio.message.MessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Guided tour: a sequence of beats. Each beat shows a title card and configured chat lines. For
 * beats with an "open" key, the matching real screen is opened for a moment and then closed.
 * Admin-only beats are skipped for players without the admin permission. All text comes from
 * {@code messages.yml -> tour.steps}; open-keys: {@code civiliangui}, {@code admingui}, {@code players}.
 */
public final class TourService {

    /**
     * Players with this permission also see beats marked admin-only.
     */
    private static final String ADMIN_PERMISSION = "syvovio.admin";
    private static final int DEFAULT_SECONDS = 5;

    /** Delay (ticks) before the tour offer is shown. */
    private static final long OFFER_DELAY_TICKS = 90L; // ~4.5s

    /**
     * One beat of the tour. seconds is at least 2; open is null when the beat shows no screen.
     */
    private record Shot(String title, String subtitle, List<String> lines, String sound, int seconds,
                        boolean adminOnly, String open) {}

    private final SyvoVio plugin;
    private final MessageService messages;
    /**
     * Player id to the task id of their next scheduled beat. Having an entry is what counts as
     * touring.
     */
    private final Map<UUID, Integer> running = new ConcurrentHashMap<>();

    public TourService(SyvoVio plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /** Offers the tour after a delay. Re-checked at send time so nothing is sent after a disconnect.
     * No task is kept — the offer is a self-contained one-shot send. */
    public void offerLater(Player player) {
        if (!plugin.configManager().settings().tourEnabled()) return;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            TagResolver ph = MessageService.placeholder("player", player.getName());
            messages.title(player, "tour.offer-title", "tour.offer-subtitle", ph);
            messages.lines(player, "tour.offer", ph);
            player.playSound(player.getLocation(), "block.note_block.chime", 0.8f, 1.2f);
        }, OFFER_DELAY_TICKS);
    }

    public void start(Player player) {
        // Cancel any pending beat first, so restarting never runs two beat chains for one player.
        boolean restarting = isTouring(player.getUniqueId());
        stop(player.getUniqueId());
        List<Shot> shots = loadShots(player.hasPermission(ADMIN_PERMISSION));
        // With no beats, the player is not sent to limbo; a tour cancelled above never reaches its
        // own restore, so it is done here.
        if (shots.isEmpty()) {
            if (restarting) plugin.limboService().restore(player);
            return;
        }
        plugin.limboService().sendToLimbo(player);
        playShot(player, shots, 0);
    }

    public boolean isTouring(UUID playerId) { return running.containsKey(playerId); }

    public void stop(UUID playerId) {
        Integer id = running.remove(playerId);
        if (id != null) plugin.getServer().getScheduler().cancelTask(id);
    }

    public void shutdown() {
        for (int id : running.values()) plugin.getServer().getScheduler().cancelTask(id);
        running.clear();
    }

    /**
     * Ends the tour when the player left or the last beat has played. Limbo restore and the done
     * message happen only for online players.
     */
    private void playShot(Player player, List<Shot> shots, int index) {
        if (!player.isOnline() || index >= shots.size()) {
            running.remove(player.getUniqueId());
            if (player.isOnline()) {
                closeOurMenu(player);
                plugin.limboService().restore(player);
                messages.send(player, "tour.done");
                player.playSound(player.getLocation(), "ui.toast.challenge_complete", 0.7f, 1.0f);
            }
            return;
        }
        Shot shot = shots.get(index);
        TagResolver ph = MessageService.placeholder("player", player.getName());
        // Close any previous demo screen first, so each beat's real UI closes before the next opens.
        if (shot.open() != null) closeOurMenu(player);
        // Hold the title card for roughly the whole beat.
        messages.titleText(player, shot.title(), shot.subtitle(), shot.seconds() * 20 - 15, ph);
        for (String line : shot.lines()) messages.sendRaw(player, line, ph);
        if (shot.sound() != null && !shot.sound().isBlank()) {
            // Any failure while playing a configured sound is swallowed so the beat still runs.
            try { player.playSound(player.getLocation(), shot.sound(), 0.7f, 1.2f); } catch (Throwable ignored) {}
        }

        // Open the real screen after a short delay, keep it briefly so it can be seen, then close it.
        if (shot.open() != null) {
            // Half the beat, capped at 40 ticks: 2 seconds opens after 20 ticks, 5 seconds or more
            // after 40.
            long openDelay = Math.min(40L, shot.seconds() * 10L);
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // A tour stopped before this fires has no entry, so no screen is opened.
                if (!player.isOnline() || !running.containsKey(player.getUniqueId())) return;
                openDemo(player, shot.open());
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    if (player.isOnline() && running.containsKey(player.getUniqueId())) closeOurMenu(player);
                }, 60L);
            }, openDelay);
        }

        // The next beat runs after this beat's full length. Its id replaces the previous one so
        // stop cancels the pending beat.
        int next = plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> playShot(player, shots, index + 1), shot.seconds() * 20L).getTaskId();
        running.put(player.getUniqueId(), next);
    }

    /** Open the genuine UI for one beat. */
    private void openDemo(Player player, String action) {
        // Keys match without regard to case. Unknown keys open nothing.
        switch (action.toLowerCase(Locale.ROOT)) {
            case "civiliangui" -> AccountMenu.open(plugin, player);
            case "admingui" -> AdminMenu.open(plugin, player);
            case "players" -> new PlayerListMenu(plugin).open(player);
            default -> { }
        }
    }

    /** Close the open inventory ONLY if it's one of our plugin menus — never anything else. */
    private static void closeOurMenu(Player player) {
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof Menu) player.closeInventory();
    }

    private List<Shot> loadShots(boolean isAdmin) {
        List<Shot> out = new ArrayList<>();
        // Entries are read in order. Only a boolean true admin value makes a beat admin-only.
        for (Map<?, ?> m : plugin.configManager().get("messages.yml").getMapList("tour.steps")) {
            boolean adminOnly = Boolean.TRUE.equals(m.get("admin"));
            if (adminOnly && !isAdmin) continue;
            Object linesObj = m.get("lines");
            // A missing or non-list lines value gives a beat with no chat lines.
            List<String> lines = linesObj instanceof List<?> l ? (List<String>) l : List.of();
            Object secRaw = m.get("seconds");
            // Non-numeric or missing seconds fall back to 5. The value is raised to at least 2
            // below.
            int seconds = secRaw instanceof Number n ? n.intValue() : DEFAULT_SECONDS;
            Object title = m.get("title");
            Object subtitle = m.get("subtitle");
            Object sound = m.get("sound");
            Object open = m.get("open");
            // A missing title or subtitle becomes empty. A missing sound defaults to a pling.
            out.add(new Shot(
                    title == null ? "" : String.valueOf(title),
                    subtitle == null ? "" : String.valueOf(subtitle),
                    lines,
                    sound == null ? "block.note_block.pling" : String.valueOf(sound),
                    Math.max(2, seconds), adminOnly,
                    open == null ? null : String.valueOf(open)));
        }
        return out;
    }
}
