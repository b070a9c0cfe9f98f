/*
 * Builds and runs a six-row admin panel showing configuration, live counts and operator controls.
 * `open` reads the online, authenticated, session and spectate figures on the calling thread. It
 * then reads the registered-account count on an async task and hops back to the main thread to
 * build the menu. The constructor stores these values as a fixed snapshot, and `decorate` paints
 * filler, the border frame and each control item. Afterwards `tick` repaints only the border, and
 * `onClick` dispatches on the raw slot; the maintenance toggle rebuilds the whole panel through
 * `open`.
 */
package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.config.Settings;
import dev.syvovio.message.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/**
 * The in-game admin control panel.
 *
 * <p>A single screen surfaces the operator's most-used controls — reload, maintenance
 * toggle, player management, spectate (only while active), plus an overview of the
 * Argon2id parameters and live runtime counters.
 *
 * <p>Opened from the main thread; the registered-account count is the only figure
 * that needs the database, so it is read asynchronously and the menu is shown once it
 * arrives.
 */
public final class AdminMenu extends Menu {

    /**
     * 54 slots make six rows of nine, so the border ring has 26 slots (9 top, 5 right, 8 bottom, 4
     * left). Slots 4 and 49 sit on that ring, while 20/22/24 and 29/31/33 are interior columns 2,
     * 4 and 6 of rows two and three.
     */
    private static final int SIZE = 54;
    private static final int SLOT_HEADER = 4;
    private static final int SLOT_SECURITY = 20;
    private static final int SLOT_STATS = 22;
    private static final int SLOT_RELOAD = 24;
    private static final int SLOT_MAINTENANCE = 29;
    private static final int SLOT_PLAYERS = 31;
    private static final int SLOT_SPECTATE = 33;
    private static final int SLOT_CLOSE = 49;

    private final SyvoVio plugin;
    private final MessageService messages;
    /**
     * These figures are frozen when the menu is built and are never refreshed while it stays open;
     * `tick` repaints only the border.
     */
    private final int registered;
    private final int online;
    private final int authenticated;
    private final int sessions;
    /**
     * The viewer's spectate state at open time decides both whether slot 33 gets an item and
     * whether a click there does anything.
     */
    private final boolean spectating;

    public AdminMenu(SyvoVio plugin, int registered, int online, int authenticated,
                      int sessions, boolean spectating) {
        this.plugin = plugin;
        this.messages = plugin.messageService();
        this.registered = registered;
        this.online = online;
        this.authenticated = authenticated;
        this.sessions = sessions;
        this.spectating = spectating;
        this.inventory = Bukkit.createInventory(this, SIZE, messages.legacy("gui.admin.title"));
        decorate();
    }

