/*
 * Builds a three-row admin panel for one player, named rather than held as a Player object, and
 * turns clicks into calls on the auth manager or the spectate service. The constructor makes the
 * inventory with the name in its title, then decorate() fills it. onClick switches on the raw
 * slot. Force-login and spectate look the target up online at click time. The IP, two-factor,
 * login-method, unregister and info actions pass only the name, so they also work for offline
 * players. tick() redraws the border wave on each animation frame.
 */
package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.message.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Action panel for a selected player: force-login, spectate,
 * TOTP/IP/login-method reset, full unregister and info.
 */
public final class PlayerActionMenu extends Menu {

    /**
     * Three rows of nine; every slot constant below must stay under 27.
     */
    private static final int SIZE = 27;

    private static final int SLOT_HEAD = 4;

    /**
     * Slots 10–16 are the middle row without its edge columns 9 and 17, so the seven actions sit
     * side by side in slot order, not declaration order; 22 is the centre of the bottom row.
     */
    private static final int SLOT_TWOFA_RESET = 10;
    private static final int SLOT_FORCE = 11;
    private static final int SLOT_SPECTATE = 12;
    private static final int SLOT_INFO = 13;
    private static final int SLOT_IP_RESET = 14;
    private static final int SLOT_RESET_LOGIN = 15;
    private static final int SLOT_UNREGISTER = 16;
    private static final int SLOT_BACK = 22;

    private final SyvoVio plugin;
    private final MessageService messages;
    /**
     * Kept as a String so the menu can be built for a player who has logged off; each click
     * resolves it again with getPlayerExact.
     */
    private final String targetName;

    /** @param targetName the selected player's name (they may be offline already). */
    public PlayerActionMenu(SyvoVio plugin, String targetName) {
        this.plugin = plugin;
        this.messages = plugin.messageService();
        this.targetName = targetName;
        this.inventory = Bukkit.createInventory(this, SIZE,
            messages.legacy("gui.action.title",
                MessageService.placeholder("player", targetName)));
        decorate();
    }

    private void decorate() {
        // Every slot starts as a pane, so any slot not overwritten below stays decorative and
        // falls into onClick's default branch.
        var fill = Borders.pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, fill);
        }
        // Draws frame 0 of the wave up front, so the border is patterned before the first tick()
        // call.
        Borders.wave(inventory, 0, SLOT_HEAD);

        var player = MessageService.placeholder("player", targetName);

        // The target's head: skinned when they're online, a plain one otherwise.
        var head = new ItemBuilder(Material.PLAYER_HEAD)
            .name(messages.legacy("gui.action.head.name", player));
        // Looked up once at build time: if the target logs on later, the head stays unskinned
        // until the menu is rebuilt.
        var onlineTarget = Bukkit.getPlayerExact(targetName);
        if (onlineTarget != null) {
            head.skullOwner(onlineTarget);
        }
        inventory.setItem(SLOT_HEAD, head.clean().build());

        inventory.setItem(SLOT_FORCE, new ItemBuilder(Material.LIME_DYE)
            .name(messages.legacy("gui.action.force.name"))
            .lore(messages.legacyLore("gui.action.force.lore"))
            .glow(true).clean().build());
        inventory.setItem(SLOT_SPECTATE, new ItemBuilder(Material.ENDER_EYE)
            .name(messages.legacy("gui.action.spectate.name"))
            .lore(messages.legacyLore("gui.action.spectate.lore"))
            .glow(true).clean().build());
        inventory.setItem(SLOT_IP_RESET, new ItemBuilder(Material.CHAIN)
            .name(messages.legacy("gui.action.ip-reset.name"))
            .lore(messages.legacyLore("gui.action.ip-reset.lore"))
            .glow(true).clean().build());
        inventory.setItem(SLOT_TWOFA_RESET, new ItemBuilder(Material.CLOCK)
            .name(messages.legacy("gui.action.twofa-reset.name"))
            .lore(messages.legacyLore("gui.action.twofa-reset.lore"))
            .clean().build());
        inventory.setItem(SLOT_RESET_LOGIN, new ItemBuilder(Material.NAME_TAG)
            .name(messages.legacy("gui.action.reset-login.name"))
            .lore(messages.legacyLore("gui.action.reset-login.lore"))
            .glow(true).clean().build());
        inventory.setItem(SLOT_UNREGISTER, new ItemBuilder(Material.TNT)
            .name(messages.legacy("gui.action.unregister.name"))
            .lore(messages.legacyLore("gui.action.unregister.lore"))
            .clean().build());
        inventory.setItem(SLOT_INFO, new ItemBuilder(Material.BOOK)
            .name(messages.legacy("gui.action.info.name"))
            .lore(messages.legacyLore("gui.action.info.lore"))
            .clean().build());

        inventory.setItem(SLOT_BACK, new ItemBuilder(Material.ARROW)
            .name(messages.legacy("gui.back")).clean().build());
    }

    @Override
    public void tick(int animationTick) {
        // Called with the current animation counter; the head and back slots are passed to
        // Borders.wave alongside it.
        Borders.wave(inventory, animationTick, SLOT_HEAD, SLOT_BACK);
    }

    @Override
    public void onClick(InventoryClickEvent event, Player admin) {
        // Built once so every branch's messages share the same player placeholder.
        var player = MessageService.placeholder("player", targetName);

        switch (event.getRawSlot()) {
            // The inventory closes whether or not the target was found.
            case SLOT_FORCE -> {
                // Works on online players only.
                Player target = Bukkit.getPlayerExact(targetName);
                if (target == null) {
                    messages.send(admin, "admin.target-offline", player);
                } else {
                    plugin.authManager().adminForceLogin(target);
                    messages.send(admin, "admin.force-login-done", player);
                }
                admin.closeInventory();
            }
            // Spectating needs an online target; on success the admin
            // lands on the spectate control panel.
            case SLOT_SPECTATE -> {
                // On success the control menu replaces this one, so no closeInventory is needed.
                // If the target is offline, the panel stays open. enter() must run before
                // SpectateControlMenu is constructed, because that constructor reads the target
                // name from the spectate service.
                Player target = Bukkit.getPlayerExact(targetName);
                if (target == null) {
                    messages.send(admin, "admin.target-offline", player);
                } else {
                    plugin.spectateService().enter(admin, target);
                    messages.send(admin, "spectate.entered", player);
                    new SpectateControlMenu(plugin, admin).open(admin);
                }
            }
            // The auth manager does the checks and sends the feedback,
            // so the GUI simply closes.
            case SLOT_IP_RESET -> {
                // These actions take the admin and the name, so the auth manager can both look up
                // an offline account and report back to the admin.
                plugin.authManager().adminResetIpLock(admin, targetName);
                admin.closeInventory();
            }
            case SLOT_TWOFA_RESET -> {
                plugin.authManager().adminResetTwoFactor(admin, targetName);
                admin.closeInventory();
            }
            case SLOT_RESET_LOGIN -> {
                plugin.authManager().adminResetLoginMethod(admin, targetName);
                admin.closeInventory();
            }
            case SLOT_UNREGISTER -> {
                plugin.authManager().adminUnregister(admin, targetName);
                admin.closeInventory();
            }
            case SLOT_INFO -> {
                plugin.authManager().adminInfo(admin, targetName);
                admin.closeInventory();
            }
            // Builds a new list, so the heads reflect who is online now rather than when this
            // panel was opened.
            case SLOT_BACK -> new PlayerListMenu(plugin).open(admin);
            default -> { /* decorative slot */ }
        }
    }
}
