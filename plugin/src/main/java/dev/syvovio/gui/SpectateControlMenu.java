/*
 * Builds a three-row control panel for an admin who is spectating. The constructor asks the
 * spectate service for the admin's current target name, and decorate() then resolves that name to
 * an online player to skin the head and light the freeze button. Teleport and exit work from the
 * admin alone. Freeze needs the target online and rebuilds the whole menu afterwards, so the
 * button shows the new state. Switch opens the player list, where choosing a player goes back
 * through PlayerActionMenu's spectate button.
 */
package dev.syvovio.gui;

import dev.syvovio.SyvoVio;
import dev.syvovio.admin.SpectateService;
import dev.syvovio.message.MessageService;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * Spectate control panel, opened from the player-action menu: teleport to
 * the target, freeze/unfreeze, switch target (opens the player list),
 * and exit. "Back" returns to {@link AdminMenu}; exiting closes the GUI.
 */
public final class SpectateControlMenu extends Menu {

    private static final int SIZE = 27;

    private static final int SLOT_HEAD = 4;
    private static final int SLOT_TELEPORT = 10;
    private static final int SLOT_FREEZE = 12;
    private static final int SLOT_SWITCH = 14;
    private static final int SLOT_EXIT = 16;
    private static final int SLOT_BACK = 22;

    private final SyvoVio plugin;
    private final MessageService messages;
    private final SpectateService spectate;
    private final String targetName;

    public SpectateControlMenu(SyvoVio plugin, Player admin) {
        this.plugin = plugin;
        this.messages = plugin.messageService();
        this.spectate = plugin.spectateService();
        // Null when the admin is not spectating anyone; the "—" fallback still lets the title and
        // placeholders render, and the same string is then used for the online lookups.
        String name = spectate.targetName(admin.getUniqueId());
        this.targetName = name != null ? name : "—";
        this.inventory = Bukkit.createInventory(this, SIZE,
            messages.legacy("gui.spectate.title",
                MessageService.placeholder("player", targetName)));
        decorate();
    }

    private void decorate() {
        var fill = Borders.pane(Material.BLACK_STAINED_GLASS_PANE);
        for (int slot = 0; slot < SIZE; slot++) {
            inventory.setItem(slot, fill);
        }
        Borders.wave(inventory, 0, SLOT_HEAD);

        // Resolved once for rendering; null when the target is offline, which leaves the head
        // unskinned and the freeze button unlit.
        Player target = Bukkit.getPlayerExact(targetName);

        var head = new ItemBuilder(Material.PLAYER_HEAD)
            .name(messages.legacy("gui.spectate.head.name",
                MessageService.placeholder("player", targetName)));
        if (target != null) {
            head.skullOwner(target);
        }
        inventory.setItem(SLOT_HEAD, head.clean().build());

        inventory.setItem(SLOT_TELEPORT, new ItemBuilder(Material.ENDER_PEARL)
            .name(messages.legacy("gui.spectate.teleport.name"))
            .lore(messages.legacyLore("gui.spectate.teleport.lore"))
            .clean().build());

        // Short-circuits so isFrozen is only asked about an online target; this flag picks both
        // the button name and its glow.
        boolean frozen = target != null && spectate.isFrozen(target.getUniqueId());
        inventory.setItem(SLOT_FREEZE, new ItemBuilder(Material.PACKED_ICE)
            .name(messages.legacy(frozen
                ? "gui.spectate.freeze.name-on"
                : "gui.spectate.freeze.name-off"))
            .lore(messages.legacyLore("gui.spectate.freeze.lore"))
            .glow(frozen).clean().build());

        inventory.setItem(SLOT_SWITCH, new ItemBuilder(Material.SPYGLASS)
            .name(messages.legacy("gui.spectate.switch.name"))
            .lore(messages.legacyLore("gui.spectate.switch.lore"))
            .clean().build());

        inventory.setItem(SLOT_EXIT, new ItemBuilder(Material.BARRIER)
            .name(messages.legacy("gui.spectate.exit.name"))
            .lore(messages.legacyLore("gui.spectate.exit.lore"))
            .glow(true).clean().build());

        inventory.setItem(SLOT_BACK, new ItemBuilder(Material.ARROW)
            .name(messages.legacy("gui.back")).clean().build());
    }

    @Override
    public void tick(int animationTick) {
        Borders.wave(inventory, animationTick, SLOT_HEAD, SLOT_BACK);
    }

    @Override
    public void onClick(InventoryClickEvent event, Player admin) {
        // Shared by the messages in the teleport and freeze branches.
        var player = MessageService.placeholder("player", targetName);

        switch (event.getRawSlot()) {
            // teleportToTarget is given only the admin; the service finds the target itself, and
            // the message follows straight after the call.
            case SLOT_TELEPORT -> {
                spectate.teleportToTarget(admin);
                messages.send(admin, "spectate.teleported", player);
            }
            // Looked up again at click time, because the target may have left since the menu was
            // drawn.
            case SLOT_FREEZE -> {
                Player target = Bukkit.getPlayerExact(targetName);
                if (target == null) {
                    messages.send(admin, "spectate.target-offline");
                    // Returns before toggling, so the menu stays open and unchanged.
                    return;
                }
                // toggleFreeze returns the new state, so one call decides both the admin's message
                // and the target's message.
                boolean nowFrozen = spectate.toggleFreeze(target.getUniqueId());
                messages.send(admin, nowFrozen ? "spectate.frozen" : "spectate.unfrozen", player);
                messages.send(target, nowFrozen ? "spectate.you-frozen" : "spectate.you-unfrozen");
                // Re-render so the button's lit/unlit state follows.
                new SpectateControlMenu(plugin, admin).open(admin);
            }
            // Opens a new snapshot of online players; spectating is not ended here.
            case SLOT_SWITCH -> new PlayerListMenu(plugin).open(admin);
            case SLOT_EXIT -> {
                // exit() ends spectating before the message is sent and the inventory closes.
                spectate.exit(admin);
                messages.send(admin, "spectate.exited");
                admin.closeInventory();
            }
            // Returns to the admin menu while spectating stays active.
            case SLOT_BACK -> AdminMenu.open(plugin, admin);
            default -> { /* decorative slot */ }
        }
    }
}