    /** Opens the panel, loading the account count off the main thread. */
    public static void open(SyvoVio plugin, Player viewer) {
        // These reads happen before the async task starts, so they run on the thread that called
        // `open`; only the repository count is read off it.
        int online = Bukkit.getOnlinePlayers().size();
        int authenticated = plugin.authService().authenticatedCount();
        int sessions = plugin.securityService().sessions().activeSessions();
        boolean spectating = plugin.spectateService().isSpectating(viewer.getUniqueId());
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The count comes back through `runTask`, so the inventory is built and opened on the
            // main thread.
            int registered = plugin.accountRepository().count();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // The viewer may have quit during the database read, so nothing is opened for a
                // player who is gone.
                if (!viewer.isOnline()) {
                    return;
                }
                new AdminMenu(plugin, registered, online, authenticated, sessions, spectating)
                        .open(viewer);
            });
        });
    }

    private void decorate() {
        ItemStack fill = Borders.pane(Material.BLACK_STAINED_GLASS_PANE);
        // Every slot starts as a black pane, so when no spectate session is active, slot 33 stays
        // a plain pane.
        for (int i = 0; i < SIZE; i++) {
            inventory.setItem(i, fill);
        }
        // This paints frame 0, where ring index i gets palette colour i mod 4. Slot 4 is ring
        // index 4 and slot 49 is index 18 (the bottom row runs right to left from slot 53 at index
        // 14). Both are skipped so their items are not overwritten.
        Borders.wave(inventory, 0, SLOT_HEADER, SLOT_CLOSE);

        Settings settings = plugin.configManager().settings();

        inventory.setItem(SLOT_HEADER, new ItemBuilder(Material.NETHER_STAR)
                .name(messages.legacy("gui.admin.header.name"))
                .lore(messages.legacyLore("gui.admin.header.lore"))
                .glow(true)
                .clean().build());

        inventory.setItem(SLOT_SECURITY, new ItemBuilder(Material.SHIELD)
                .name(messages.legacy("gui.admin.security.name"))
                .lore(messages.legacyLore("gui.admin.security.lore",
                        MessageService.placeholder("memory", String.valueOf(settings.argonMemoryKib())),
                        MessageService.placeholder("iterations", String.valueOf(settings.argonIterations())),
                        MessageService.placeholder("pepper", settings.pepperEnabled() ? "on" : "off")))
                .clean().build());

        inventory.setItem(SLOT_STATS, new ItemBuilder(Material.BOOK)
                .name(messages.legacy("gui.admin.stats.name"))
                .lore(messages.legacyLore("gui.admin.stats.lore",
                        MessageService.placeholder("registered", String.valueOf(registered)),
                        MessageService.placeholder("online", String.valueOf(online)),
                        MessageService.placeholder("authenticated", String.valueOf(authenticated)),
                        MessageService.placeholder("sessions", String.valueOf(sessions))))
                .clean().build());

        inventory.setItem(SLOT_RELOAD, new ItemBuilder(Material.LIME_DYE)
                .name(messages.legacy("gui.admin.reload.name"))
                .lore(messages.legacyLore("gui.admin.reload.lore"))
                .glow(true)
                .clean().build());

        // Maintenance state is read once at build time; after a toggle, the panel is rebuilt so it
        // shows the new state.
        boolean maintenance = plugin.maintenanceService().isActive();
        inventory.setItem(SLOT_MAINTENANCE, new ItemBuilder(
                        maintenance ? Material.REDSTONE_TORCH : Material.LEVER)
                .name(messages.legacy(maintenance
                        ? "gui.admin.maintenance.name-on" : "gui.admin.maintenance.name-off"))
                .lore(messages.legacyLore(maintenance
                        ? "gui.admin.maintenance.lore-on" : "gui.admin.maintenance.lore-off"))
                .glow(maintenance)
                .clean().build());

        inventory.setItem(SLOT_PLAYERS, new ItemBuilder(Material.PLAYER_HEAD)
                .name(messages.legacy("gui.admin.players.name"))
                .lore(messages.legacyLore("gui.admin.players.lore",
                        MessageService.placeholder("online", String.valueOf(online))))
                .clean().build());

        // Only a way back into an active spectate session is shown here.
        if (spectating) {
            inventory.setItem(SLOT_SPECTATE, new ItemBuilder(Material.ENDER_EYE)
                    .name(messages.legacy("gui.admin.spectate.name"))
                    .lore(messages.legacyLore("gui.admin.spectate.lore"))
                    .glow(true)
                    .clean().build());
        }

        inventory.setItem(SLOT_CLOSE, new ItemBuilder(Material.BARRIER)
                .name(messages.legacy("gui.close"))
                .clean().build());
    }

    @Override
    public void tick(int animationTick) {
        // The same two slots are skipped on every frame, so the header and close items survive the
        // animation.
        Borders.wave(inventory, animationTick, SLOT_HEADER, SLOT_CLOSE);
    }

    @Override
    public void onClick(InventoryClickEvent event, Player player) {
        // Raw slots 54 and above belong to the player's own inventory, and they fall through to
        // the ignored default.
        switch (event.getRawSlot()) {
            case SLOT_RELOAD -> {
                // The reload runs before the confirmation message and sound, so the player hears
                // the sound only after the reload call has returned.
                plugin.reloadEverything();
                messages.send(player, "system.reload");
                player.playSound(player.getLocation(), "entity.player.levelup", 0.6f, 1.6f);
                player.closeInventory();
            }
            case SLOT_MAINTENANCE -> {
                // State is read again after the toggle. For example, turning maintenance on sends
                // `admin.maintenance-on` at pitch 0.6, and turning it off sends
                // `admin.maintenance-off` at pitch 1.4. Reopening redoes the whole async load, so
                // the new panel appears only after the count read finishes.
                plugin.maintenanceService().toggle();
                messages.send(player, plugin.maintenanceService().isActive()
                        ? "admin.maintenance-on" : "admin.maintenance-off");
                player.playSound(player.getLocation(), "block.note_block.bass", 1.0f,
                        plugin.maintenanceService().isActive() ? 0.6f : 1.4f);
                // Refresh so the toggle's glow and state reflect the change.
                open(plugin, player);
            }
            case SLOT_PLAYERS -> new PlayerListMenu(plugin).open(player);
            case SLOT_SPECTATE -> {
                // Slot 33 holds a filler pane when not spectating, so this check keeps a click
                // there from opening the spectate controls.
                if (spectating) {
                    new SpectateControlMenu(plugin, player).open(player);
                }
            }
            case SLOT_CLOSE -> player.closeInventory();
            default -> { /* ignore */ }
        }
    }
}
